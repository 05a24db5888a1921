/*
 * Lists SMS conversations in a ListView and opens a compose-message detail fragment through the
 * host's OnDisplayDetailFragmentListener, which onAttach requires and onDetach clears. The
 * conversations field is replaced from phoneDataControl: getSmsConversations in loadConversations
 * and refreshList, getSmsHistory when an SMS_LOADED broadcast arrives. fillView puts a new
 * ConversationAdapter over a list and toggles the empty view, while item clicks and the context
 * menu read conversations by row position. In landscape, onCreateView opens an empty compose pane
 * if the parent shows none; in portrait, back presses pop the child back stack. showMainPane and
 * hideMainPane switch the list pane and the new-message button.
 */
package app.calls;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.call.ConversationData;
import app.call.MessageData;
import app.sms.ui.ComposeMessageFragment;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import logging.Logger;

/** A fragment representing a list of messages. */
public class MessagesFragment extends BaseFragment {
    private FloatingActionButton newMessageButton;
    private ListView listView;
    private View emptyView;
    /**
     * Raw list of ConversationData.Conversation; click and context-menu handlers index it by row
     * position, so it is expected to hold the same order as the list the adapter shows.
     */
    private ArrayList conversations;

    /**
     * Only replaces the field and leaves the ListView alone, so callers must call fillView to show
     * it. Without an application object the previous list is kept.
     */
    private void loadConversations(boolean refresh) {
        if (getApp() == null) {
            return;
        }

        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] refreshPage() -> call getSmsConversations()");
        conversations = getApp().phoneDataControl.getSmsConversations();
    }

    public static int getLayoutIds() {
        return R.layout.fragment_messages;
    }

    /**
     * Throws ClassCastException when the host context does not implement
     * OnDisplayDetailFragmentListener; the stored listener is used by every open-compose path and
     * cleared in onDetach.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName()
                    + ".OnItemSelectedListener");
        }

        m_onDisplayDetailFragmentListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
    }

    /**
     * Handled only in portrait and only when the child back stack has entries, which are popped
     * one at a time. In landscape, or when popping throws (the error is logged), false is returned
     * so the caller handles the back press.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();
                    handled = true;
                }
            } catch (Exception e) {
                Logger.error("MESSAGE", "onBackPressed() Failed -> error: " + e.getMessage());
            }
        }
        return handled;
    }


    /**
     * Inner adapter that reads its own items list instead of the base class storage, so getItem
     * and getCount reflect only the list passed in.
     */
    public class ConversationAdapter extends ArrayAdapter {
        private TextView contactView;
        private TextView previewView;
        private TextView dateView;
        private int layoutId;
        private List items;

        /**
         * The list goes to the base class as well as to items.
         */
        public ConversationAdapter(Context context, int layoutId, List items) {
            super(context, layoutId, items);

            this.layoutId = layoutId;
            this.items = items;
        }

        /**
         * Returns null when there is no list; a position outside the list makes List.get throw
         * IndexOutOfBoundsException.
         */
        public ConversationData.Conversation getItem(int i) {
            if (items == null)
                return null;
            return (ConversationData.Conversation) items.get(i);
        }

        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Reuses a recycled row when given one and inflates layoutId otherwise. The three TextView
         * fields are overwritten for each row, so they only hold the views of the last row bound.
         */
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutId, parent, false);
            }

            ConversationData.Conversation conversation = getItem(position);

            if (conversation != null) {
                contactView = view.findViewById(R.id.history_sms_row_textview_contact);
                previewView = view.findViewById(R.id.history_sms_row_textview_preview);
                dateView = view.findViewById(R.id.history_sms_row_textview_date);

                // The row shows the conversation name, plus the date and body of its last message;
                // the date uses the medium style in the US locale whatever the device locale is.
                MessageData.Message message = conversation.getLastMessage();
                contactView.setText(conversation.getName());
                dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(message.date));
                previewView.setText(message.body);
            }

            return view;
        }
    }


    /**
     * Builds a new adapter over the given list on each call instead of updating the old one.
     */
    private void fillView(ArrayList<ConversationData.Conversation> smsElementList) {
        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] fillView() -> Refresh List -> smsElementList: " + (smsElementList != null ? smsElementList.size() : 0));

        ConversationAdapter adapter = new ConversationAdapter(getActivity(), R.layout.listview_row_history_messages, smsElementList);
        listView.setAdapter(adapter);

        // Show the empty view only when there are no conversations
        if ((smsElementList != null ? smsElementList.size() : 0) > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null result still overwrites conversations but leaves the ListView and empty view as they
     * were.
     */
    public void refreshList() {
        if (getApp() == null) {
            return;
        }

        ArrayList<ConversationData.Conversation> smsElementList;

        // Getting message elements
        smsElementList = getApp().phoneDataControl.getSmsConversations();
        conversations = smsElementList;

        if (smsElementList != null) {
            // Filling list view here
            fillView(smsElementList);
        }
    }

    /**
     * Only the given fragment's arguments are used; a new ComposeMessageFragment is what gets
     * displayed.
     */
    public void openDetailFragment(Fragment fragment) {
        Bundle args = fragment.getArguments();
        m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, this, new ComposeMessageFragment(), null, Boolean.TRUE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating Messages Fragment");
        View view = inflater.inflate(getLayoutIds(), container, false);

        emptyView = view.findViewById(R.id.empty_conversation_list);


        listView = view.findViewById(R.id.ListViewHistory);

        // Ignores clicks whose position is past the current list, e.g. position 4 with 4
        // conversations.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView l, View v, int position, long id) {
                if (conversations == null || conversations.size() <= position) {
                    return;
                }

                ConversationData.Conversation conversation = (ConversationData.Conversation) conversations.get(position);

                Bundle args = new Bundle();
                // "new" is true with the number from the last message's banner and the
                // conversation name, so compose opens on that conversation's contact.
                args.putBoolean("new", true);
                args.putString("number", conversation.getLastMessage().banner.getNumber());
                args.putString("name", conversation.getName());

                m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageFragment(), null, Boolean.TRUE);
            }
        });

        // Adds a single remove item only when conversations is non-empty, reading the row from
        // AdapterContextMenuInfo.position. Choosing it deletes through the application's
        // phoneDataControl using the last message's banner, and does nothing if
        // MobileApplication.instance is null.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                if (conversations != null && conversations.size() > 0) {
                    MenuItem.OnMenuItemClickListener listener;
                    MenuItem deleteItem;
                    SpannableString deleteItemLabel;
                    final ConversationData.Conversation conversation = (ConversationData.Conversation) conversations.get(info.position);

                    listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            MobileApplication application = MobileApplication.instance;
                            if (application != null) {
                                application.phoneDataControl.deleteSms(conversation.getLastMessage().banner);
                            }

                            return true;
                        }
                    };

                    contextMenu.add(0, 1, 1, R.string.context_menu_remove_conversation)
                            .setOnMenuItemClickListener(listener);

                    // Index 0 is the item just added, as it is the only one this listener adds;
                    // its title is rebuilt as a span so the label shows red.
                    deleteItem = contextMenu.getItem(0);
                    deleteItemLabel = new SpannableString(deleteItem.getTitle().toString());
                    deleteItemLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, deleteItemLabel.length(), 0);
                    deleteItem.setTitle(deleteItemLabel);
                }
            }
        });


        newMessageButton = view.findViewById(R.id.new_message_button);

        newMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("new", true);
                // INVISIBLE keeps the button's layout space while compose is open; showMainPane
                // and refreshPage make it visible again.
                v.setVisibility(View.INVISIBLE);
                m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageFragment(), null, Boolean.TRUE);

                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
            }
        });


        // In landscape a compose pane is opened if the parent's detail pane is empty, and always
        // when there is no parent fragment.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                Fragment detailFragment = parentFragment.getChildFragmentManager().findFragmentById(R.id.detail_pane);

                if (detailFragment == null) {
                    Bundle args = new Bundle();
                    args.putBoolean("new", true);
                    m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageFragment(), null, Boolean.TRUE);
                }
            } else {
                Bundle args = new Bundle();
                args.putBoolean("new", true);
                m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageFragment(), null, Boolean.TRUE);
            }
        }

        // Fills the list at once so the view shows data before onResume runs.
        refreshList();
        return view;
    }


    /**
     * Sets the tab and body types and the title that onResume writes to the action bar.
     */
    public MessagesFragment() {
        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType = BodyFragmentType.Message;

        conversations = null;
        mTitle = "Message";
    }


    /**
     * The list pane is hidden only in portrait; the new-message button is hidden in every
     * orientation, and onCreateView must have run first or it is null.
     */
    public void hideMainPane() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View mainView = this.getView();
            if (mainView != null) {
                mainView = mainView.findViewById(R.id.main_pane);
                if (mainView != null) {
                    mainView.setVisibility(View.GONE);
                }
            }
        }

        newMessageButton.setVisibility(View.INVISIBLE);
    }

    public void onDetach() {
        super.onDetach();
        m_onDisplayDetailFragmentListener = null;
    }

    /**
     * Resets the action bar title, reloads from phoneDataControl and refills the list; with no
     * data the empty view is shown.
     */
    public void onResume() {
        super.onResume();
        getBaseActivity().getSupportActionBar().setTitle(this.mTitle);

        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] onResume() -> getSmsConversations()");
        loadConversations(false);
        if (conversations != null) {
            fillView(conversations);
        } else if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When a detail fragment is in detail_pane, its title goes to the action bar. Conversations
     * reload and the button reappears only if the page is visible and the child back stack is
     * empty.
     */
    public void refreshPage(boolean visible) {
        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] refreshPage() -> Check Messages Permission -> visible: " + visible);

        BaseFragment fragment = ((BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane));
        if (fragment != null) {
            CharSequence title = fragment.mTitle;
            getBaseActivity().getSupportActionBar().setTitle(title);
        }

        if (visible) {
            if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
                loadConversations(true);

                newMessageButton.setVisibility(View.VISIBLE);
                super.refreshPage(visible);
            }
        }
    }

    public void showMainPane() {
        newMessageButton.setVisibility(View.VISIBLE);

        if (getView() != null) {
            View view = getView().findViewById(R.id.main_pane);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On each SMS_LOADED broadcast the list is replaced with getSmsHistory and refilled; a null
     * result keeps the current rows on screen.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.SMS_LOADED", new BroadcastReceivers.ReceiverCallback() {
            public void receive(Intent intent) {
                MessagesFragment.this.getBaseActivity();
                MessagesFragment.this.conversations = MessagesFragment.this.getApp().phoneDataControl.getSmsHistory();
                if (MessagesFragment.this.conversations != null) {
                    MessagesFragment.this.fillView(MessagesFragment.this.conversations);
                }
            }
        });
    }
}
