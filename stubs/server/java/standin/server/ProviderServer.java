// Stand-in for the VoIP provider's servers: TCP signalling (one text line per message) and a UDP echo for media.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import solredor.JavaVoipCommonCodebaseItf.Engine.Line;

/**
 * The provider stand-in, run in-process by tests and the start command: {@link #start()} (idempotent) listens on
 * the host and port of the setting {@code jumblo.provider} (default {@code localhost:45060}), TCP for signalling
 * and UDP (same port) as the media echo. The messages are {@link Line}s (see the engine stand-in).
 *
 * Seeded account: user {@code demo}, password {@code demo}, EUR 5.00 credit, product 203, country NL (+31), caller ID
 * +31612345678 (verified), incoming VoIP number +31850000100.
 *
 * The provider computes its answers from what the app sent: accounts and passwords, balance per account, rates per
 * number prefix (micro-units of EUR per interval), SMS prices per prefix, call back, verification codes (made here,
 * readable by a test: {@link #verificationCode}), caller IDs, Local Access numbers per country, payment methods, costs
 * and a redirect URL (a payment stays unpaid unless a test calls {@link #settlePayment}), incoming app-to-app sessions
 * ({@link #startIncomingSession}) and error texts. Money: micro-units (1000000 = EUR 1.00).
 */
public final class ProviderServer {
	// ---- provider data ----

	/** Dial prefix -> {setup, tariff per interval, interval seconds}. The longest prefix wins. */
	private static final Map<String, long[]> RATES = new LinkedHashMap<String, long[]>();
	/** Dial prefix -> price of one SMS. */
	private static final Map<String, Long> SMS_PRICES = new LinkedHashMap<String, Long>();

	static {
		RATES.put("31", new long[] {0, 10000, 60});
		RATES.put("316", new long[] {0, 50000, 60});
		RATES.put("3185", new long[] {0, 0, 60});
		RATES.put("32", new long[] {0, 15000, 60});
		RATES.put("324", new long[] {0, 90000, 60});
		RATES.put("44", new long[] {0, 10000, 60});
		RATES.put("447", new long[] {0, 60000, 60});
		RATES.put("49", new long[] {0, 12000, 60});
		RATES.put("491", new long[] {0, 80000, 60});
		RATES.put("1", new long[] {0, 10000, 60});
		RATES.put("90", new long[] {150000, 200000, 60});
		SMS_PRICES.put("31", 75000L);
		SMS_PRICES.put("32", 90000L);
		SMS_PRICES.put("44", 60000L);
		SMS_PRICES.put("49", 80000L);
		SMS_PRICES.put("1", 40000L);
	}

	/** A country the provider serves: ISO 3166 numeric and alpha-2, mobile country codes, dial code, Local Access number. */
	private static final class Country {
		final int iso;
		final String alpha2;
		final int[] mcc;
		final String dial;
		final String accessNumber;

		Country(int iso, String alpha2, int[] mcc, String dial, String accessNumber) {
			this.iso = iso;
			this.alpha2 = alpha2;
			this.mcc = mcc;
			this.dial = dial;
			this.accessNumber = accessNumber;
		}
	}

	private static final Country[] COUNTRIES = {
		new Country(528, "nl", new int[] {204}, "31", "+31208080100"),
		new Country(56, "be", new int[] {206}, "32", "+3228080100"),
		new Country(826, "gb", new int[] {234, 235}, "44", "+442030900100"),
		new Country(276, "de", new int[] {262}, "49", "+4930900100"),
		new Country(840, "us", new int[] {310, 311, 312, 313, 314, 315, 316}, "1", null),
	};

	/** Payment methods: id (engine PaymentMethod) -> fee in milli-cents (100000 = EUR 1.00). */
	private static final int[][] PAYMENT_METHODS = {{1, 35000}, {2, 29000}, {3, 45000}, {4, 45000}, {5, 39000}, {6, 30000}};
	private static final long[] PAYMENT_AMOUNTS = {500, 1000, 2000, 5000};
	private static final long VAT_MILLI_PERCENT = 21000;
	private static final int SMS_PER_DAY = 20;
	private static final int RESEND_SECONDS = 30;

	// ---- state, readable by tests ----

	public static final class Number {
		public final int type;
		public final String nr;
		public boolean verified;

		Number(int type, String nr, boolean verified) {
			this.type = type;
			this.nr = nr;
			this.verified = verified;
		}
	}

	public static final class CallRecord {
		public final String kind;
		public final String number;
		public final String bNumber;
		public boolean connected;
		public boolean ended;
		public long chargeMicro;
		public long connectedAt;
		public long durationMs;
		public int endCause;
		public final StringBuilder dtmf = new StringBuilder();
		final int ref;
		final long[] rate;
		final long[] bRate;
		final Session session;
		final Account account;
		ScheduledFuture<?> timer;

