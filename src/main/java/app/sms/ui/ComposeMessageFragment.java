/*
 * Lets the user pick SMS recipients as tokens with contact suggestions, type a message with a live
 * length counter, see the history with those recipients and send the message through
 * communicationControl. Token events, recipient focus changes and onResume call loadHistory, which
 * may fill the shared messages list. The SMSBNR_LOADED broadcast then rebuilds a date-sorted list
 * from the matching conversations and shows it through MessageHistoryAdapter. Typed text and
 * numbers are saved to the arguments bundle on pause and to the instance state, and onCreate reads
 * them back before any view exists. Keyboard visibility changes toggle the footer and, on small
 * screens, hide parts of the form.
 */
package app.sms.ui;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.call.AppCallListener;
import app.call.AppUserControl;
import app.call.ConversationData;
import app.call.MessageData;
import app.calls.ContainerFragment;
import contacts.Contact;
import logging.Logger;
import app.contacts.ErrorType;
import app.messaging.Recipient;
import app.util.ResourceUtils;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.FilteredArrayAdapter;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Also serves as the token listener of recipientView, so adding or removing a recipient token
 * reloads the history for the current recipients.
 */
public class ComposeMessageFragment extends BaseDetailFragment
        implements TokenCompleteTextView.TokenListener<AppCallListener.ContactInfo>
{
    private ListView smsListView;
    private ContactsTextView recipientView;
    private EditText messageEdit;

    /**
     * Length limit currently installed on messageEdit. It starts at 0, so the first updateCounter
     * call that sees a different limit installs a LengthFilter.
     */
    private int maxLength = 0;
    /**
     * History messages written by loadHistory and by the SMSBNR_LOADED receiver and read by
     * showMessages. When the receiver finds no conversations, the last value stored here is shown
     * again.
     */
    private ArrayList messages;

    /**
     * A single static result holder shared by all instances. updateCounter fills it and reads it
     * only while holding the CLock.
     */
    private static final AppCallListener.SmsInfo lengthCounter = new AppCallListener.SmsInfo();

    /**
     * True when the screen density is at or below DENSITY_TV. It decides the soft input mode each
     * time the message field gains or loses focus.
     */
    private boolean lowDensityScreen  = false;

    /**
     * Compose state taken from a bundle in onCreate and applied in onCreateView, because the views
     * do not exist yet when onCreate runs.
     */
    private String pendingNumbers = null;
    private String pendingMessage = null;
    private TextView counterView;

    /**
     * Set just before the first send attempt and kept for the life of the fragment, whatever the
     * send result.
     */
    private Date lastSendTime;

    /**
     * Makes sure an arguments bundle exists, because onCreate reads compose state from it and
     * onPause writes state into it.
     */
    public ComposeMessageFragment() {
        mTitle = "Compose Message";

        if (this.getArguments() == null)
        {
            this.setArguments(new Bundle());
        }
    }

    /**
     * Wraps the name and number in a ContactInfo with a null label and adds it to recipientView as
     * a token.
     */
    private void addRecipient(String contactName, String number) {
        AppCallListener.ContactInfo contactInfo = new AppCallListener.ContactInfo(contactName, number, null);
        recipientView.addObject(contactInfo);
    }

    /**
     * A null list installs a null adapter, which empties the list view. Otherwise a fresh adapter
     * is built over the given list on every call.
     */
    private void showMessages(ArrayList newMessages) {
        Logger.log("MESSAGE", "[" + getClass().getName() + "] > fillView() -> messages: "
                + (null != newMessages ? newMessages.size() : 0));

        MessageHistoryAdapter adapter = null;
        if(null != newMessages) {
            adapter = new MessageHistoryAdapter(getActivity(), R.layout.listview_row_composemessage_message, newMessages);
        }
        smsListView.setAdapter(adapter);
    }

    /**
     * Falls back to the number itself when no contact has it, so every token gets some display
     * name.
     */
    private String resolveContactName(String phoneNr) {
      Contact contact = getApp().phoneDataControl.findContactByPhone(phoneNr);
        return (null != contact ? contact.getName() : phoneNr);
    }

    // Return a copy of the collection to make sure the caller does not alter our collection unintended.
    private ArrayList<AppCallListener.ContactInfo> getRecipients()
    {
        ArrayList<AppCallListener.ContactInfo> returnValue = new ArrayList<AppCallListener.ContactInfo>();
        for (AppCallListener.ContactInfo recipient : recipientView.getObjects())
        {
            returnValue.add(recipient);
        }
        return returnValue;
    }

    /**
     * Counts tokens only. Text that is typed but not yet turned into a token does not count.
     */
    private boolean hasRecipients()
    {
        return recipientView.getObjects().size() > 0;
    }

    /**
     * Writes the typed message under "msg" and each token number followed by a comma under
     * "number", e.g. tokens 0612 and 0634 give "0612,0634,". Because "new" is always written as
     * false, onCreate later reads back the message text from this bundle but not these numbers.
     */
    private void saveComposeState(Bundle outState) {
        if(messageEdit != null && messageEdit.getText() != null)
            outState.putString("msg", messageEdit.getText().toString());

        if(recipientView != null && recipientView.getText() != null && hasRecipients())
        {
            StringBuilder recipientNumbers = new StringBuilder();
            ArrayList<AppCallListener.ContactInfo> recipients = getRecipients();
            for (AppCallListener.ContactInfo recipient : recipients)
            {
                recipientNumbers.append(recipient.number).append(',');
            }
            outState.putString("number",recipientNumbers.toString());
        }
        outState.putBoolean("new", false);
    }

    /**
     * Sends only when the user is logged on and has SendMessage access. Without the logon it shows
     * the login popup; without the access it sends nothing. Recipients come from the tokens. When
     * there are none, the tokens are read again after focus is cleared, and if there are still
     * none the raw recipient text is parsed. The keyboard is hidden after every attempt made while
     * logged on.
     */
    private void sendMessage()
    {
        Application application = getBaseActivity().getApplication();
        if(((MobileVoipApplication)application).userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
            if (getApp().userControl.hasAccess(AppUserControl.AccessView.SendMessage)) {
                String text = messageEdit.getText().toString();
                // Check if text message has a non zero length
                if (text.length() > 0) {
                    ErrorType result;
                    ArrayList<AppCallListener.ContactInfo> recipients = getRecipients();
                    if(recipients.size() > 0) {
                        // Only the first send attempt sets lastSendTime; later sends keep the
                        // earlier value.
                        if (lastSendTime == null)
                            lastSendTime = new Date();
                        result = getApp().communicationControl.sendSms(recipients, text, getBaseActivity());

                        // The input is cleared only on eNoError. On any other result the text
                        // stays in the field.
                        if(result == ErrorType.eNoError)
                            messageEdit.setText("");
                    }
                    else
                    {
                        // There are no tokens yet, so the text the user typed in the recipient
                        // field is used instead.
                        String recip = recipientView.getText().toString();
                        if(recip != null && !recip.isEmpty())
                        {
                            // Focus is cleared before the tokens are read again. If tokens exist
                            // now they are used; otherwise the text is split by hand below.
                            recipientView.clearFocus();
                            recipients = getRecipients();
                            if(recipients.size() > 0) {
                                if (lastSendTime == null)
                                    lastSendTime = new Date();

                                result = getApp().communicationControl.sendSms(recipients, text, getBaseActivity());

                                if(result == ErrorType.eNoError)
                                    messageEdit.setText("");
                            } else {
                                if (recip != null && !recip.isEmpty()) {
                                    // Commas are dropped and the rest is split on semicolons, e.g.
                                    // "0612;0634," gives 0612 and 0634. Each trimmed part becomes
                                    // both the name and the number, with an empty label.
                                    recip = recip.replaceAll(",", "");

                                    String[] split = recip.trim().split(";");
                                    for (String number : split)
                                    {
                                        recipients.add(new AppCallListener.ContactInfo(number.trim(), number.trim(), ""));
                                    }


                                    if (lastSendTime == null)
                                        lastSendTime = new Date();

                                    result = getApp().communicationControl.sendSms(recipients, text, getBaseActivity());

                                    if(result == ErrorType.eNoError)
                                        messageEdit.setText("");
                                }
                            }
                        }
                        else
                        {
                            // With no tokens and an empty recipient field, nothing is sent and
                            // only a toast is shown.
                            getApp().userControl.showToast(this.getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
                else
                {
                    // An empty message shows a toast and never reaches sendSms.
                    getApp().userControl.showToast(this.getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
        }
        else {
            this.showLoginPopup();
        }
    }

    // Create a new phone list and give this to the autocomplete view.
    private void updateContactList() {
        Contact[] contacts = getApp().phoneDataControl.getForcedContacts();
        // getForcedContacts may return null. In that case the current suggestion adapter stays in
        // place.
        if (null != contacts) {
            // The initial capacity assumes about two numbers per contact; the list grows if there
            // are more.
            ArrayList<AppCallListener.ContactInfo> arrayList = new ArrayList<AppCallListener.ContactInfo>(contacts.length * 2);
            for (Contact contact : contacts) {
                // Each phone entry becomes its own suggestion, carrying the contact name and the
                // label of that entry.
                for (Contact.ContactMatch match : contact.getPhoneEntries()) {
                    arrayList.add(
                            new AppCallListener.ContactInfo(contact.getName(), match.number, match.label));
                }
            }
            // Create and install a new Adapter for token filtering.
            RecipientAdapter adapter = new RecipientAdapter(getApp(), R.layout.listview_row_dialer_predictivecontact_item, arrayList);
                recipientView.setAdapter(adapter);
        }
    }

    /**
     * Refills lengthCounter from the current text and shows the remaining characters over the part
     * count, e.g. charLimit 160 and charCount 20 in one part give "140/1". The static
     * lengthCounter is filled and read only between myLock and myUnlock.
     */
    private void updateCounter() {
        CLock.getInstance().myLock();

        String text = messageEdit.getText().toString();
        getApp().communicationControl.fillSmsInfo(text, text.length(), lengthCounter);

        // Locale.US keeps the digits ASCII whatever the device locale is.
        counterView.setText(String.format(Locale.US, "%d/%d", (lengthCounter.charLimit - lengthCounter.charCount), lengthCounter.partCount));

        // The LengthFilter is replaced only when the limit reported by fillSmsInfo changes, not on
        // every keystroke.
        if (maxLength != lengthCounter.maxLength) {
            maxLength = lengthCounter.maxLength;
            messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Fills messages only when there is exactly one recipient, either one token or the raw typed
     * text. Anything else leaves messages unchanged. The list is shown later by the SMSBNR_LOADED
     * receiver, not here. This runs on the UI thread, from focus and token events and after
     * onResume.
     */
    private void loadHistory()
    {
        // Token path: each token number becomes a Recipient, and history is fetched only when
        // there is exactly one.
        if(hasRecipients())
        {
            ArrayList<Recipient> recipientList = new ArrayList<>();
            ArrayList<AppCallListener.ContactInfo> recipients = getRecipients();
            for (AppCallListener.ContactInfo recipient : recipients)
            {
                recipientList.add(new Recipient(recipient.number));
            }

            if (1 == recipientList.size() && null != getApp() && null != getApp().phoneDataControl) {
                Logger.log("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");

                // With a single recipient the size check makes the since argument null, so
                // lastSendTime is not passed.
                messages = getApp().phoneDataControl.getSmsHistorySince(recipientList.size() <= 1 ? null : lastSendTime,recipientList);
            }
            // Returning here skips the closing log line.
            return;
        }
        else
        {

            ArrayList<Recipient> recipientList = new ArrayList<>();

            // The raw text as a whole becomes one Recipient, so text that holds several numbers
            // still counts as a single recipient here.
            String inputText = recipientView.getText().toString();
            if (inputText != null && !inputText.isEmpty())
            {
                recipientList.add(new Recipient(inputText));
            }

            int recipientCount = recipientList.size();
            if (1 == recipientCount) {
                Logger.log("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");

                messages = getApp().phoneDataControl.getSmsHistorySince(recipientList.size() <= 1 ? null : lastSendTime,recipientList);
            }
        }

        Logger.log("MESSAGE", "[" + getClass().getName() + "] > updateView() -> recipients: " + recipientView.getText());
    }

    /**
     * Return the layout id for this fragment.
     *
     * @return The layout id for this fragment.
     */
    @LayoutRes
    public static int getLayoutIds() {
        return R.layout.detail_fragment_compose_message;
    }

    /**
     * The host must implement both listener interfaces. Any other context throws
     * ClassCastException, so a wrong host fails when the fragment attaches rather than at the
     * first callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the detail change listener is implemented.
        if (context instanceof OnDetailChangeListener) {
            m_onDetailChangeListener = (OnDetailChangeListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }
        if (context instanceof OnFooterVisibilityListener) {
            m_onFooterVisibilityListener = (OnFooterVisibilityListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName() + ".OnFooterVisibilityListener");
        }

    }

    /**
     * Falls back to the arguments bundle when there is no saved state; onPause writes into that
     * same bundle. Numbers become pending only when "new" is true, which saveComposeState never
     * writes, so a bundle saved by this fragment gives back just the message text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("new"))
            {
                pendingNumbers = savedInstanceState.getString("number");
            }

            pendingMessage = savedInstanceState.getString("msg");
        }
    }


    /**
     * The long-pressed row carries its Message as its tag, set in MessageHistoryAdapter.getView.
     * The items copy its body, delete it by banner and id, or put its body back into the message
     * field and send it to the current recipients.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MessageData.Message message = (MessageData.Message) v.getTag();
        menu.add(Menu.NONE, 1, 1, R.string.context_menu_copy_text).setOnMenuItemClickListener(new MenuItem
                .OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setClipboardString("SMS", message.body);
                return true;
            }
        });
        menu.add(Menu.NONE, 2 , 1, R.string.context_menu_remove_message).setOnMenuItemClickListener(new MenuItem
                .OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (null != MobileApplication.instance) {
                    // Deletion goes through the global application instance and is skipped when
                    // that instance is null. The shown list is not rebuilt here.
                    MobileApplication.instance.phoneDataControl.DeleteSmsById(message.banner, message.id);
                }
                return true;
            }
        });
        menu.add(Menu.NONE, 3 , 1, R.string.context_menu_resend_message).setOnMenuItemClickListener(new MenuItem
                .OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Set message text.
                messageEdit.setText(message.body);
                // Send message.
                sendMessage();
                return true;
            }
        });
        // super runs after the three items are added, so any items it adds come after them and are
        // recolored by the loop below as well.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every title is rewrapped in a colored span: the remove item (id 2) in red and all others
        // in black.
        for (int i = 0; i<menu.size();i++)
        {
            MenuItem item = menu.getItem(i);
            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            if(item.getItemId() == 2)
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
            else
                s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);

            item.setTitle(s);
        }


    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null. This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * <p>
     * A default View can be returned by calling Fragment(int) in your constructor. Otherwise, this method returns null.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("VIEW", "Creating ComposeMessage Fragment");

        // Clears the shared contact filter text and its inverse flag before the view is built.
        getApp().phoneDataControl.setInverseFilter(false);
        getApp().phoneDataControl.setFilter("");

        View root = inflater.inflate(
                getLayoutIds(), container, false);

        // DENSITY_TV is 213 dpi, so mdpi (160) and tvdpi screens count as low density, while hdpi
        // (240) does not.
        lowDensityScreen = this.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_TV;

        smsListView = root.findViewById(R.id.layout_history_sms_listview_sms);
        recipientView = root.findViewById(R.id.layout_history_sms_edittext_recipient);
        messageEdit = root.findViewById(R.id.layout_history_sms_edittext_text);
        counterView = root.findViewById(R.id.layout_history_sms_textview_counter);

        recipientView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        recipientView.allowCollapse(false);
        recipientView.allowDuplicates(false);

        recipientView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only the part after the last token is used as the filter. CommaTokenizer ends
                // each token with a comma and a space, hence +2: "Ann, 06" gives index 3, start 5
                // and filter "06". For text ending in a bare comma, such as "Ann,", the start 5
                // lies past the length 4, so the whole text is kept.
                String inputText = s.toString();
                int lastIndexStart = inputText.lastIndexOf(',');
                if (lastIndexStart == -1) {
                    lastIndexStart = 0;
                } else {
                    lastIndexStart += 2;
                }

                if (lastIndexStart <= inputText.length())
                {
                    inputText = inputText.substring(lastIndexStart, inputText.length());
                }

                // An empty fragment, as right after a completed token, leaves the filter mode and
                // the suggestion list unchanged.
                if(inputText != null && !inputText.isEmpty()) {
                    getApp().phoneDataControl.setFilterMode(inputText, true);
                    updateContactList();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Any focus change on the recipient field shows all three views again, undoing what
        // onKeyboardVisibilityChanged may have hidden, and then reloads history for the current
        // recipients.
        recipientView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                messageEdit.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                recipientView.setVisibility(View.VISIBLE);
                Logger.log("MESSAGE", "[" + getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);
                loadHistory();
            }
        });
        recipientView.setTokenListener(this);

        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                messageEdit.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                recipientView.setVisibility(View.VISIBLE);
                // The soft input mode depends only on lowDensityScreen: pan on low density screens
                // and unspecified otherwise, whether focus is gained or lost.
                if(hasFocus)
                {
                    if(lowDensityScreen) {
                        Logger.log("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    else {
                        Logger.log("SoftInputMode", "Setting unspecified (focus)");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                }
                else {
                    if(lowDensityScreen) {
                        Logger.log("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    else {
                        Logger.log("SoftInputMode", "Setting unspecified");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                }
            }
        });

        // Each text change refreshes the counter and, when the limit changes, the length filter.
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        FloatingActionButton sendButton = root.findViewById(R.id.layout_history_sms_button_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The analytics event is counted on every click, whether or not sendMessage
                // actually sent anything.
                sendMessage();
                mTracker.trackEvent( getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        });

        // Always-scroll transcript mode, together with stacking from the bottom, keeps the newest
        // messages visible at the bottom whenever the adapter changes.
        smsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        smsListView.setStackFromBottom(true);

        // Pending numbers replace any existing tokens, and each token gets its contact name or,
        // failing that, the number itself. String.split drops the trailing empty entry, so
        // "0612,0634," yields two tokens.
        if(null != pendingNumbers && !pendingNumbers.isEmpty()) {
            recipientView.clear();
            if (null != pendingNumbers && !pendingNumbers.isEmpty()) {
                String[] split = pendingNumbers.split(",");
                for (String number : split) {
                    addRecipient(resolveContactName(number), number);
                }
            }
        }

        // Only a non-empty pending message is applied, so an empty saved text leaves the field as
        // the layout created it.
        if(null != pendingMessage && !pendingMessage.isEmpty())
            messageEdit.setText(pendingMessage);

        return root;
    }

    /**
     * Tells the host that this detail is gone, pairing with the true sent in onResume. onDestroy
     * runs before onDetach, so the listener is still set at this point.
     */
    @Override
    public void onDestroy() {
        m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host references taken in onAttach.
        m_onDetailChangeListener = null;
        m_onFooterVisibilityListener = null;
    }

    /**
     * Acts only when the nearest ContainerFragment up the parent chain reports itself visible.
     * With no such ancestor, the result is false and nothing changes. A small screen is one whose
     * display height is at most small_screen_height divided by the display density. The return
     * value tells the caller whether this fragment handled the change.
     */
    @Override
    public boolean onKeyboardVisibilityChanged(boolean isVisible) {
        boolean inFocus = false;

        Fragment detailFragment = getParentFragment();
        while (detailFragment != null) {
            if (detailFragment instanceof ContainerFragment)
            {
                inFocus = ((ContainerFragment) detailFragment).isContainerVisible();
                break;
            }
            detailFragment = detailFragment.getParentFragment();
        }

        if (inFocus) {
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            int height = displaySize.y;

            // Keyboard hidden: the footer is shown again, and on small screens all three fields
            // are shown too.
            if (!isVisible) {
                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.VISIBLE);

                if(height <= (int)(getResources().getDimension(R.dimen.small_screen_height)/getResources().getDisplayMetrics().density))
                {
                    messageEdit.setVisibility(View.VISIBLE);
                    counterView.setVisibility(View.VISIBLE);
                    recipientView.setVisibility(View.VISIBLE);
                }
            } else {
                // Keyboard shown while picking recipients: the footer is hidden, and on small
                // screens the message field and counter are hidden as well, leaving the recipient
                // field.
                if (recipientView.hasFocus()) {
                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.GONE);

                    if(height <= (int)(getResources().getDimension(R.dimen.small_screen_height)/getResources().getDisplayMetrics().density))
                    {
                        messageEdit.setVisibility(View.GONE);
                        counterView.setVisibility(View.GONE);
                    }
                } else if (messageEdit.hasFocus()) {
                    if(height <= (int)(getResources().getDimension(R.dimen.small_screen_height)/getResources().getDisplayMetrics().density))
                    {
                        recipientView.setVisibility(View.GONE);
                    }
                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.GONE);
                }
            }
        }
        return inFocus;
    }

    /**
     * Shows the footer and all fields again, so nothing stays hidden by
     * onKeyboardVisibilityChanged while paused. It then writes the compose state into the
     * arguments bundle, which onCreate reads when no saved state exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.VISIBLE);
        messageEdit.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        recipientView.setVisibility(View.VISIBLE);

        Bundle outState = getArguments();
        if(null != outState) {
            saveComposeState(outState);
        }
    }

    @Override
    public void onResume() {
        Logger.log("MESSAGE", "[" + getClass().getName() + "] > onResume()");

        super.onResume();

        // Marks this detail as shown; onDestroy sends the matching false.
        m_onDetailChangeListener.onDetailChanged(true, this);

        // The history is loaded on the UI thread after onResume returns, as it reads the recipient
        // views and shares messages with the receiver. It is displayed when the SMSBNR_LOADED
        // broadcast arrives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            loadHistory();
            }
        });
    }

    /**
     * Saves the same keys as onPause. When this bundle exists, onCreate uses it instead of the
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveComposeState(outState);
    }

    /**
     * Subscribes three receivers and then hands the subscription on to the base class.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        // Rebuilds the visible history. It collects recipient numbers from the tokens, or from the
        // raw text split on semicolons, keeps the conversations that match any of them, and merges
        // their messages in date order. Repeated numbers are skipped only when adjacent:
        // 0612;0612;0634 gives two recipients, while 0612;0634;0612 gives three.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("MESSAGE", "[" + getClass().getName() +"] > receive(): event: BROADCASTID_SMSBNR_LOADED ");

                String lastNr = "";

                ArrayList<Recipient> recipientList = new ArrayList<>();

                if(hasRecipients()) {
                    ArrayList<AppCallListener.ContactInfo> recipients = getRecipients();
                    for (AppCallListener.ContactInfo recipient : recipients) {
                        if (!recipient.number.contentEquals(lastNr)) {
                            recipientList.add(new Recipient(recipient.number));
                            lastNr = recipient.number;
                        }
                    }
                } else {
                    // With no tokens and no text, the receiver returns early, so the list is
                    // neither rebuilt nor shown again.
                    if (null == recipientView.getText() || recipientView.getText().toString().isEmpty()) {
                        Logger.log("MESSAGE", "[" + getClass().getName() + "] > receive(): " + "No Recipient(s) found -> skip update");
                        return;
                    }

                    String text = recipientView.getText().toString();
                    // Same parsing as the raw-text path of sendMessage: commas are removed and the
                    // rest is split on semicolons.
                    text = text.replaceAll(",", "");

                    String[] split = text.trim().split(";");
                    for (String number : split) {
                        if (!number.trim().contentEquals(lastNr)) {
                            recipientList.add(new Recipient(number.trim()));
                            lastNr = number.trim();
                        }
                    }
                }

                Logger.log("MESSAGE", "[" + getClass().getName() + "] > receive() -> call getApp().mPhoneDataControl.getSmsHistory() for nr: " + lastNr + " " + "(" + recipientList.size() + ")");

                // When the history is null or empty, messages keeps its previous value, possibly
                // one set by loadHistory, and that value is what gets shown.
                ArrayList<ConversationData.Conversation> conversations = getApp().phoneDataControl.getSmsHistory();
                // The TreeMap keyed by date orders messages from all matching conversations oldest
                // first. Messages that share a date stay together in the order they were met.
                TreeMap<Date,ArrayList<MessageData.Message>> messagesTree = new TreeMap<>();
                if (conversations != null) {
                    if(conversations.size() > 0)
                    {
                        for (ConversationData.Conversation con : conversations)
                        {
                            // A conversation is taken once when it matches at least one recipient,
                            // so it is not duplicated when several numbers match it.
                            Boolean matchesARecipient = false;
                            for (Recipient recipient: recipientList)
                            {
                                if(con.matchesRecipient(recipient)) {
                                    matchesARecipient = true;
                                }
                            }

                            if(matchesARecipient) {
                                ArrayList<MessageData.Message> msgs = con.getMessages();
                                for (MessageData.Message msg : msgs)
                                {
                                    ArrayList<MessageData.Message> msgL = messagesTree.get(msg.date);
                                    if(null == msgL) {
                                        msgL = new ArrayList<>();
                                        messagesTree.put(msg.date, msgL);
                                    }
                                    msgL.add(msg);
                                }
                            }
                        }

                        // Flattening the date buckets gives the final chronological list, which
                        // replaces messages.
                        ArrayList<MessageData.Message> newMessages = new ArrayList<>();
                        Collection<ArrayList<MessageData.Message>> messageLists = messagesTree.values();
                        for (ArrayList<MessageData.Message> msgL : messageLists)
                        {
                            for (MessageData.Message msg : msgL)
                            {
                                newMessages.add(msg);
                            }
                        }

                        messages = newMessages;
                    }
                }

                showMessages(messages);
            }
        });

        // Reloads the suggestions whenever the contact filter changes elsewhere.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("MESSAGE", "[" + getClass().getName() +"] > receive(): event: BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");
                updateContactList();
            }
        });

        // Sends again; sendMessage repeats all its checks and reads the current text and
        // recipients.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                sendMessage();
            }
        });

        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Called when a token was added.
     *
     * @param token The new token that was added.
     */
    @Override
    public void onTokenAdded(AppCallListener.ContactInfo token) {
        loadHistory();
    }

    /**
     * Called when a token was removed.
     *
     * @param token The token that was removed.
     */
    @Override
    public void onTokenRemoved(AppCallListener.ContactInfo token) {
        loadHistory();
    }

    /**
     * Renders each message as a bubble. The sent style is the default, and the received style is
     * used for receiveSuccess; sent messages also get a status icon. getItem and getCount read the
     * list given to the constructor and treat a null list as empty.
     */
    private class MessageHistoryAdapter extends ArrayAdapter<MessageData.Message> {
        private Context context;
        private int layoutResourceId;
        private List<MessageData.Message> messages;
        /**
         * These point at the views of the row being bound and are reassigned on every getView
         * call.
         */
        private TextView body;
        private TextView date;
        private ImageView result;

        /**
         * One shared pulsing fade, used for every row in the sendRequestSuccess state.
         */
        private Animation pendingAnimation;

        public MessageHistoryAdapter(Context context, int layoutResourceId, List<MessageData.Message> messages)
        {
            super(context, layoutResourceId, messages);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.messages = messages;

            pendingAnimation = new AlphaAnimation(0.4f, 1.0f);      // Change alpha from partly to fully visible
            pendingAnimation.setDuration(500);                      // duration - half a second
            pendingAnimation.setInterpolator(new AccelerateInterpolator());
            pendingAnimation.setRepeatMode(Animation.REVERSE);      // Reverse animation at the end so the icon fades back
            pendingAnimation.setRepeatCount(Animation.INFINITE);
        }

        @Override
        public MessageData.Message getItem(int position) {
            if(messages == null)
               return null;
            return messages.get(position);
        }

        @Override
        public int getCount() {
            if(messages == null)
                return 0;
            return messages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            MessageData.Message message;

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();

                view = inflater.inflate(layoutResourceId, parent, false);
            }

            message = this.getItem(position);

            // A row whose message is null keeps whatever its recycled view showed and gets a null
            // tag.
            if(null != message) {
                body = view.findViewById(R.id.history_details_sms_row_textview_text);
                date = view.findViewById(R.id.history_details_sms_row_textview_date);
                result = view.findViewById(R.id.history_details_sms_row_imageview_status);

                // Every bound row is first reset to the sent style, because a recycled view may
                // still carry the received style of another message.
                body.setGravity(Gravity.START);
                date.setGravity(Gravity.START);
                date.setTextColor(ResourceUtils.getColor(context, R.color.ContentSubText));
                body.setBackgroundResource(R.drawable.sms_cloud_send);
                body.getBackground().setColorFilter(ResourceUtils.getColor(ComposeMessageFragment.this.getBaseActivity(), R.color.SMSSendBackground), PorterDuff.Mode.SRC_ATOP);
                body.setTextColor(ResourceUtils.getColor(context, R.color.SMSSendText));
                body.setLinkTextColor(ResourceUtils.getColor(context, R.color.ContentTextLink));

                Logger.log("SmsLogAdapter", "SmsLogAdapter.getView(), position: " + position + ", sms: " + message.body + ", result: " + message.result);
                // Failed and unknown results show the error icon. A successful request shows the
                // success icon pulsing, and a successful response shows it still. Received
                // messages switch to the right-aligned received style with no icon.
                switch (message.result) {
                    case sendRequestFailed:
                    case sendResponseFailed:
                        result.setVisibility(View.VISIBLE);
                        result.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        result.setAnimation(null);
                        break;
                    case sendRequestSuccess:
                        result.setVisibility(View.VISIBLE);
                        result.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        result.setAnimation(pendingAnimation);
                        break;
                    case sendResponseSuccess:
                        result.setVisibility(View.VISIBLE);
                        result.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        result.setAnimation(null);
                        break;
                    case receiveSuccess:
                        body.setGravity(Gravity.END);
                        date.setGravity(Gravity.END);
                        body.setBackgroundResource(R.drawable.sms_cloud_receive);
                        body.getBackground().setColorFilter(ResourceUtils.getColor(ComposeMessageFragment.this.getBaseActivity(), R.color.SMSReceivedBackground), PorterDuff.Mode.SRC_ATOP);
                        result.setVisibility(View.GONE);
                        result.setAnimation(null);
                        body.setTextColor(ResourceUtils.getColor(context, R.color.SMSReceivedText));
                        body.setLinkTextColor(ResourceUtils.getColor(context, R.color.ContentTextLink));
                        break;
                    case unknown:
                        result.setVisibility(View.VISIBLE);
                        result.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        result.setAnimation(null);
                        break;
                    default:
                        break;
                }
                body.setAutoLinkMask(Linkify.ALL);
                body.setText(message.body);
                // Medium date and medium time, formatted in the default locale of the device.
                date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(message.date));
            }

            // The tag carries the message to onCreateContextMenu. Registration is repeated on
            // every bind, including for recycled views.
            view.setTag(message);
            ComposeMessageFragment.this.registerForContextMenu(view);

            return view;
        }

    }

    /**
     * Suggestion adapter for the recipient field; filtering keeps the contacts accepted by
     * matchesFilter.
     */
    private class RecipientAdapter extends FilteredArrayAdapter<AppCallListener.ContactInfo> {
        public RecipientAdapter(Context context, int layoutResource, List<AppCallListener.ContactInfo> contacts) {
            super(context, layoutResource, contacts);
        }

        @Override
        protected boolean keepObject(AppCallListener.ContactInfo contactInfo, String mask) {
            return matchesFilter(contactInfo, mask);
        }

        /**
         * Checks if a contact matches the given filter.
         */
        protected boolean matchesFilter(AppCallListener.ContactInfo contact, @NonNull String filter) {
            // Checks for a case-insensitive name substring first. Failing that, the digits of the
            // filter must appear within the digits of the number, e.g. filter "(06) 12" gives
            // 0612, which matches 06-1234 (061234). A filter with no digits that is not part of
            // the name never matches.
            String fl = filter.toLowerCase();
            String dnl = contact.displayName.toLowerCase();

            if (dnl.contains(fl))
                return true;

            String nl = contact.number.toLowerCase();
            String fn = fl.replaceAll("[^0-9]", ""); // Remove non-numerics from the filter.
            if (fn.length() > 0 && nl.replaceAll("[^0-9]", "").contains(fn))
                return true;

            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Check if an existing view is being reused, otherwise inflate the view.
            if (view == null) {
                // Rows are always inflated from the message-contact row layout, whatever resource
                // was passed to the constructor.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listview_row_dialer_predictivemessagecontact_item, parent, false);
            }

            AppCallListener.ContactInfo recipient = getItem(position);

            TextView nameTextView = view.findViewById(R.id.TextViewContactName);
            TextView numberTextView = view.findViewById(R.id.TextViewPhoneNumber);


            // Labeled entries show "label: number", e.g. "Mobile: 0612"; unlabeled entries show
            // just the number.
            if(recipient.label != null) {
                nameTextView.setText(recipient.displayName);
                numberTextView.setText(String.format(Locale.US, "%s: %s", recipient.label, recipient.number));
            } else {
                nameTextView.setText(recipient.displayName);
                numberTextView.setText(recipient.number);
            }

            return view;
        }
    }
}
