/*
 * Each type carries an int code so it can travel in arguments, and valueOf(int) maps a code back
 * by linear search over the constants.
 */
package solredor.MobileVoip.enums;

/**
 * What the contact details page was opened for: a contact from the contact list or an entry of
 * the call history.
 */
public enum ContactDetailType {
    Unknown(-1),
    Contact(0),
    History(1);

    private final int value;

    ContactDetailType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value no type has (for example a missing argument read as -1) gives Unknown, never null.
     */
    public static ContactDetailType valueOf(int value) {
        // This overloads the generated valueOf(String) and matches on the stored code, so 1 gives
        // History and 0 gives Contact.
        for (ContactDetailType type : values()) {
            if (type.value == value)
                return type;
        }
        return Unknown;
    }
}
