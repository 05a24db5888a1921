// Stand-in for the native VoIP engine's VTP client setting (received by silent push).
package solredor.JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/** One client setting by name, e.g. "ReconnectSeconds". */
public class Setting implements Parcelable {
	private final String m_sName;
	private final String m_sValue;

	public Setting(String sName, String sValue) {
		m_sName = sName;
		m_sValue = sValue;
	}

	public String getName() {
		return m_sName;
	}

	public String getValue() {
		return m_sValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_sName);
		dest.writeString(m_sValue);
	}

	public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
		@Override
		public Setting createFromParcel(Parcel in) {
			return new Setting(in.readString(), in.readString());
		}

		@Override
		public Setting[] newArray(int size) {
			return new Setting[size];
		}
	};
}
