/*
 * Each wizard step carries the int value stored for it, and valueOf(int) restores the step by
 * linear search, so saved state needs only a plain int.
 */
package solredor.MobileVoip.enums;

/**
 * The step the caller-ID verification wizard is on. The value is what the wizard keeps in its
 * arguments and saved state.
 */
public enum VerificationState {
    unknown(0),
    addCallerId(1),
    verificationSelectMethod(2),
    verificationEnterCode(3),
    verificationAutoVerify(4);

    private final int value;

    VerificationState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value no step has gives unknown, never null.
     */
    public static VerificationState valueOf(int value) {
        // For example, a saved 3 gives verificationEnterCode, while 0 and 5 both give unknown.
        for (VerificationState state : values()) {
            if (state.value == value)
                return state;
        }
        return unknown;
    }
}
