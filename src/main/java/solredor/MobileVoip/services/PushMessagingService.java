package solredor.MobileVoip.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import logging.Logger;
import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * The app's push-receiving service. A new token is kept until the engine asks for it
 * (IUserAccountGetPushToken). A message's data are the extras of the broadcast it calls for: its
 * "Type" Proxies or StartTest the silent ones, else Push_Notification, whose message is first
 * stored in the push inbox (known there by its MessageStatusId and MessageStatusCreated).
 */
public class PushMessagingService extends FirebaseMessagingService {

    /** The message's values and the names the inbox reads them under. */
    private static final String[][] INBOX_KEYS = { { "Title", "title" }, { "Subject", "subject" }, { "Content", "content" },
            { "Button", "buttontext" }, { "ViewType", "viewtype" }, { "Url", "url" } };

    @Override
    public void onNewToken(String token) {
        Logger.info("PUSHSERVICE", "onNewToken()");
        MobileApplication.instance.userControl.setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Logger.info("PUSHSERVICE", "onMessageReceived() -> " + data);
        String action = "MobibleVoipApplication_Broadcast_Push_Notification";
        if ("Proxies".equals(data.get("Type"))) {
            action += "_Proxies";
        } else if ("StartTest".equals(data.get("Type"))) {
            action += "_StartTest";
        } else {
            store(data, message.getSentTime());
        }
        Intent intent = new Intent(action);
        for (Map.Entry<String, String> value : data.entrySet()) {
            intent.putExtra(value.getKey(), value.getValue());
        }
        sendBroadcast(intent);
    }

    private void store(Map<String, String> data, long sentTime) {
        CLock.getInstance().myLock();
        String userName = UserAccount.getInstance().GetCurrentUserName();
        CLock.getInstance().myUnlock();
        try {
            JSONObject content = new JSONObject();
            for (String[] key : INBOX_KEYS) {
                if (data.containsKey(key[0])) {
                    content.put(key[1], data.get(key[0]));
                }
            }
            MobileApplication.instance.phoneDataControl.insertPushMessage2(new NotiboxMessage(Long.parseLong(data.get("MessageStatusCreated")),
                    Integer.parseInt(data.get("MessageStatusId")), userName, sentTime, IUserAccount.OutboxStatus.New.getId(), content.toString()));
        } catch (NumberFormatException | JSONException e) {
            Logger.warn("PUSHSERVICE", "Message not stored: " + e);
        }
    }
}
