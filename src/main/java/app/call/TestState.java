/*
 * Lists the diagnose test's progress states, each with a fixed int code that can travel in a
 * broadcast; fromValue maps a code back by searching values() in declaration order.
 */
package app.call;

/**
 * Progress of the diagnose test; the value travels as TEST_STATE in the TEST_CHANGED broadcast.
 */
public enum TestState {
    inStep(0),
    finished_success(1),
    finished_failed(2);

    private final int value;

    TestState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null for a value that is not listed.
     */
    public static TestState fromValue(int value) {
        for (TestState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
