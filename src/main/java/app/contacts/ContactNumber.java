/*
 * A thin SmsBanner subclass whose constructor only passes the destination number up.
 */
package app.contacts;

import phone.SmsBanner;

/**
 * The other party of an SMS the app sends, made from the number it goes to; the message store
 * keeps it as the conversation's banner.
 */
public class ContactNumber extends SmsBanner {

    public ContactNumber(String number) {
        super(number);
    }
}
