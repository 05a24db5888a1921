// Stand-in for the native VoIP engine's configuration-storage callback interface (brand, platform, device info).
package solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage;

public interface IConfigurationStorage {
	public enum ApplicationType {
		MobileVoip, SipGo, YourDialer, SoftDialer, MobiCalls, Callmi
	}

	public enum Platform {
		platformAndroid
	}

	/** Name of the device's proximity sensor; the engine sends it with the device information at log-on. */
	String IConfigurationStorageGetDeviceInfoProximitySensorName();
}
