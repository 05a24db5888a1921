// Stand-in for the native VoIP engine's account: log on/off, creation, balance, caller IDs and their verification.
package solredor.JavaVoipCommonCodebaseItf.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.Overview.StateRegister;

/**
 * The account at the provider. Requests go out on the signalling line; states and results come back through the
 * app's {@link IUserAccount} on the engine thread. After a lost line the engine logs on again by itself.
 */
public class UserAccount {
	public enum PhoneNumberType {
		Unspecified(0, "Unspecified"), VOIPIn(1, "VoIP in"), Mobile(2, "Mobile"), Landline(3, "Landline");

		private final int id;
		private final String label;

		private PhoneNumberType(int id, String label) {
			this.id = id;
			this.label = label;
		}

		public int getId() {
			return id;
		}

		/** Unknown ids (e.g. -1) give Unspecified. */
		public static PhoneNumberType parse(int id) {
			for (PhoneNumberType t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return Unspecified;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public static class PhoneInfo {
		public PhoneNumberType phoneNrType;
		public String phoneNr;

		public PhoneInfo(PhoneNumberType type, String nr) {
			phoneNrType = type;
			phoneNr = nr;
		}
	}

	public static class PhoneVerifyInfo {
		public PhoneInfo phoneInfo;
		public boolean verified;

		public PhoneVerifyInfo(PhoneInfo info, boolean verified) {
			phoneInfo = info;
			this.verified = verified;
		}
	}

	/** The account's caller-ID numbers and its incoming VoIP number. */
	public static class PhoneNumberInfo {
		public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
		public String VoipInNr = "";
	}

	private static final UserAccount m_cInstance = new UserAccount();

	private String m_sUser = "";
	private String m_sPassword = "";
	private boolean m_bWantLoggedOn;
	private volatile IUserAccount.UserState m_eState = IUserAccount.UserState.LoggedOff;
	private volatile String m_sLoggedOnUser = "";
	private volatile String m_sCurrency = "";
	private volatile String m_sBalance = "";
	private volatile int m_iProduct = -1;
	private volatile PhoneNumberInfo m_cNumbers = new PhoneNumberInfo();
	private volatile String m_sCallerId = "";
	private volatile VerificationType.VerifyType[] m_aVerifyTypes = new VerificationType.VerifyType[0];
	private volatile Line m_cAccount = new Line("LOGON");

	private UserAccount() {
		Engine engine = Engine.getInstance();
		engine.AddLinkListener(this::LinkChanged);
		engine.On("LOGON", this::LogonAnswer);
		engine.On("LOGOFF", line -> LoggedOff());
		engine.On("BALANCE", this::Balance);
		engine.On("CREATE", line -> {
			boolean ok = line.getBool("ok");
			int result = line.getInt("result", 2);
			ErrorServerInfo.getInstance().Take(line);
			IUserAccount listener = engine.GetUserAccount();
			if (listener != null) {
				listener.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, ok, 0, result);
				if (!ok) {
					listener.IUserAccountRegistrationFailed(result, result);
				}
			}
		});
		engine.On("NUMBERS", line -> {
			m_cNumbers = DecodeNumbers(line);
			m_sCallerId = line.get("callerid");
		});
		engine.On("VERIFY", line -> {
			ErrorServerInfo.getInstance().Take(line);
			IUserAccount listener = engine.GetUserAccount();
			if (listener != null) {
				listener.IUserAccountNewVerificationCodeResult(line.getInt("delta", 0), line.getInt("count", 0), line.getInt("delay", 0));
				if (line.has("code")) {
					listener.IValidateVerificationCode(line.getInt("code", 0));
				}
			}
		});
		engine.On("VALIDATE", line -> {
			ErrorServerInfo.getInstance().Take(line);
			IUserAccount listener = engine.GetUserAccount();
			if (listener != null) {
				listener.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.TCP, line.getBool("ok"),
						line.getInt("left", 0), line.getInt("count", 0));
			}
		});
	}

	public static UserAccount getInstance() {
		return m_cInstance;
	}

	// ---- log on / off ----

