/*
 * Declares what the app's communication coordinator must answer, by combining the engine's call,
 * P2P, phone-to-phone, SMS and local-access callback interfaces with a few app-side methods. It
 * also holds the small value types the call screens and broadcasts share. Each enum keeps an
 * explicit int code that travels in intents instead of relying on ordinals, so the declaration
 * order can change without changing what receivers decode.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import solredor.JavaVoipCommonCodebaseItf.Sms.ISms;

/**
 * What the engine reports about calls (VoIP call progress and charges, P2P sessions,
 * phone-to-phone calls, SMS results, local access numbers) plus what the app itself tells the call
 * coordinator, and the call types the screens share. AppCommunicationControl implements it.
 */
public interface AppCallListener extends ICallControl, IP2P, IPhone2PhoneControl, ISms, ILocalAccess {

    /**
     * State of the VoIP call. The code travels in the CURRENT_CALLSTATE broadcast; fromValue turns
     * it back (null for a code that is not listed).
     */
    enum CallState {
        /**
         * Codes run from 0 to 4 and must stay unique, because fromValue matches by code.
         */
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int code;

        CallState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * A linear scan over values(). Callers must handle null before switching on the result,
         * since a switch on a null enum throws.
         */
        public static CallState fromValue(int code) {
            for (CallState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Kind of the running call; the code travels as CURRENT_CALLTYPE.
     */
    enum CallDirection {
        None(0),
        VoIPOut(1),
        P2PIncoming(2);

        /**
         * Fixed per constant. Receivers of CURRENT_CALLTYPE compare this number, not the
         * constant's name.
         */
        private final int code;

        CallDirection(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * State of the app-to-app session; the codes travel as P2P_FROM_STATE and P2P_TO_STATE.
     */
    enum P2PState {
        idle(0),
        dialing(1),
        wakingupdevice(2),
        ringing(3),
        incomming(4),
        connected(5);

        /**
         * Codes 0 to 5 are what go into P2P_FROM_STATE and P2P_TO_STATE; the names are never sent.
         */
        private final int code;

        P2PState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Someone who follows the calls of the coordinator.
     */
    interface Listener {
    }

    /**
     * The UDP disruption test of a call: after getDisruptionDelay ms the call's inbound UDP is cut,
     * getRecoveryDelay ms later it flows again.
     */
    interface UdpMonitor {
        int getDisruptionDelay();

        int getRecoveryDelay();
    }

    /**
     * One recipient of an SMS: the name shown, the number and the number's label (may be null).
     */
    class ContactInfo {
        public String displayName;
        public String number;
        public String label;

        /**
         * Stores the three values as given, nulls included. The fields stay public and can be
         * changed later.
         */
        public ContactInfo(String displayName, String number, String label) {
            this.displayName = displayName;
            this.number = number;
            this.label = label;
        }
    }

    /**
     * What an SMS may hold and what the text being written uses of it. The engine's limits:
     * maxTextLength (characters of one part), maxTextParts (parts a message may be split in),
     * maxSendsPerDay and sendsLeftToday. Worked out from them for the text: charCount (its
     * characters), partCount (parts it needs), charLimit (characters those parts hold) and
     * maxLength (characters the text may have).
     */
    class SmsInfo {
        public int maxTextLength;
        public int maxTextParts;
        public int maxSendsPerDay;
        public int sendsLeftToday;
        public int charLimit;
        public int charCount;
        public int partCount;
        public int maxLength;

        /**
         * Every field starts at 0 until it is set.
         */
        public SmsInfo() {
        }
    }

    /**
     * The user state changed (log on, log off, connection lost).
     */
    void onUserStateChanged();

    /**
     * While pending is true no new call may start.
     */
    void setCallPending(boolean pending);

    /**
     * Ends every running call and session.
     */
    void abortAllCalls();

    void setCurrentContact(String number, String name);
}
