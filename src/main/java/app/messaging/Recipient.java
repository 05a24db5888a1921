/*
 * Holds one destination number, with no formatting or checking applied.
 */
package app.messaging;

/**
 * A number a message goes to, as typed or picked on the message screen.
 */
public class Recipient
{
    public final String number;

    public Recipient(String number)
    {
        this.number = number;
    }
}