	/** 0 = log-on started (the result comes as IUserAccountUserLogonResult); 1 = no user name given. */
	public int Logon(final String sUserName, final String sPassword) {
		if (sUserName == null || sUserName.length() == 0) {
			return 1;
		}
		Engine.getInstance().Post(() -> {
			m_sUser = sUserName;
			m_sPassword = sPassword == null ? "" : sPassword;
			m_bWantLoggedOn = true;
			SetState(IUserAccount.UserState.LoggingOn);
			SendLogon();
		});
		return 0;
	}

	public int Logoff() {
		Engine.getInstance().Post(() -> {
			m_bWantLoggedOn = false;
			if (m_eState == IUserAccount.UserState.LoggedOn && Engine.getInstance().Send(new Line("LOGOFF"))) {
				SetState(IUserAccount.UserState.LoggingOff);
			} else {
				LoggedOff();
			}
		});
		return 0;
	}

	public IUserAccount.UserState GetUserState() {
		return m_eState;
	}

	public boolean IsLoggedOn() {
		return m_eState == IUserAccount.UserState.LoggedOn;
	}

	public String GetCurrentUserName() {
		return m_sLoggedOnUser;
	}

	/** ISO code of the account currency, e.g. "EUR"; "" before log-on. */
	public String GetCurrency() {
		return m_sCurrency;
	}

	/** The last balance, e.g. "EUR 5.00"; "" before log-on. */
	public String GetBalanceInformation() {
		return m_sBalance;
	}

	/** Fills the account's product number; false while it is not known (before log-on). */
	public boolean GetWxxProductNr(IUserAccount.WxxProduct cWxxProduct) {
		if (m_iProduct < 0) {
			return false;
		}
		cWxxProduct.wxxProductNr = m_iProduct;
		return true;
	}

	/** The account's values from the provider's log-on answer (engine parts read theirs from here). */
	public Line GetAccountData() {
		return m_cAccount;
	}

	private void SendLogon() {
		Engine engine = Engine.getInstance();
		if (!m_bWantLoggedOn || !engine.IsUp()) {
			return;
		}
		Line logon = new Line("LOGON").put("user", m_sUser).put("password", m_sPassword);
		IUserAccount listener = engine.GetUserAccount();
		if (listener != null) {
			logon.put("product", listener.IUserAccountGetWxxProductNumber());
			logon.put("device", listener.IUserAccountGetDeviceIdentifier());
			logon.put("conntype", listener.IUserAccountGetConnectionType());
		}
		IConnections connections = engine.GetConnections();
		if (connections != null) {
			logon.put("sim", connections.IConnectionsGetCurrentSimCountryIso());
			logon.put("net", connections.IConnectionsGetCurrentNetworkCountryIso());
			logon.put("roaming", connections.IConnectionsIsRoaming() ? 1 : 0);
			logon.put("inet", connections.IConnectionsGetCurrentInternetConnectionType());
		}
		IConfigurationStorage storage = engine.GetConfigurationStorage();
		if (storage != null) {
			logon.put("proximity", storage.IConfigurationStorageGetDeviceInfoProximitySensorName());
		}
		for (Map.Entry<String, String> e : StateRegister.instance.GetAll().entrySet()) {
			logon.put("reg." + e.getKey(), e.getValue());
		}
		engine.Send(logon);
	}

	private void LogonAnswer(Line line) {
		if (!m_bWantLoggedOn) {
			return;
		}
		ErrorServerInfo.getInstance().Take(line);
		if (!line.getBool("ok")) {
			m_bWantLoggedOn = false;
			SetState(IUserAccount.UserState.LoggedOnFailed);
			return;
		}
		m_cAccount = line;
		m_sLoggedOnUser = line.get("user");
		m_sCurrency = line.get("currency");
		m_iProduct = line.getInt("product", -1);
		m_cNumbers = DecodeNumbers(line);
		m_sCallerId = line.get("callerid");
		List<VerificationType.VerifyType> types = new ArrayList<VerificationType.VerifyType>();
		for (String name : line.get("verify").split(",")) {
			VerificationType.VerifyType type = VerificationType.VerifyType.parse(name);
			if (type != null) {
				types.add(type);
			}
		}
		m_aVerifyTypes = types.toArray(new VerificationType.VerifyType[0]);
		SetState(IUserAccount.UserState.LoggedOn);
		Balance(line);
		IUserAccount listener = Engine.getInstance().GetUserAccount();
		if (listener != null) {
			listener.IUserAccountGetPushToken();
		}
	}

