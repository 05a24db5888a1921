/*
 * Holds a conversation's number, never null, and a deleted flag that can only be switched on.
 */
package phone;

/**
 * The other party of an SMS conversation: the number every message of the conversation shares.
 * Deleting the conversation marks it deleted.
 */
public class SmsBanner
{
    private final String number;
    private boolean deleted = false;

    public SmsBanner(String number)
    {
        // A null number becomes the empty string, so getNumber() never returns null.
        this.number = number == null ? "" : number;
    }

    public String getNumber()
    {
        return number;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Set by the message store once the conversation's messages are removed.
     */
    public void markDeleted()
    {
        // Nothing sets the flag back to false.
        deleted = true;
    }
}