		CallRecord(String kind, Session session, Account account, int ref, String number, long[] rate, String bNumber, long[] bRate) {
			this.kind = kind;
			this.session = session;
			this.account = account;
			this.ref = ref;
			this.number = number;
			this.rate = rate;
			this.bNumber = bNumber;
			this.bRate = bRate;
		}
	}

	public static final class Payment {
		public final long id;
		public final int method;
		public final long cents;
		/** 0 unpaid, 1 paid, 2 failed (engine PaymentStatus). */
		public int status;
		final Account account;

		Payment(long id, Account account, int method, long cents) {
			this.id = id;
			this.account = account;
			this.method = method;
			this.cents = cents;
		}
	}

	public static final class Account {
		public final String user;
		final String password;
		public final String email;
		public final String country;
		public final int product;
		public long balanceMicro;
		public final List<Number> numbers = new ArrayList<Number>();
		public String callerId = "";
		public String voipIn = "";
		public boolean wizardCompleted;
		public String ownNumber = "";
		public final List<CallRecord> calls = new ArrayList<CallRecord>();
		public final List<String[]> sms = new ArrayList<String[]>();
		/** Per number: the codes sent, last one last. */
		public final Map<String, List<Integer>> codes = new HashMap<String, List<Integer>>();
		final Map<String, Long> codeSentAt = new HashMap<String, Long>();
		public final Map<Integer, Integer> outbox = new HashMap<Integer, Integer>();
		/** The app's push token of the account's device; its charge limit's review rating (null: none). */
		public String pushToken = "";
		public Double reviewRating;
		public final List<Line> localAccessRequests = new ArrayList<Line>();
		/** What became of the mails asked for (requestMail): "ok" or the error, in order. */
		public final List<String> mailResults = new ArrayList<String>();
		int smsToday;

		Account(String user, String password, String email, String country, int product) {
			this.user = user;
			this.password = password;
			this.email = email;
			this.country = country;
			this.product = product;
		}
	}

