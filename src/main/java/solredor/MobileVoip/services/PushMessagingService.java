/*
 * Turns each push message into exactly one broadcast. Every data pair is first copied as a string
 * extra, then one of three branches picks the action suffix and adds what that branch needs. The
 * proxy branch replaces three extras with parsed parcelable lists, and the test branch adds
 * nothing. Every other message is first written to the push inbox through phoneDataControl, and
 * then the plain action goes out. The token callback only hands the new token to userControl.
 */
package solredor.MobileVoip.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.Logger;
import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Dns;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Proxy;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Setting;

/**
 * The app's push-receiving service. A new token is kept until the engine asks for it
 * (IUserAccountGetPushToken). A message's data are the extras of the broadcast it calls for: its
 * "ViewType" 50 the silent Proxies one, its "Type" StartTest the silent StartTest one, else
 * Push_Notification, whose message is first stored in the push inbox (known there by its
 * MessageStatusId and MessageStatusCreated). A ViewType 50 message's "proxies", "dns" and
 * "settings" values are entries split by ";", each entry's fields by "," in this order:
 * address,service,port for a proxy, host,address for a host, name,value for a setting
 * (e.g. proxies "192.0.2.1,vtp,5060;192.0.2.2,vtp,5060").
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
        // Base action. The branches below append _Proxies or _StartTest, and other messages keep
        // it unchanged.
        String action = "MobibleVoipApplication_Broadcast_Push_Notification";
        Intent intent = new Intent();
        // Receivers in every branch see the raw values under the message's own keys.
        for (Map.Entry<String, String> value : data.entrySet()) {
            intent.putExtra(value.getKey(), value.getValue());
        }
        // ViewType is compared as text, so "050" does not take this branch. A message with both
        // ViewType 50 and Type StartTest takes only this branch.
        if ("50".equals(data.get("ViewType"))) {
            action += "_Proxies";
            ArrayList<Proxy> proxies = new ArrayList<>();
            for (String[] fields : entries(data.get("proxies"), 3)) {
                // The third field is the port, parsed as an int; for example, "a,vtp,5060" gives a
                // Proxy with address a, service vtp and port 5060.
                proxies.add(new Proxy(fields[0], fields[1], Integer.parseInt(fields[2])));
            }
            ArrayList<Dns> dns = new ArrayList<>();
            for (String[] fields : entries(data.get("dns"), 2)) {
                dns.add(new Dns(fields[0], fields[1]));
            }
            ArrayList<Setting> settings = new ArrayList<>();
            for (String[] fields : entries(data.get("settings"), 2)) {
                settings.add(new Setting(fields[0], fields[1]));
            }
            // the lists take the place of the texts they were read from
            intent.putParcelableArrayListExtra("proxies", proxies).putParcelableArrayListExtra("dns", dns)
                    .putParcelableArrayListExtra("settings", settings);
        } else if ("StartTest".equals(data.get("Type"))) {
            action += "_StartTest";
        } else {
            // Storing comes before the broadcast. A message that cannot be stored is only logged,
            // and its broadcast still goes out.
            store(data, message.getSentTime());
        }
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /** The ";"-separated entries of a value, each split into its "," fields (the last keeps any further ","). */
    private static List<String[]> entries(String value, int fields) {
        List<String[]> entries = new ArrayList<>();
        // A missing key gives an empty list, so the broadcast still carries an empty list under
        // that key.
        if (value != null) {
            for (String entry : value.split(";")) {
                // Blank entries, such as the one between ";;" or one of spaces only, are skipped.
                if (!entry.trim().isEmpty()) {
                    // The limit keeps at most that many parts: "a,b,c" with 2 gives "a" and "b,c".
                    // An entry with too few fields gives a shorter array.
                    entries.add(entry.trim().split(",", fields));
                }
            }
        }
        return entries;
    }

    private void store(Map<String, String> data, long sentTime) {
        // The user name is read under the shared CLock, and the lock is dropped before the JSON
        // and database work.
        CLock.getInstance().myLock();
        String userName = UserAccount.getInstance().GetCurrentUserName();
        CLock.getInstance().myUnlock();
        try {
            JSONObject content = new JSONObject();
            for (String[] key : INBOX_KEYS) {
                // Only keys present in the message are copied, renamed to the inbox's names; for
                // example, Button becomes buttontext.
                if (data.containsKey(key[0])) {
                    content.put(key[1], data.get(key[0]));
                }
            }
            // A missing or non-numeric MessageStatusCreated or MessageStatusId throws
            // NumberFormatException, which is caught below, and the message is then not stored.
            // Stored messages start with the New outbox status.
            MobileApplication.instance.phoneDataControl.insertPushMessage(new NotiboxMessage(Long.parseLong(data.get("MessageStatusCreated")),
                    Integer.parseInt(data.get("MessageStatusId")), userName, sentTime, IUserAccount.OutboxStatus.New.getId(), content.toString()));
        } catch (NumberFormatException | JSONException e) {
            Logger.warn("PUSHSERVICE", "Message not stored: " + e);
        }
    }
}
