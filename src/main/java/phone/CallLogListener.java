package phone;

import app.contacts.CallLog2;

/**
 * Results of the asynchronous call log requests of CallLog2.
 */
public interface CallLogListener
{
    /**
     * The newest calls, newest first; entries is null when the log could not be read.
     */
    void onCallLogResolved(CallLog2.Status result, CallLog2.CallLogEntry[] entries);

    /**
     * How many calls a deleteRange removed.
     */
    void onCallLogDeleted(CallLog2.DeleteCriteria criteria, int deletedCount);
}
