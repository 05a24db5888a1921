/*
 * Shows the cached push messages in an expandable list whose rows open one at a time. Expanding a
 * New or Unread message marks it Opened, and a long press offers to delete it. The displayed list
 * is always a fresh copy from phoneDataControl; showMessages swaps that copy in and toggles the
 * empty notice. onResume redraws from the cache, then asks the store to reload. The
 * PUSH_MESSAGES_LOADED broadcast redraws again, so removals and incoming pushes reach the screen
 * through that reload cycle. markOpened, removeMessage and onResume hold CLock and ThreadGuard
 * around their control calls and release both in finally, in reverse order.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.NotiboxAdapter;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The push message inbox: one row per message, expanded to its text and action button. Opening a
 * new or unread message marks it opened; a long press offers to remove it. The list is fetched
 * from the message store on every resume and shown again whenever the store reports it loaded.
 */
public class NotiBoxFragment extends BaseFragment {

    private ExpandableListView listView;
    private TextView emptyView;
    /**
     * Created in onCreateView and null before it, which is why showMessages checks it before
     * touching the list.
     */
    private NotiboxAdapter adapter;

    public NotiBoxFragment() {
        mTitle = "Notifications";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_notibox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows clicks on the root view
            }
        });

        listView = view.findViewById(R.id.notibox_list);
        emptyView = view.findViewById(R.id.empty_notification_list);

        // The first rows are a copy of the cache taken now; later cache changes show only when
        // showMessages replaces the list.
        adapter = new NotiboxAdapter(getApp(), R.layout.listview_row_notibox_item, new ArrayList(getApp().phoneDataControl.getAllCachedPushMessages()));
        adapter.setInflater(inflater);
        listView.setAdapter(adapter);

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // one message is open at a time
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i != groupPosition && listView.isGroupExpanded(i)) {
                        listView.collapseGroup(i);
                    }
                }
                // Runs after the other groups are collapsed; the cast means the adapter must hand
                // out NotiboxMessage objects as its groups.
                markOpened((NotiboxMessage) adapter.getGroup(groupPosition));
            }
        });

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) contextMenuInfo;
                // The message comes from the pressed row view's tag, not from a position; a row
                // whose tag is not a NotiboxMessage gets no menu at all.
                final Object tag = info.targetView.getTag();
                if (!(tag instanceof NotiboxMessage)) {
                    return;
                }
                // Group 0, item id 1, order 1; the final tag is captured so the click removes
                // exactly the row that was long-pressed.
                contextMenu.add(0, 1, 1, R.string.context_menu_remove_message)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                removeMessage((NotiboxMessage) tag);
                                return true;
                            }
                        });
                // Index 0 is the item just added, the only one this listener puts in the menu.
                MenuItem item = contextMenu.getItem(0);
                // Rebuilding the title as a SpannableString with a red ForegroundColorSpan over
                // its whole length paints the remove option red.
                SpannableString s = new SpannableString(item.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                item.setTitle(s);
            }
        });

        FloatingActionButton closeButton = view.findViewById(R.id.close_subview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        showMessages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws what is cached right now, then asks for a reload whose result arrives through
        // PUSH_MESSAGES_LOADED.
        showMessages();
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            getApp().phoneDataControl.requestPushMessages();
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);

        subscription.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                showMessages();
                // The unread count is requested after every load, keeping it in step with the list
                // just shown.
                getApp().phoneDataControl.requestUnreadPushCount(true);
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // A removal does not touch the adapter directly; it asks for a reload, and the
                // redraw follows from the load broadcast.
                getApp().phoneDataControl.requestPushMessages();
            }
        });

        // A push that arrives while the inbox is shown goes into the list instead of a dialog.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Hides the empty notice at once, before the reload arrives, when the extra Hide
                // is true; a missing extra counts as false.
                if (intent.getBooleanExtra("Hide", false) && emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                getApp().phoneDataControl.requestPushMessages();
            }
        });
    }

    /**
     * The adapter shows a copy of the store's current list: the cache changes between fetches
     * (a stored push is added to it), and the list may change only with notifyDataSetChanged.
     */
    private void showMessages() {
        if (adapter == null) {
            return;
        }
        adapter.messages = new ArrayList(getApp().phoneDataControl.getAllCachedPushMessages());
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            // Example: zero groups shows the empty notice, and one or more hides it.
            emptyView.setVisibility(adapter.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void markOpened(NotiboxMessage message) {
        IUserAccount.OutboxStatus status = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);
        // Messages in any other status, including Opened, are left alone, so expanding the same
        // row again sends no second update.
        if (status != IUserAccount.OutboxStatus.New && status != IUserAccount.OutboxStatus.Unread) {
            return;
        }
        Logger.debug("NOTIBOX", "[NotiBoxFragment] markOpened() -> messageStatusId: " + message.m_MessageSatusID);
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // The store is updated first; the in-memory copy's status is then set to Opened, so
            // this row already reads as opened before any reload.
            getApp().userControl.updateMessageStatus(message, IUserAccount.OutboxStatus.Opened);
            message.m_OutboxStatus = IUserAccount.OutboxStatus.Opened.getId();
            getApp().phoneDataControl.requestUnreadPushCount(true);
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    private void removeMessage(NotiboxMessage message) {
        Logger.debug("NOTIBOX", "[NotiBoxFragment] removeMessage() -> messageStatusId: " + message.m_MessageSatusID);
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // Only asks the store to delete; nothing here changes the adapter, so the row stays
            // until a reload replaces the list.
            getApp().phoneDataControl.deletePushMessage(message);
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }
}
