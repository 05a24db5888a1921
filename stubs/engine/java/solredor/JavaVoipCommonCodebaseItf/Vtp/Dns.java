// Stand-in for the native VoIP engine's VTP well-known host entry (received by silent push).
package solredor.JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/** A host name with its address; the engine uses it instead of a DNS query for that name. */
public class Dns implements Parcelable {
	private final String m_sHostName;
	private final String m_sIPAddress;

	public Dns(String sHostName, String sIPAddress) {
		m_sHostName = sHostName;
		m_sIPAddress = sIPAddress;
	}

	public String getHostName() {
		return m_sHostName;
	}

	public String getIPAddress() {
		return m_sIPAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_sHostName);
		dest.writeString(m_sIPAddress);
	}

	public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>() {
		@Override
		public Dns createFromParcel(Parcel in) {
			return new Dns(in.readString(), in.readString());
		}

		@Override
		public Dns[] newArray(int size) {
			return new Dns[size];
		}
	};
}
