// Stand-in for the native VoIP engine's push-inbox ("Notibox") message record.
package solredor.JavaVoipCommonCodebaseItf.Notibox;

public class NotiboxMessage {
	public long m_MessageStatusCreatedTimestamp;
	public int m_MessageSatusID;
	public String m_sUserName;
	public long m_MessageTimestamp;
	/** An IUserAccount.OutboxStatus id. */
	public int m_OutboxStatus;
	/** The message as JSON. */
	public String m_MessageContent;
	/** Selection mark of the inbox list (not stored). */
	public boolean m_bSelected;

	public NotiboxMessage(long lMessageStatusCreatedTimestamp, int iMessageStatusId, String sUserName, long lMessageTimestamp,
			int iOutboxStatus, String sMessageContent) {
		m_MessageStatusCreatedTimestamp = lMessageStatusCreatedTimestamp;
		m_MessageSatusID = iMessageStatusId;
		m_sUserName = sUserName;
		m_MessageTimestamp = lMessageTimestamp;
		m_OutboxStatus = iOutboxStatus;
		m_MessageContent = sMessageContent;
	}

	@Override
	public String toString() {
		return "NotiboxMessage{id=" + m_MessageSatusID + ", created=" + m_MessageStatusCreatedTimestamp + ", outboxStatus="
				+ m_OutboxStatus + ", content=" + m_MessageContent + "}";
	}
}
