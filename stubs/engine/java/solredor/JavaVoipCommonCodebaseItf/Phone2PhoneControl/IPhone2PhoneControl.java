// Stand-in for the native VoIP engine's phone-to-phone (call back: A side, then B side) callback interface.
package solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl;

public interface IPhone2PhoneControl {
	public enum EndCause {
		Unknown(0), Normal(1), Busy(2), NoAnswer(3), SystemFailure(4), ExternalProtocolCause(5), BalanceTooLow(7),
		InvalidNumber(8), ServiceNotAllowdForThisLabel(10), NotFound(14);

		private final int id;

		private EndCause(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static EndCause parse(int id) {
			for (EndCause c : values()) {
				if (c.id == id) {
					return c;
				}
			}
			return Unknown;
		}
	}

	public enum EndLocation {
		Unknown(0), ASide(1), BSide(2), Network(3);

		private final int id;

		private EndLocation(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static EndLocation parse(int id) {
			for (EndLocation l : values()) {
				if (l.id == id) {
					return l;
				}
			}
			return Unknown;
		}
	}

	/** State of one side of a phone-to-phone call. */
	public enum SideState {
		Idle(0), Calling(1), Ringing(2), Connected(3), Ended(4);

		private final int id;

		private SideState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static SideState parse(int id) {
			for (SideState s : values()) {
				if (s.id == id) {
					return s;
				}
			}
			return Idle;
		}
	}

	/** Rate of one side: micro-units of the account currency. */
	public class ChargeInfo {
		public long SetupCharge;
		public long Tariff;
		public int Interval;
	}

	public class SideInfo {
		public String Nr = "";
		public SideState State = SideState.Idle;
		public int ConnectedSecs;
		/** null until the side is rated. */
		public ChargeInfo Charge;
	}

	public class CallInformation {
		public SideInfo ASideInfo = new SideInfo();
		public SideInfo BSideInfo = new SideInfo();
	}

	void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);

	void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation eCallInformation);
}
