/*
 * Result codes tied to fixed integers. getValue sends a code out, and fromInt maps a received
 * integer back, with a fallback for values this list lacks.
 */
package app.contacts;

/**
 * Result codes exchanged with the engine: connection results carry getValue(), and engine
 * results (e.g. Sms.SendSms) are read back with fromInt.
 */
public enum ErrorType {
    eNoError(0),
    eUnknownError(1),
    connectionLostError(2);

    private final int value;

    ErrorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An engine code this app does not know is an unknown error. */
    public static ErrorType fromInt(int value) {
        // A linear search over the constants: for example, 2 gives connectionLostError and 7 gives
        // eUnknownError.
        for (ErrorType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return eUnknownError;
    }
}
