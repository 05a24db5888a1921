/*
 * Holds a finished diagnose test's mail, its body text, recipient and subject, fixed once at
 * construction in public final fields.
 */
package app.call;

/**
 * The result of a diagnose test as it goes out by mail: the text and where it goes.
 */
public class TestReport {
    public final String text;
    public final String recipient;
    public final String subject;

    public TestReport(String text, String recipient, String subject) {
        this.text = text;
        this.recipient = recipient;
        this.subject = subject;
    }
}
