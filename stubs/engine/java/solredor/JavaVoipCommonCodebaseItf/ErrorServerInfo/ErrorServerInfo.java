// Stand-in for the native VoIP engine's server error texts (header and text the provider sent with its last error).
package solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo;

import solredor.JavaVoipCommonCodebaseItf.Engine.Line;

public class ErrorServerInfo {
	private static final ErrorServerInfo m_cInstance = new ErrorServerInfo();

	private volatile String m_sHeader = "";
	private volatile String m_sText = "";

	private ErrorServerInfo() {
	}

	public static ErrorServerInfo getInstance() {
		return m_cInstance;
	}

	/** The provider's header for the last error, else the given default. */
	public String GetHeader(String sDefaultHeader) {
		return m_sHeader.length() > 0 ? m_sHeader : sDefaultHeader;
	}

	/** The provider's text for the last error, else the given default. */
	public String GetMediumText(String sDefaultText) {
		return m_sText.length() > 0 ? m_sText : sDefaultText;
	}

	/** Takes the texts of a provider answer ({@code header=}, {@code text=}); an answer without them clears them. */
	public void Take(Line line) {
		m_sHeader = line.get("header");
		m_sText = line.get("text");
	}

	/** A new request starts: earlier error texts no longer apply. */
	public void Clear() {
		m_sHeader = "";
		m_sText = "";
	}
}
