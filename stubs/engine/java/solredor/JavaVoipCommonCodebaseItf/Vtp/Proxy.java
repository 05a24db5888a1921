// Stand-in for the native VoIP engine's VTP proxy entry (received by silent push).
package solredor.JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/** One alternative signalling address; the engine tries the proxies when the provider host cannot be reached. */
public class Proxy implements Parcelable {
	private final String m_sIPAddress;
	private final String m_sServiceName;
	private final int m_iPort;

	public Proxy(String sIPAddress, String sServiceName, int iPort) {
		m_sIPAddress = sIPAddress;
		m_sServiceName = sServiceName;
		m_iPort = iPort;
	}

	public String getIPAddress() {
		return m_sIPAddress;
	}

	public String getServiceName() {
		return m_sServiceName;
	}

	public int getPort() {
		return m_iPort;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_sIPAddress);
		dest.writeString(m_sServiceName);
		dest.writeInt(m_iPort);
	}

	public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>() {
		@Override
		public Proxy createFromParcel(Parcel in) {
			return new Proxy(in.readString(), in.readString(), in.readInt());
		}

		@Override
		public Proxy[] newArray(int size) {
			return new Proxy[size];
		}
	};
}
