/*
 * Declares what the call and messaging screens may ask of the phone's data: SIM and network state,
 * the call log's read state, message storage and the contact list, plus the value types passed
 * between them. The contact list depends on state the implementation keeps, so setContactView and
 * setFilter change what the next getForcedContacts, getContacts or findContacts gives. Calls that
 * need a load may answer null at once and deliver the real data later as a broadcast, so callers
 * must handle both paths.
 */
package app.call;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import contacts.Contact;

/**
 * The phone's contacts, call log and SMS as the screens and the communication control see them.
 * PhoneDataControl implements it; results of the asynchronous parts arrive as app broadcasts.
 */
public interface CallHistoryModel
{
    /**
     * Which contacts a list shows. The name is what is stored as the saved view.
     */
    enum ContactFilterType
    {
        /**
         * The constant names are what gets stored, so renaming one leaves a previously saved view
         * naming a constant that no longer exists.
         */
        All,
        Phone,
        Voip,
        Favorites
    }

    /**
     * Where the phone is registered compared with its SIM.
     */
    enum NetworkStatus
    {
        no_mobile_network,
        roaming,
        no_valid_Operator,
        not_roaming
    }

    /**
     * Progress of reading the device call log.
     */
    enum CallLogState
    {
        Idle,
        Resolving,
        Resolved
    }

    /**
     * One run of consecutive calls with the same number, as the Recent list shows it.
     */
    class CallEntry
    {
        /** Display text: the contact name, the number, or "Private". */
        public String name;
        /** The number, empty for hidden numbers. */
        public String number;
        /** Date the list shows for the run. */
        public Calendar date;
        /** Earliest and latest call of the run; together they select exactly this run. */
        public Calendar startDate;
        public Calendar endDate;
        /** Number of calls in the run. */
        public int count;
        /** Call type (CallLog.Calls.TYPE) of each call, keyed by its position 1..count. */
        public Map<Integer, Integer> callTypes = new HashMap<>();
        /** Duration in seconds of the call that started the run. */
        public long duration;
        /**
         * Not set by the constructor, so it stays null until a picture is assigned.
         */
        public Bitmap avatar;

        /**
         * Starts a run of one call: count is 1 and position 1 holds its type. date, startDate and
         * endDate all refer to the same Calendar object, so changing that object in place moves
         * all three; assign a new Calendar to widen the run instead.
         */
        public CallEntry(String name, String number, Calendar date, int callType, long duration)
        {
            this.name = name;
            this.number = number;
            this.date = date;
            this.startDate = date;
            this.endDate = date;
            this.duration = duration;
            this.count = 1;
            this.callTypes.put(1, callType);
        }
    }

    /** MCC of the SIM operator, -1 when unknown. */
    int getSimMobileCountryCode();

    /** MNC of the SIM operator, -1 when unknown. */
    int getSimMobileNetworkCode();

    NetworkStatus getNetworkStatus();

    /** Index of the SIM country in the country table, -1 when unknown. */
    int getSimCountryIndex();

    /** Marks the call log as to be read again (forced) or cancels a pending read. */
    void resetCallLogState(boolean forceReset);

    /** Writes a finished local access call into the call log. */
    void updateLocalAccessCall();

    /** Stores a new message; its id is set once stored. */
    void insertSms(MessageData.Message sms);

    /** Stores the changed send result of a message. */
    void smsUpdated(MessageData.Message sms);

    /** Contacts of the current view and filter; null while a load runs (a contacts broadcast follows). */
    Contact[] getForcedContacts();

    /** The loaded contacts without asking for a reload when the view is already loaded. */
    Contact[] getContacts();

    ContactFilterType getContactView();

    void setContactView(ContactFilterType view);

    void setFilter(String filter);

    /** Loads the contacts again when the filter changed since the last load. */
    void findContacts();

    void setLoading(boolean loading);

    void setRefreshing(boolean refreshing);
}
