package phone;

import app.contacts.PhoneCallLog;

/**
 * Results of the asynchronous call log requests of PhoneCallLog.
 */
public interface CallLogListener
{
    /**
     * The newest calls, newest first; entries is null when the log could not be read.
     */
    void onCallLogResolved(PhoneCallLog.Status result, PhoneCallLog.CallLogEntry[] entries);

    /**
     * How many calls a deleteRange removed.
     */
    void onCallLogDeleted(PhoneCallLog.DeleteCriteria criteria, int deletedCount);
}
