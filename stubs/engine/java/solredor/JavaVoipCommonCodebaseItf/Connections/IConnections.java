// Stand-in for the native VoIP engine's callback interface to the app's network plumbing (engine -> app requests).
package solredor.JavaVoipCommonCodebaseItf.Connections;

import java.util.List;

/**
 * What the engine asks of the app's network layer. Every connection, DNS query, web request and mail carries the
 * engine's own reference; results come back through {@link Connections}.
 */
public interface IConnections {
	boolean IConnectionsCancelConnection(int iSystemReference, String sReason);

	void IConnectionsCancelDnsQuery(int iSystemReference);

	void IConnectionsCancelMail(int iSystemReference);

	void IConnectionsCancelWebRequest(int iSystemReference);

	boolean IConnectionsDnsQuery(int iIndex, String sTargetName);

	String IConnectionsDnsSystemGetDnsServerIpAddresses();

	int IConnectionsGetCurrentInternetConnectionType();

	String IConnectionsGetCurrentNativeCellularNetworkType();

	String IConnectionsGetCurrentNetworkCountryIso();

	String IConnectionsGetCurrentNetworkCountryOperator();

	String IConnectionsGetCurrentSimCountryIso();

	String IConnectionsGetCurrentSimCountryOperator();

	String IConnectionsGetCurrentWifiBssid();

	String IConnectionsGetCurrentWifiSsid();

	int IConnectionsGetSignalStrength();

	boolean IConnectionsIsAppInBackground();

	boolean IConnectionsIsDataConnectionAvailable();

	boolean IConnectionsIsRoaming();

	int IConnectionsSendData(int iSystemReference, byte[] byData, int iDataLength);

	boolean IConnectionsStartMail(int iSystemReference, String toAdress, String subject, String text);

	boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName);

	boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

	boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr, boolean isMediaConnection);

	boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);

	boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean iDomainFrontedPath, List sDomainFrontWebUrls, String sHttpUrl, byte[] byData);

	boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] byData);
}