	private void Balance(Line line) {
		m_sCurrency = line.get("currency");
		m_sBalance = String.format(Locale.US, "%s %.2f", m_sCurrency, line.getLong("balance", 0) / 1e6);
		IUserAccount listener = Engine.getInstance().GetUserAccount();
		if (listener != null) {
			listener.IUserAccountUserBalanceInformationString(m_sBalance);
		}
	}

	private void LoggedOff() {
		Clear();
		SetState(IUserAccount.UserState.LoggedOff);
	}

	private void Clear() {
		m_sLoggedOnUser = "";
		m_sCurrency = "";
		m_sBalance = "";
		m_iProduct = -1;
		m_cNumbers = new PhoneNumberInfo();
		m_sCallerId = "";
		m_aVerifyTypes = new VerificationType.VerifyType[0];
		m_cAccount = new Line("LOGON");
	}

	private void SetState(IUserAccount.UserState state) {
		m_eState = state;
		IUserAccount listener = Engine.getInstance().GetUserAccount();
		if (listener != null) {
			listener.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, state);
		}
	}

	private void LinkChanged(Engine.Link link) {
		switch (link) {
		case Connecting:
			if (m_bWantLoggedOn && m_eState != IUserAccount.UserState.LoggingOn) {
				SetState(IUserAccount.UserState.Connecting);
			}
			break;
		case Up:
			if (m_bWantLoggedOn) {
				if (m_eState != IUserAccount.UserState.LoggingOn) {
					SetState(IUserAccount.UserState.LoggingOn);
				}
				SendLogon();
			} else if (m_eState != IUserAccount.UserState.LoggedOff) {
				SetState(IUserAccount.UserState.LoggedOff);
			}
			break;
		case Down:
			if (m_eState == IUserAccount.UserState.LoggingOff) {
				LoggedOff();
			} else if (m_bWantLoggedOn) {
				SetState(IUserAccount.UserState.Disconnected);
			}
			break;
		case NoInternet:
			SetState(IUserAccount.UserState.NoInternet);
			break;
		case Reset:
			// A new app object took over (or the engine stopped): back to the start, nobody is told.
			m_bWantLoggedOn = false;
			m_sUser = "";
			m_sPassword = "";
			Clear();
			m_eState = IUserAccount.UserState.LoggedOff;
			break;
		}
	}

	/** The rating the provider asks for after a paid call, from its log-on answer's charge limit; null when it gives none. */
	public Double GetReviewRating() {
		String rating = m_cAccount.get("reviewrating");
		return rating.length() > 0 ? Double.valueOf(rating) : null;
	}

	/** The app's push token (asked for at log-on): the provider keeps it with the account to push to this device. */
	public void SetPushToken(String sToken) {
		final Line line = new Line("PUSHTOKEN").put("token", sToken);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
	}

	// ---- account creation ----

