/*
 * Each view type carries the number push messages use for it. fromInt turns that number back into
 * a constant by linear search, and getNumericType gives the number out again.
 */
package solredor.MobileVoip.enums;

/**
 * The screen a push message or a notification-box item leads to. The number is what the push
 * carries as its "ViewType" text; 0 and any number not listed here mean Unknown. (50, the silent
 * proxy update, is not a screen and is handled apart.)
 */
public enum PushNotificationViewType {
    Unknown(0),
    Login(1),
    Register(2),
    TopUp(3),
    Feedback(4),
    Diagnose(5),
    CallerId(6),
    Notibox(7),
    Contacts(8),
    Dialpad(9),
    History(10),
    BuyCredit(11),
    Url(12);

    private final int numericType;

    PushNotificationViewType(int numericType) {
        this.numericType = numericType;
    }

    public int getNumericType() {
        return numericType;
    }

    /**
     * Never null: a number not listed gives Unknown.
     */
    public static PushNotificationViewType fromInt(int numericType) {
        // For example, 12 gives Url and 13 gives Unknown. 0 also lands on Unknown, through that
        // constant's own number.
        for (PushNotificationViewType type : values()) {
            if (type.numericType == numericType) {
                return type;
            }
        }
        return Unknown;
    }
}
