/*
 * Declares the callbacks and queries through which an account layer reports logon, registration
 * and verification results, together with enums that convert states and connection types to and
 * from integer ids. Each enum keeps its id in a final field set by its constructor. UserState and
 * ConnectionType turn an id back into a constant with a switch, while OutboxStatus scans values().
 * The three small public classes only hold public fields.
 */
package solredor.JavaVoipCommonCodebaseItf.UserAccount;

import java.security.InvalidParameterException;

public interface IUserAccount {

	public enum UserState {
		/**
		 * Ids are assigned by hand and are not the ordinals: Unknown is -1 and the others run
		 * 0..11. So getId, not ordinal(), gives the integer form that parse expects.
		 */
		Connecting(0), Disconnected(1), LoggedOff(2), LoggingOn(3), LogonRequest(
				4), LoggedOn(5), LoggedOnFailed(6), StartCalibrating(7), ReadyCalibrating(
				8), NoInternet(9), LoggedOnTesting(10), LoggingOff(11), Unknown(-1);

		private final int id;

		private UserState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Turns an integer id back into a state. Any id outside 0..9 and 11 throws
		 * InvalidParameterException instead of returning null.
		 */
		public static UserState parse(int id) {
			UserState state;
			switch (id) {
			case 0:
				state = Connecting;
				break;
			case 1:
				state = Disconnected;
				break;
			case 2:
				state = LoggedOff;
				break;
			case 3:
				state = LoggingOn;
				break;
			case 4:
				state = LogonRequest;
				break;
			case 5:
				state = LoggedOn;
				break;
			case 6:
				state = LoggedOnFailed;
				break;
			case 7:
				state = StartCalibrating;
				break;
			case 8:
				state = ReadyCalibrating;
				break;
			case 9:
				state = NoInternet;
				break;
			case 11:
				state = LoggingOff;
				break;
			default:
				throw new InvalidParameterException();
			}
			return state;
		}

		/**
		 * The state as shown to the user.
		 */
		public String toUserFriendlyString() {
			switch (this) {
			case Connecting:
				return "Connecting";
			case Disconnected:
				return "Disconnected";
			case LoggedOff:
				return "Logged off";
			case LoggingOn:
				return "Logging on";
			case LogonRequest:
				return "Log on requested";
			case LoggedOn:
				return "Logged on";
			case LoggedOnFailed:
				return "Log on failed";
			case StartCalibrating:
				return "Calibrating";
			case ReadyCalibrating:
				return "Calibrated";
			case NoInternet:
				return "No internet connection";
			case LoggedOnTesting:
				return "Logged on (test)";
			case LoggingOff:
				return "Logging off";
			// Only Unknown reaches this branch, because every other constant has its own case.
			default:
				return "Unknown";
			}
		}
	}

	/**
	 * State of a push-inbox message in the account's outbox. Unknown ids give New.
	 */
	public enum OutboxStatus {
		New(0), Unread(1), Opened(2), Removed(3);

		private final int id;

		private OutboxStatus(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Linear scan over values(). For example, parse(2) returns Opened, while parse(7) matches
		 * no constant and falls back to New.
		 */
		public static OutboxStatus parse(int id) {
			for (OutboxStatus status : values()) {
				if (status.id == id) {
					return status;
				}
			}
			return New;
		}
	}

	public enum ConnectionType {
		TCP(0), VTP(1);

		private final int id;

		private ConnectionType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Strict, like UserState.parse: 0 gives TCP, 1 gives VTP, and any other id, such as 2,
		 * throws InvalidParameterException.
		 */
		public static ConnectionType parse(int id) {
			ConnectionType type;

			switch (id) {
			case 0:
				type = TCP;
				break;
			case 1:
				type = VTP;
				break;
			default:
				throw new InvalidParameterException();
			}

			return type;
		}
	}

	int IUserAccountGetWxxProductNumber();

	public void IUserAccountGetPushToken();

	String IUserAccountGetDeviceIdentifier();

	void IUserAccountCreateAccountResult(ConnectionType connectionType,
			boolean success, int creating, int result);

	void IUserAccountCallRegistrationUrl(String mRegistrationUrl);

	void IUserAccountNewVerificationCodeResult(int resendDelta,
			int resendCount, int resendDelay);

	void IUserAccountValidateVerificationCodeResult(
			ConnectionType connectionType, boolean success, int resendDelayLeft,
			int resendCount);

	void IValidateVerificationCode(int iCode);

	public void IUserAccountGetContactList();

	public void IUserAccountUserBalanceInformationString(
			String sBalanceInformationString);

	/**
	 * Returns the raw int rather than a ConnectionType. ConnectionType.parse can turn it back into
	 * a constant and throws for anything but 0 or 1.
	 */
	int IUserAccountGetConnectionType();

	void IUserAccountUserLogonResult(ConnectionType connectionType,
			UserState userState);

	void IUserAccountRegistrationFailed(int iError, int iErrorCode);

	public class WxxProduct {
		public int wxxProductNr;
	}

	public class RegistrationResult {
		public boolean mSuccess;

		public boolean mCreating;
	}

	public class UserAccountInfo {
		public String sUserName;
		public String sPassword;
	}

}
