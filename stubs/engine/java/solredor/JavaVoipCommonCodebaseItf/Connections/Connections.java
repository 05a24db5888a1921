// Stand-in for the native VoIP engine's connection manager face: takes the results of the app's network layer.
package solredor.JavaVoipCommonCodebaseItf.Connections;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;

/**
 * The app reports here what became of the connections, DNS queries, web requests and mails the engine asked for
 * through {@link IConnections}. Every call returns at once; the engine handles the result on its own thread.
 */
public class Connections {
	private static final Connections m_cInstance = new Connections();

	private Connections() {
		// The provider may ask for a mail (e.g. to support): it is sent through the app, the outcome goes back.
		final Engine engine = Engine.getInstance();
		engine.On("MAIL", line -> {
			final int reference = engine.NewReference();
			engine.OnReference(reference, result -> {
				engine.OnReference(reference, null);
				engine.Send(new Line("MAILRESULT").put("ok", result.get("ok")).put("error", result.get("error")));
			});
			IConnections connections = engine.GetConnections();
			if (connections == null || !connections.IConnectionsStartMail(reference, line.get("to"), line.get("subject"), line.get("text"))) {
				engine.OnReference(reference, null);
				engine.Send(new Line("MAILRESULT").put("ok", 0).put("error", "not started"));
			}
		});
	}

	public static Connections getInstance() {
		return m_cInstance;
	}

	public void ReconnectRequest() {
		Engine.getInstance().ReconnectRequest();
	}

	public void SetFastReconnect() {
		Engine.getInstance().SetFastReconnect();
	}

	public void ConnectionResultTcpSslConnectionConnected(int iSystemReference, String sRemoteIpAddress, int iRemotePortNr) {
		Engine.getInstance().OnTcpConnected(iSystemReference);
	}

	public void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] byData, int iDataLength) {
		Engine.getInstance().OnTcpData(iSystemReference, Arrays.copyOf(byData, iDataLength));
	}

	public void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iErrorType, String sReason) {
		Engine.getInstance().OnTcpClosed(iSystemReference, sReason);
	}

	public void ConnectionResultTcpSslConnectionError(int iSystemReference, int iOsError, int iErrorType, String sError) {
		Engine.getInstance().OnTcpClosed(iSystemReference, sError);
	}

	public void ConnectionResultUdpConnectionData(int iSystemReference, byte[] byData, int iDataLength) {
		Engine.getInstance().OnReferenceResult(iSystemReference,
				Line.parse(new String(byData, 0, iDataLength, StandardCharsets.UTF_8)));
	}

	public void ConnectionResultWebResponseData(int iSystemReference, int iHttpCode, byte[] byData, int iDataLength, String sUrl) {
		Engine.getInstance().OnReferenceResult(iSystemReference, new Line("WEB").put("code", iHttpCode)
				.put("body", new String(byData, 0, Math.min(iDataLength, byData.length), StandardCharsets.UTF_8)).put("url", sUrl));
	}

	public void DnsQueryResultOk(int iSystemReference, String sHostName, String[] sIpAddresses, int iCount) {
		Engine.getInstance().OnDnsResult(iSystemReference, Arrays.copyOf(sIpAddresses, iCount), null);
	}

	public void DnsQueryResultError(int iSystemReference, String sHostName, String sError) {
		Engine.getInstance().OnDnsResult(iSystemReference, null, sError);
	}

	public void ConnectionMailResultOk(int iSystemReference) {
		Engine.getInstance().OnReferenceResult(iSystemReference, new Line("MAIL").put("ok", 1));
	}

	public void ConnectionMailResultError(int iSystemReference, String sError) {
		Engine.getInstance().OnReferenceResult(iSystemReference, new Line("MAIL").put("ok", 0).put("error", sError));
	}
}