	private static final Object LOCK = new Object();
	private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<String, Account>();
	private static final Map<Long, Payment> PAYMENTS = new LinkedHashMap<Long, Payment>();
	private static final Map<String, String[]> INCOMING = new LinkedHashMap<String, String[]>();
	private static final List<Line> STATISTICS = new CopyOnWriteArrayList<Line>();
	private static final List<Session> SESSIONS = new CopyOnWriteArrayList<Session>();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "provider-timers");
		t.setDaemon(true);
		return t;
	});
	private static boolean started;
	private static int port;
	private static long nextId = 1;
	private static long nextSession = 1;

	static {
		Account demo = new Account("demo", "demo", "demo@example.org", "31", 203);
		demo.balanceMicro = 5000000;
		demo.numbers.add(new Number(2, "+31612345678", true));
		demo.callerId = "+31612345678";
		demo.voipIn = "+31850000100";
		ACCOUNTS.put(demo.user, demo);
	}

	private ProviderServer() {
	}

	/** Starts the servers once per JVM; later calls do nothing. */
	public static void start() throws IOException {
		synchronized (LOCK) {
			if (started) {
				return;
			}
			String provider = System.getProperty("jumblo.provider", "localhost:45060");
			port = Integer.parseInt(provider.substring(provider.lastIndexOf(':') + 1));
			InetAddress host = InetAddress.getByName(provider.substring(0, provider.lastIndexOf(':')));
			final ServerSocket tcp = new ServerSocket(port, 50, host);
			final DatagramSocket udp = new DatagramSocket(port, host);
			daemon("provider-tcp", () -> {
				while (true) {
					try {
						Session session = new Session(tcp.accept());
						SESSIONS.add(session);
						daemon("provider-session", session::run);
					} catch (IOException e) {
						return;
					}
				}
			});
			daemon("provider-udp", () -> {
				byte[] buffer = new byte[2048];
				while (true) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						udp.receive(packet);
						udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
					} catch (IOException e) {
						return;
					}
				}
			});
			started = true;
		}
	}

	// ---- test hooks ----

	public static Account account(String user) {
		synchronized (LOCK) {
			return ACCOUNTS.get(user);
		}
	}

	/** The last verification code sent for the number, null if none. */
	public static Integer verificationCode(String user, String number) {
		synchronized (LOCK) {
			List<Integer> codes = ACCOUNTS.get(user).codes.get(number);
			return codes == null || codes.isEmpty() ? null : codes.get(codes.size() - 1);
		}
	}

	public static void setBalance(String user, long micro) {
		synchronized (LOCK) {
			Account account = ACCOUNTS.get(user);
			account.balanceMicro = micro;
			sendBalance(account);
		}
	}

	/** The statistics records received (STAT lines). */
	public static List<Line> statistics() {
		return new ArrayList<Line>(STATISTICS);
	}

	/** Offers an incoming app-to-app call to every logged-on device of the user; returns the session id. Missed after 30 s. */
	public static String startIncomingSession(String user, String fromNumber, String fromName) {
		synchronized (LOCK) {
			final String sid = "s" + (nextSession++);
			INCOMING.put(sid, new String[] {user, fromNumber, ""});
			toUser(user, new Line("P2PIN").put("sid", sid).put("type", 0).put("nr", fromNumber).put("name", fromName).put("info", ""));
			TIMERS.schedule(() -> endIncomingSession(sid, "Missed"), 30, TimeUnit.SECONDS);
			return sid;
		}
	}

	/** Ends an incoming session from the provider's side (e.g. "Missed", "AcceptedOtherDevice"). */
	public static void endIncomingSession(String sid, String result) {
		synchronized (LOCK) {
			String[] session = INCOMING.get(sid);
			if (session != null && session[2].length() == 0) {
				session[2] = result;
				toUser(session[0], new Line("P2PEND").put("sid", sid).put("result", result).put("info", ""));
			}
		}
	}

	/** How an incoming session ended ("Reject", "Busy", "Missed", ...), "" while it runs, null if unknown. */
	public static String sessionResult(String sid) {
		synchronized (LOCK) {
			String[] session = INCOMING.get(sid);
			return session == null ? null : session[2];
		}
	}

	/** The called party hangs up the user's running VoIP call. */
	public static void hangUpCall(String user) {
		synchronized (LOCK) {
			for (CallRecord call : ACCOUNTS.get(user).calls) {
				if (call.kind.equals("voip") && !call.ended) {
					endCall(call, 1, null, null);
				}
			}
		}
	}

	/** Asks the user's logged-on devices to send a mail (through the phone's mail app); the outcome lands in mailResults. */
	public static void requestMail(String user, String to, String subject, String text) {
		synchronized (LOCK) {
			toUser(user, new Line("MAIL").put("to", to).put("subject", subject).put("text", text));
		}
	}

	/** Every device's line breaks, as when the devices lose their network. */
	public static void dropLines() throws IOException {
		for (Session s : SESSIONS) {
			s.socket.close();
		}
	}

	/** One side (1 = A, 2 = B) of the user's running call back hangs up. */
	public static void hangUpCallBack(String user, int side) {
		synchronized (LOCK) {
			for (CallRecord call : ACCOUNTS.get(user).calls) {
				if (call.kind.equals("callback") && !call.ended) {
					endCallBack(call, 1, side, null, null);
				}
			}
		}
	}

	public static Payment payment(long id) {
		synchronized (LOCK) {
			return PAYMENTS.get(id);
		}
	}

	/** Marks a payment paid (the credit is added) or failed, and tells the user's devices. */
	public static void settlePayment(long id, boolean paid) {
		synchronized (LOCK) {
			Payment payment = PAYMENTS.get(id);
			if (payment == null || payment.status != 0) {
				return;
			}
			payment.status = paid ? 1 : 2;
			if (paid) {
				payment.account.balanceMicro += payment.cents * 10000;
			}
			toUser(payment.account.user, new Line("PAYRESULT").put("status", payment.status).put("id", id).put("error", 0));
			if (paid) {
				sendBalance(payment.account);
			}
		}
	}

	// ---- one signalling connection ----

	private static final class Session {
		private final Socket socket;
		private final OutputStream out;
		Account account;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String text;
				while ((text = in.readLine()) != null) {
					Line line = Line.parse(text);
					if (line != null) {
						synchronized (LOCK) {
							handle(this, line);
						}
					}
				}
			} catch (IOException e) {
				// the connection is gone
			} finally {
				SESSIONS.remove(this);
				synchronized (LOCK) {
					if (account != null) {
						for (CallRecord call : account.calls) {
							if (call.session == this && !call.ended) {
								if (call.kind.equals("voip")) {
									endCall(call, 17, null, null);
								} else {
									endCallBack(call, 4, 3, null, null);
								}
							}
						}
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
					// closed anyway
				}
			}
		}

		void send(Line line) {
			try {
				synchronized (out) {
					out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e2) {
					// closed anyway
				}
			}
		}
	}

	private static void handle(Session s, Line line) {
		Account a = s.account;
		switch (line.verb) {
		case "PING":
			s.send(new Line("PONG"));
			return;
		case "STAT":
			STATISTICS.add(line);
			return;
		case "LOGON":
			logon(s, line);
			return;
		case "CREATE":
			create(s, line);
			return;
		default:
			break;
		}
		if (a == null) {
			return; // everything else needs a logged-on account
		}
		switch (line.verb) {
		case "LOGOFF":
			s.account = null;
			s.send(new Line("LOGOFF"));
			break;
		case "CALL":
			call(s, a, line);
			break;
		case "HANGUP":
			for (CallRecord call : a.calls) {
				if (call.session == s && call.ref == line.getInt("ref", -1) && !call.ended) {
					endCall(call, line.getInt("cause", 1), null, null);
				}
			}
			break;
		case "DTMF":
			for (CallRecord call : a.calls) {
				if (call.session == s && call.ref == line.getInt("ref", -1) && call.connected && !call.ended) {
					call.dtmf.append(line.get("digits"));
				}
			}
			break;
		case "SMS":
			sms(s, a, line);
			break;
		case "CALLBACK":
			callBack(s, a, line);
			break;
		case "CBHANGUP":
			for (CallRecord call : a.calls) {
				if (call.session == s && call.ref == line.getInt("ref", -1) && !call.ended) {
					endCallBack(call, 1, 1, null, null);
				}
			}
			break;
		case "P2PEND": {
			String[] session = INCOMING.get(line.get("sid"));
			if (session != null && session[0].equals(a.user) && session[2].length() == 0) {
				session[2] = line.get("result");
				// the user's other devices stop ringing
				for (Session other : SESSIONS) {
					if (other != s && other.account != null && other.account.user.equals(a.user)) {
						other.send(new Line("P2PEND").put("sid", line.get("sid")).put("result", session[2]).put("info", ""));
					}
				}
			}
			break;
		}
		case "LOCAL":
			localAccess(s, a, line);
			break;
		case "LOCALCANCEL":
			a.localAccessRequests.removeIf(r -> r.getInt("ref", -2) == line.getInt("ref", -1));
			break;
		case "SETNUMBERS": {
			List<Number> numbers = new ArrayList<Number>();
			for (String entry : line.get("list").split(";")) {
				String[] parts = entry.split(":");
				// only phone numbers are kept (not the rows a caller ID list shows besides them)
				if (parts.length == 2 && parts[1].matches("\\+?[0-9]{3,}")) {
					numbers.add(new Number(Integer.parseInt(parts[0]), parts[1], isVerified(a, parts[1])));
				}
			}
			a.numbers.clear();
			a.numbers.addAll(numbers);
			if (!isVerified(a, a.callerId) && !a.callerId.equals(a.voipIn)) {
				a.callerId = "";
			}
			s.send(numbersLine(new Line("NUMBERS"), a));
			break;
		}
		case "SETCALLERID": {
			String nr = line.get("nr");
			if (line.getBool("anonymous") || nr.length() == 0) {
				a.callerId = "";
			} else if (isVerified(a, nr) || nr.equals(a.voipIn)) {
				a.callerId = nr;
			}
			s.send(numbersLine(new Line("NUMBERS"), a));
			break;
		}
		case "VERIFY":
			verify(s, a, line);
			break;
		case "VALIDATE":
			validate(s, a, line);
			break;
		case "ACCOUNTSET":
			if (line.has("wizard")) {
				a.wizardCompleted = line.getBool("wizard");
			}
			if (line.has("own")) {
				a.ownNumber = line.get("own");
			}
			break;
		case "OUTBOX":
			a.outbox.put(line.getInt("id", 0), line.getInt("status", 0));
			break;
		case "PUSHTOKEN":
			a.pushToken = line.get("token");
			break;
		case "MAILRESULT":
			a.mailResults.add(line.getBool("ok") ? "ok" : line.get("error"));
			break;
		case "PAYMETHODS":
			paymentMethods(s, a);
			break;
		case "PAYCOSTS":
			paymentCosts(s, line);
			break;
		case "PAY":
		case "PAYGP":
			pay(s, a, line);
			break;
		default:
			break;
		}
	}

	// ---- account ----

	private static void logon(Session s, Line line) {
		Account a = ACCOUNTS.get(line.get("user"));
		if (a == null || !a.password.equals(line.get("password"))) {
			s.send(new Line("LOGON").put("ok", 0).put("header", "Log on failed")
					.put("text", "The user name or password is not correct."));
			return;
		}
		s.account = a;
		Country sim = null;
		for (Country c : COUNTRIES) {
			if (c.alpha2.equalsIgnoreCase(line.get("sim"))) {
				sim = c;
			}
		}
		Line answer = new Line("LOGON").put("ok", 1).put("user", a.user).put("currency", "EUR").put("balance", a.balanceMicro)
				.put("product", a.product > 0 ? a.product : line.getInt("product", -1))
				.put("verify", "tpSms,tpNarrator,tpHaveCode,tpAutoVerify").put("smslength", 160).put("smsparts", 3)
				.put("smsperday", SMS_PER_DAY).put("smsleft", SMS_PER_DAY - a.smsToday).put("wizard", a.wizardCompleted ? 1 : 0)
				.put("own", a.ownNumber).put("simcountry", sim == null ? -1 : sim.iso).put("reviewrating", a.reviewRating);
		s.send(numbersLine(answer, a));
	}

	private static void create(Session s, Line line) {
		String user = line.get("user");
		int result;
		if (!user.matches("[A-Za-z0-9._-]{3,32}") || line.get("password").length() < 4 || !line.get("email").contains("@")) {
			result = 2;
		} else if (ACCOUNTS.containsKey(user)) {
			result = 1;
		} else {
			String country = line.get("country").replaceAll("[^0-9]", "");
			Account a = new Account(user, line.get("password"), line.get("email"), country.length() > 0 ? country : "31",
					line.getInt("wxx", -1));
			if (line.get("phone").length() > 0) {
				a.numbers.add(new Number(2, line.get("phone"), false));
			}
			ACCOUNTS.put(user, a);
			result = 0;
		}
		Line answer = new Line("CREATE").put("ok", result == 0 ? 1 : 0).put("result", result);
		if (result == 1) {
			answer.put("header", "Registration failed").put("text", "The user name " + user + " is taken.");
		} else if (result == 2) {
			answer.put("header", "Registration failed")
					.put("text", "Give a user name of 3 to 32 letters or digits, a password of at least 4 characters and an e-mail address.");
		}
		s.send(answer);
	}

	private static Line numbersLine(Line line, Account a) {
		StringBuilder numbers = new StringBuilder();
		for (Number n : a.numbers) {
			numbers.append(numbers.length() > 0 ? ";" : "").append(n.type).append(':').append(n.nr).append(':').append(n.verified ? 1 : 0);
		}
		return line.put("numbers", numbers).put("voipin", a.voipIn).put("callerid", a.callerId);
	}

	private static boolean isVerified(Account a, String nr) {
		for (Number n : a.numbers) {
			if (n.verified && n.nr.equals(nr)) {
				return true;
			}
		}
		return false;
	}

	private static void sendBalance(Account a) {
		toUser(a.user, new Line("BALANCE").put("currency", "EUR").put("balance", a.balanceMicro));
	}

	private static void toUser(String user, Line line) {
		for (Session s : SESSIONS) {
			if (s.account != null && s.account.user.equals(user)) {
				s.send(line);
			}
		}
	}

	// ---- numbers and rates ----

	/** International digits of a number: "+31 6..." / "0031 6..." -> "316..."; a national "06..." gets the account's country code. */
	static String normalize(String nr, Account a) {
		String digits = nr.replaceAll("[^0-9+]", "");
		if (digits.startsWith("+")) {
			return digits.substring(1).replace("+", "");
		}
		digits = digits.replace("+", "");
		if (digits.startsWith("00")) {
			return digits.substring(2);
		}
		if (digits.startsWith("0")) {
			return a.country + digits.substring(1);
		}
		return digits;
	}

	private static <T> T byPrefix(Map<String, T> table, String digits) {
		T best = null;
		int length = 0;
		for (Map.Entry<String, T> e : table.entrySet()) {
			if (digits.startsWith(e.getKey()) && e.getKey().length() > length) {
				best = e.getValue();
				length = e.getKey().length();
			}
		}
		return best;
	}

	/** A rate for a dialable number (at least 6 digits), else null. */
	private static long[] rate(String nr, Account a) {
		String digits = normalize(nr, a);
		return digits.length() < 6 ? null : byPrefix(RATES, digits);
	}

	private static String money(long micro) {
		return String.format(Locale.US, "EUR %.2f", micro / 1e6);
	}

	// ---- VoIP calls ----

	private static void call(Session s, Account a, Line line) {
		int ref = line.getInt("ref", -1);
		String nr = line.get("nr");
		long[] rate = rate(nr, a);
		CallRecord call = new CallRecord("voip", s, a, ref, nr, rate, null, null);
		a.calls.add(call);
		if (rate == null) {
			endCall(call, 8, "Invalid number", "There is no rate for " + nr + ".");
			return;
		}
		if (a.balanceMicro < rate[0] + rate[1]) {
			endCall(call, 7, "Balance too low", "Your balance of " + money(a.balanceMicro) + " is too low for this call.");
			return;
		}
		s.send(new Line("RINGING").put("ref", ref));
		// The called party answers after a ring; the call is charged per started interval.
		call.timer = TIMERS.schedule(() -> {
			synchronized (LOCK) {
				if (call.ended) {
					return;
				}
				call.connected = true;
				call.connectedAt = System.currentTimeMillis();
				s.send(new Line("CONNECTED").put("ref", ref));
				s.send(new Line("CHARGE").put("ref", ref).put("setup", rate[0]).put("tariff", rate[1]).put("interval", rate[2]));
				a.balanceMicro -= rate[0];
				call.chargeMicro += rate[0];
				chargeInterval(call, a);
			}
		}, 1500, TimeUnit.MILLISECONDS);
	}

	private static void chargeInterval(CallRecord call, Account a) {
		if (call.ended) {
			return;
		}
		if (a.balanceMicro < call.rate[1]) {
			endCall(call, 7, "Balance too low", "The call ended: your balance of " + money(a.balanceMicro) + " is used up.");
			return;
		}
		a.balanceMicro -= call.rate[1];
		call.chargeMicro += call.rate[1];
		call.timer = TIMERS.schedule(() -> {
			synchronized (LOCK) {
				chargeInterval(call, a);
			}
		}, call.rate[2], TimeUnit.SECONDS);
	}

	private static void endCall(CallRecord call, int cause, String header, String text) {
		call.ended = true;
		call.endCause = cause;
		if (call.timer != null) {
			call.timer.cancel(false);
		}
		call.durationMs = call.connected ? System.currentTimeMillis() - call.connectedAt : 0;
		Line end = new Line("END").put("ref", call.ref).put("cause", cause).put("info", "");
		if (header != null) {
			end.put("header", header).put("text", text);
		}
		call.session.send(end);
		call.session.send(new Line("TOTAL").put("ref", call.ref).put("valid", 1).put("charge", call.chargeMicro).put("ms", call.durationMs));
		if (call.chargeMicro > 0) {
			sendBalance(call.account);
		}
	}

	// ---- call back ----

	private static void callBack(Session s, Account a, Line line) {
		int ref = line.getInt("ref", -1);
		String aNr = line.get("a");
		String bNr = line.get("b");
		CallRecord call = new CallRecord("callback", s, a, ref, aNr, rate(aNr, a), bNr, rate(bNr, a));
		a.calls.add(call);
		if (call.rate == null || call.bRate == null) {
			endCallBack(call, 8, call.rate == null ? 1 : 2, "Invalid number",
					"There is no rate for " + (call.rate == null ? aNr : bNr) + ".");
			return;
		}
		if (a.balanceMicro < call.rate[0] + call.rate[1] + call.bRate[0] + call.bRate[1]) {
			endCallBack(call, 7, 3, "Balance too low", "Your balance of " + money(a.balanceMicro) + " is too low for this call back.");
			return;
		}
		// A is called, rings and answers; then B.
		final int[][] steps = {{1, 0}, {2, 0}, {3, 1}, {3, 2}, {3, 3}};
		for (int i = 0; i < steps.length; i++) {
			final int[] step = steps[i];
			TIMERS.schedule(() -> {
				synchronized (LOCK) {
					if (call.ended) {
						return;
					}
					if (step[1] == 3 && !call.connected) {
						call.connected = true;
						call.connectedAt = System.currentTimeMillis();
						a.balanceMicro -= call.rate[0] + call.bRate[0];
						call.chargeMicro += call.rate[0] + call.bRate[0];
						chargeCallBack(call, a);
					}
					callBackUpdate(call, step[0], step[1]);
				}
			}, 1000L * i, TimeUnit.MILLISECONDS);
		}
	}

	private static void callBackUpdate(CallRecord call, int aState, int bState) {
		int secs = call.connected ? (int) ((System.currentTimeMillis() - call.connectedAt) / 1000) : 0;
		Line update = new Line("CBUPDATE").put("ref", call.ref).put("astate", aState).put("asecs", secs).put("bstate", bState)
				.put("bsecs", secs);
		if (aState == 3) {
			update.put("asetup", call.rate[0]).put("atariff", call.rate[1]).put("ainterval", call.rate[2]);
		}
		if (bState == 3) {
			update.put("bsetup", call.bRate[0]).put("btariff", call.bRate[1]).put("binterval", call.bRate[2]);
		}
		call.session.send(update);
	}

	private static void chargeCallBack(CallRecord call, Account a) {
		if (call.ended) {
			return;
		}
		long tariff = call.rate[1] + call.bRate[1];
		if (a.balanceMicro < tariff) {
			endCallBack(call, 7, 3, "Balance too low", "The call ended: your balance of " + money(a.balanceMicro) + " is used up.");
			return;
		}
		a.balanceMicro -= tariff;
		call.chargeMicro += tariff;
		callBackUpdate(call, 3, 3);
		call.timer = TIMERS.schedule(() -> {
			synchronized (LOCK) {
				chargeCallBack(call, a);
			}
		}, call.rate[2], TimeUnit.SECONDS);
	}

	private static void endCallBack(CallRecord call, int cause, int location, String header, String text) {
		call.ended = true;
		call.endCause = cause;
		if (call.timer != null) {
			call.timer.cancel(false);
		}
		call.durationMs = call.connected ? System.currentTimeMillis() - call.connectedAt : 0;
		if (call.connected) {
			callBackUpdate(call, 4, 4);
		}
		Line end = new Line("CBEND").put("ref", call.ref).put("cause", cause).put("location", location);
		if (header != null) {
			end.put("header", header).put("text", text);
		}
		call.session.send(end);
		if (call.chargeMicro > 0) {
			sendBalance(call.account);
		}
	}

	// ---- SMS ----

	private static void sms(Session s, Account a, Line line) {
		String nr = line.get("nr");
		String digits = normalize(nr, a);
		Long price = digits.length() < 6 ? null : byPrefix(SMS_PRICES, digits);
		int parts = Math.max(1, (line.get("text").length() + 159) / 160);
		Line result = new Line("SMSRESULT").put("ref", line.getInt("ref", -1));
		if (price == null) {
			result.put("result", "InvalidNumber").put("header", "SMS not sent").put("text", "SMS to " + nr + " is not possible.");
		} else if (a.smsToday >= SMS_PER_DAY) {
			result.put("result", "DailyLimitReached").put("header", "SMS not sent")
					.put("text", "You have sent the " + SMS_PER_DAY + " SMS allowed today.");
		} else if (a.balanceMicro < price * parts) {
			result.put("result", "BalanceTooLow").put("header", "SMS not sent")
					.put("text", "Your balance of " + money(a.balanceMicro) + " is too low for this SMS.");
		} else {
			a.balanceMicro -= price * parts;
			a.smsToday++;
			a.sms.add(new String[] {nr, line.get("text"), line.get("callerid")});
			result.put("result", "Success").put("options", "charge=" + price * parts);
		}
		s.send(result.put("left", SMS_PER_DAY - a.smsToday));
		if ("Success".equals(result.get("result"))) {
			sendBalance(a);
		}
	}

	// ---- verification ----

	private static void verify(Session s, Account a, Line line) {
		String nr = line.get("nr");
		String how = line.get("how");
		List<Integer> codes = a.codes.computeIfAbsent(nr, k -> new ArrayList<Integer>());
		long now = System.currentTimeMillis();
		Long last = a.codeSentAt.get(nr);
		int wait = last == null ? 0 : (int) Math.max(0, RESEND_SECONDS - (now - last) / 1000);
		Line answer = new Line("VERIFY").put("delta", RESEND_SECONDS);
		if (how.equals("tpHaveCode") || wait > 0) {
			// no new code: the user has one, or asked again too soon
			answer.put("count", codes.size()).put("delay", wait);
		} else {
			int code = 1000 + RANDOM.nextInt(9000);
			codes.add(code);
			a.codeSentAt.put(nr, now);
			answer.put("count", codes.size()).put("delay", 0);
			if (how.equals("tpAutoVerify")) {
				answer.put("code", code); // arrives on the device itself, as the number of a flash call would
			}
		}
		s.send(answer);
	}

	private static void validate(Session s, Account a, Line line) {
		String nr = line.get("nr");
		List<Integer> codes = a.codes.get(nr);
		boolean ok = codes != null && !codes.isEmpty() && codes.get(codes.size() - 1) == line.getInt("code", -1);
		Line answer = new Line("VALIDATE").put("ok", ok ? 1 : 0);
		Long last = a.codeSentAt.get(nr);
		answer.put("left", last == null ? 0 : Math.max(0, RESEND_SECONDS - (System.currentTimeMillis() - last) / 1000))
				.put("count", codes == null ? 0 : codes.size());
		if (ok) {
			codes.clear();
			boolean known = false;
			for (Number n : a.numbers) {
				if (n.nr.equals(nr)) {
					n.verified = true;
					known = true;
				}
			}
			if (!known) {
				a.numbers.add(new Number(2, nr, true));
			}
			s.send(numbersLine(new Line("NUMBERS"), a));
		} else {
			answer.put("header", "Verification failed").put("text", "The code for " + nr + " is not correct.");
		}
		s.send(answer);
	}

	// ---- Local Access ----

	private static void localAccess(Session s, Account a, Line line) {
		Line request = new Line("LOCAL").put("ref", line.getInt("ref", -1)).put("nr", line.get("nr")).put("mcc", line.get("mcc"));
		a.localAccessRequests.add(request);
		Country sim = null;
		Country destination = null;
		String digits = normalize(line.get("nr"), a);
		for (Country c : COUNTRIES) {
			for (int mcc : c.mcc) {
				if (mcc == line.getInt("mcc", -1)) {
					sim = c;
				}
			}
			if (digits.startsWith(c.dial) && (destination == null || c.dial.length() > destination.dial.length())) {
				destination = c;
			}
		}
		long[] rate = rate(line.get("nr"), a);
		Line answer = new Line("LOCALERR").put("ref", line.getInt("ref", -1)).put("callcountry", destination == null ? -1 : destination.iso);
		if (sim == null || sim.accessNumber == null) {
			answer.put("result", "NoGeoNumberForThisArea").put("text", "There is no Local Access number in your country.");
		} else if (rate == null) {
			answer.put("result", "DestinationNotSupported").put("text", "Local Access does not reach " + line.get("nr") + ".");
		} else if (a.balanceMicro < rate[0] + rate[1]) {
			answer.put("result", "LowBalance").put("text", "Your balance of " + money(a.balanceMicro) + " is too low.");
		} else {
			answer = new Line("LOCALOK").put("ref", line.getInt("ref", -1)).put("nr", sim.accessNumber)
					.put("callcountry", destination == null ? -1 : destination.iso);
			request.put("access", sim.accessNumber);
		}
		s.send(answer);
	}

	// ---- payments ----

	private static void paymentMethods(Session s, Account a) {
		StringBuilder methods = new StringBuilder();
		StringBuilder amounts = new StringBuilder();
		for (long cents : PAYMENT_AMOUNTS) {
			amounts.append(amounts.length() > 0 ? "," : "").append(cents);
		}
		for (int[] method : PAYMENT_METHODS) {
			methods.append(methods.length() > 0 ? ";" : "").append(method[0]).append(':').append(amounts).append(':')
					.append(method[0] == 6 ? "example:merchant" + a.product : ":");
		}
		s.send(new Line("PAYMETHODS").put("iso", 978).put("currency", "EUR").put("description", "Euro").put("methods", methods));
	}

	private static Integer fee(int method) {
		for (int[] m : PAYMENT_METHODS) {
			if (m[0] == method) {
				return m[1];
			}
		}
		return null;
	}

	private static boolean validAmount(long cents) {
		for (long amount : PAYMENT_AMOUNTS) {
			if (amount == cents) {
				return true;
			}
		}
		return false;
	}

	private static void paymentCosts(Session s, Line line) {
		Integer fee = fee(line.getInt("method", -1));
		long cents = line.getLong("cents", -1);
		if (fee == null || !validAmount(cents)) {
			s.send(new Line("PAYCOSTSFAIL").put("error", fee == null ? 3 : 4));
			return;
		}
		long exclusiveMilli = cents * 1000 + fee;
		long vatMilli = exclusiveMilli * VAT_MILLI_PERCENT / 100000;
		s.send(new Line("PAYCOSTS").put("freedays", cents >= 2000 ? 30 : 0).put("credit", cents).put("transcost", fee)
				.put("exclusive", Math.round(exclusiveMilli / 1000.0)).put("vatcost", vatMilli).put("vatpercentage", VAT_MILLI_PERCENT)
				.put("total", Math.round((exclusiveMilli + vatMilli) / 1000.0)));
	}

	private static void pay(Session s, Account a, Line line) {
		int method = line.getInt("method", -1);
		long cents = line.getLong("cents", -1);
		if (fee(method) == null) {
			s.send(new Line("PAYFAIL").put("error", 3));
			return;
		}
		if (!validAmount(cents)) {
			s.send(new Line("PAYFAIL").put("error", 4));
			return;
		}
		if (line.verb.equals("PAYGP") && line.get("token").length() == 0) {
			s.send(new Line("PAYFAIL").put("error", 5));
			return;
		}
		Payment payment = new Payment(nextId++, a, method, cents);
		PAYMENTS.put(payment.id, payment);
		if (line.verb.equals("PAYGP")) {
			s.send(new Line("PAYRESULT").put("status", 0).put("id", payment.id).put("error", 0));
			return;
		}
		try {
			String params = "paymentid=" + payment.id + "&amount=" + cents + "&currency=EUR" + "&returnurl="
					+ URLEncoder.encode(line.get("success"), "UTF-8") + "&cancelurl=" + URLEncoder.encode(line.get("cancelled"), "UTF-8");
			String host = System.getProperty("jumblo.provider", "localhost:45060");
			s.send(new Line("PAYREDIRECT").put("url", "http://" + host + "/pay/" + payment.id).put("params", params));
		} catch (IOException e) {
			s.send(new Line("PAYFAIL").put("error", 9999));
		}
	}

	private static void daemon(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}
}