	/**
	 * Creates an account at the provider: 0 = sent (IUserAccountCreateAccountResult(TCP, false, 1, 0) at once, then the
	 * result with creating 0 and result 0 ok, 1 user name taken, 2 invalid input); 1 = the line is down.
	 */
	public int CreateAccount(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, String sCountryCode,
			String sEmail, String sPhoneNumber) {
		if (!Engine.getInstance().IsUp()) {
			return 1;
		}
		final Line create = new Line("CREATE").put("wxx", iWxxProduct).put("product", iProduct).put("brand", iBrand)
				.put("user", sUserName).put("password", sPassword).put("country", sCountryCode).put("email", sEmail)
				.put("phone", sPhoneNumber);
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			IUserAccount listener = Engine.getInstance().GetUserAccount();
			if (Engine.getInstance().Send(create) && listener != null) {
				listener.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, false, 1, 0);
			}
		});
		return 0;
	}

	// ---- caller IDs ----

	public PhoneNumberInfo GetPhoneNumberInfo() {
		return m_cNumbers;
	}

	/**
	 * Replaces the account's numbers. Numbers already verified stay verified; entries that are no phone numbers are
	 * dropped, as the provider drops them; the provider's answer replaces the list. 1 = not logged on.
	 */
	public int SetPhoneNumbers(PhoneInfo[] numbers) {
		if (!IsLoggedOn()) {
			return 1;
		}
		PhoneNumberInfo old = m_cNumbers;
		PhoneNumberInfo info = new PhoneNumberInfo();
		info.VoipInNr = old.VoipInNr;
		StringBuilder list = new StringBuilder();
		for (PhoneInfo number : numbers) {
			if (!number.phoneNr.matches("\\+?[0-9]{3,}")) {
				continue;
			}
			boolean verified = false;
			for (PhoneVerifyInfo known : old.phoneVerifyInfoList) {
				verified |= known.verified && known.phoneInfo.phoneNr.equals(number.phoneNr);
			}
			info.phoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(number.phoneNrType, number.phoneNr), verified));
			list.append(list.length() > 0 ? ";" : "").append(number.phoneNrType.getId()).append(':').append(number.phoneNr);
		}
		m_cNumbers = info;
		final Line line = new Line("SETNUMBERS").put("list", list);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
		return 0;
	}

	public String GetCallerId() {
		return m_sCallerId;
	}

	/** Sets the number shown to the called party; bAnonymous = the user chose to show none. 1 = not logged on. */
	public int SetCallerId(String sNumber, boolean bAnonymous) {
		if (!IsLoggedOn()) {
			return 1;
		}
		m_sCallerId = bAnonymous || sNumber == null ? "" : sNumber;
		final Line line = new Line("SETCALLERID").put("nr", m_sCallerId).put("anonymous", bAnonymous ? 1 : 0);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
		return 0;
	}

	// ---- verification ----

	/** The verification methods the provider allows this account (from its log-on answer). */
	public VerificationType.VerifyType[] GetAllowedVerificationTypes() {
		return m_aVerifyTypes.clone();
	}

	/** Asks the provider to send a code for the number the given way. 1 = not logged on. */
	public int NewVerificationCode(String sNumber, VerificationType.VerifyType eHow) {
		if (!IsLoggedOn()) {
			return 1;
		}
		final Line line = new Line("VERIFY").put("nr", sNumber).put("how", eHow.name());
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			Engine.getInstance().Send(line);
		});
		return 0;
	}

	/** Hands the provider the code the user entered for the number. 1 = not logged on. */
	public int ValidateVerificationCode(String sNumber, int iCode) {
		if (!IsLoggedOn()) {
			return 1;
		}
		final Line line = new Line("VALIDATE").put("nr", sNumber).put("code", iCode);
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			Engine.getInstance().Send(line);
		});
		return 0;
	}

	// ---- push inbox ----

	/** Tells the provider the new state of one push-inbox message. */
	public void updateOutboxStatus(int iMessageStatusId, long lCreatedTimestamp, IUserAccount.OutboxStatus eStatus) {
		final Line line = new Line("OUTBOX").put("id", iMessageStatusId).put("created", lCreatedTimestamp).put("status", eStatus.getId());
		Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
	}

	private static PhoneNumberInfo DecodeNumbers(Line line) {
		PhoneNumberInfo info = new PhoneNumberInfo();
		info.VoipInNr = line.get("voipin");
		for (String entry : line.get("numbers").split(";")) {
			String[] parts = entry.split(":");
			if (parts.length == 3) {
				info.phoneVerifyInfoList.add(new PhoneVerifyInfo(
						new PhoneInfo(PhoneNumberType.parse(Integer.parseInt(parts[0])), parts[1]), "1".equals(parts[2])));
			}
		}
		return info;
	}
}
