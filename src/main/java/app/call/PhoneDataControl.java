/*
 * Gathers the phone-side data that the app's screens show: phone and VoIP contacts, the grouped
 * call log with avatars, SMS conversations, push messages and payment results. Contact loads run
 * on a debouncing timer and fill a shared cache; call log resolves and avatar lookups run through
 * PhoneCallLog and ContactLookup, whose answers come back through listener callbacks on this
 * object. Results reach the screens as broadcast intents, and the getters hand back whatever the
 * last callback stored. A caller builds the object, calls attachDependencies, and only then start;
 * stop unregisters observers and halts the timer. Separate monitors guard the contact cache, the
 * call log state and the push message list.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.Overview.StateRegister;
import solredor.JavaVoipCommonCodebaseItf.Payment.IPayment;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentAllowedMethod;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentCurrency;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentRedirectParameter;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import avatar.AvatarCache;

import logging.Logger;
import logging.ThreadGuard;

import contacts.Contact;
import contact.ContactStateListener;

import app.contacts.PhoneCallLog;
import phone.CallLogListener;
import app.contacts.ContactEnrichment;
import phone.ContactLookup;
import phone.SmsBanner;

import shared.MobileVoip.MobileApplication;

/**
 * Acts as listener for the SMS, push, contact source, call log, avatar and payment callbacks, so
 * most of its public methods are either requests that start asynchronous work or callbacks that
 * store a result and broadcast it.
 */
public class PhoneDataControl implements CallHistoryModel, ContactSource.ContactChangeListener, CallLogListener, ContactSource.AvatarListener , ContactStateListener, IPayment
{

    /**
     * Used for toasts, for the application type check in findContactByPhone and for the account id
     * of local access call log entries.
     */
    private MobileApplication app = null;

    /**
     * Decides which broadcast loadContacts sends after a load; Unknown sends none.
     */
    public enum ScreenType
    {
        Unknown,
        Dialer,
        Contacts,
        Messages
    }

    private ScreenType screenType = ScreenType.Unknown;

    /**
     * Raw entries of the last call log resolve, kept so getHistoryCalls can filter single calls;
     * guarded by callLogLock.
     */
    private ArrayList callLogEntries = new ArrayList();
    /**
     * Messages whose update arrived before their insert returned a database id; smsInserted
     * replays them. Guarded by the smsStorage monitor.
     */
    private ArrayList pendingSmsInserts = new ArrayList();
    /**
     * Consecutive call log entries with the same number merged into one CallEntry each; the avatar
     * chain walks this list by resolveIndex.
     */
    private ArrayList callGroups = new ArrayList();
    /**
     * Replaced as a whole by each conversation or history result, so readers see the latest list
     * object.
     */
    private ArrayList smsList = new ArrayList();
    private ArrayList smsBanners = new ArrayList();
    /**
     * Guarded by pushLock; pushMessagesFetched swaps in the caller's list and pushMessageInserted
     * appends to it.
     */
    private ArrayList pushMessages = new ArrayList();

    private ArrayList<PaymentAllowedMethod> paymentMethods = new ArrayList<>();
    private PaymentCurrency currency;
    /**
     * Filled by IPaymentStartPaymentRedirect and turned into a form-encoded body by
     * getPaymentRedirectPostData.
     */
    private ArrayList paymentParameters = new ArrayList();
    private String  paymentRedirectUrl = "";
    private ConversationData smsThreads;
    /**
     * One pending task per group id; a new post in the same group restarts its delay.
     */
    private ThrottleScheduler throttle = new ThrottleScheduler();

    private String pendingNumber = null;
    /**
     * Last number passed to loadAvatar; AVATAR_LOADED is broadcast only when an answer for this
     * number arrives.
     */
    private String avatarNumber = "";
    /**
     * Position in callGroups of the group whose avatar is being looked up.
     */
    private int resolveIndex;
    /**
     * Number of the group at resolveIndex; an avatar answer for it advances the chain.
     */
    private String resolvingNumber = null;
    /**
     * When true, matchesFilter compares the filter with the phone number instead of the name.
     */
    private boolean inverseFilter = false;
    private boolean loading = false;
    private boolean refreshing = false;
    private CountryCodes countryCodes;
    /**
     * Null means either no load has finished yet or the last load found nothing; getContacts tells
     * these apart through loadedView.
     */
    private Contact[] cachedContacts = null;
    /**
     * Filter and view (loadedView) that cachedContacts was built for; set together under
     * contactsLock at the end of loadContacts.
     */
    private String loadedFilter = "";
    private ContactFilterType contactView = ContactFilterType.All;
    /**
     * Idle until a resolve is asked for, Resolving while PhoneCallLog works, Resolved once
     * onCallLogResolved has stored the result.
     */
    private CallLogState callLogState = CallLogState.Idle;
    private ContactFilterType loadedView;
    /**
     * Null until first computed; an empty string when the SIM country is unknown.
     */
    private String countryCode = null;
    private String filter = "";
    /**
     * When true the V2 loaders run, which match in Java over all rows instead of filtering in the
     * query.
     */
    private Boolean phoneOnly = false;
    private CallLogObserver callLogObserver;
    private ContactsObserver contactsObserver;
    private Context context;
    private ContactSource contactSource;
    /**
     * Guards callLogState, callLogEntries, callGroups, the resolve cursor and the avatar map.
     */
    private final Object callLogLock = new Object();
    private final Object sharedLock = new Object();
    /**
     * Maps a phone number to the first AvatarResult ContactLookup returned for it; separate from
     * the AvatarCache singleton.
     */
    private HashMap avatarCache = new HashMap();
    private PushStorage pushStorage;
    private final MessageData smsStorage;
    private Object smsLock = new Object();
    private ContactEnrichment contactEnricher;

    /**
     * Storage objects receive this object as their listener, so their results come back through
     * the callbacks below.
     */
    public PhoneDataControl( Context context, MobileApplication app)
    {
        this.context = context;
        this.app = app;
        smsStorage = new MessageData(context, this);
        smsThreads = new ConversationData(this);
        pushStorage = new PushStorage(context, this);
        // The loaders read column names and the content URI from AvatarCache, so it is set up
        // before any load can run.
        AvatarCache.getInstance().init(context);
        // Passing false leaves Idle untouched; only a Resolving state would be reset.
        resetCallLogState(false);
    }
    private final Object contactsLock = new Object();
    private final Object pushLock = new Object();

    /**
     * Number and name of a running local access call, read from activity preferences.
     */
    private class LocalAccessInfo
    {
        public LocalAccessInfo( String sNumber, String sName)
        {
            this.number = sNumber;
            this.name = sName;
        }

        public String getName()
        {
            return name;
        }

        public String getNumber()
        {
            return number;
        }

        String number;
        String name;
    }

    /**
     * Starts the avatar chain at the first group. Each onAvatarLoaded for resolvingNumber moves it on
     * through resolveNext.
     */
    private void resetCallLogCursor()
    {
        resolveIndex = 0;
        // An empty callGroups leaves the chain unstarted, and resolvingNumber keeps its previous
        // value.
        if( callGroups.size() > resolveIndex )
        {
            CallHistoryModel.CallEntry entry = (CallHistoryModel.CallEntry)callGroups.get(resolveIndex);
            resolvingNumber = entry.number;
            // A number too short to look up (e.g. a private call) gets no answer, so the chain
            // moves on to the next group at once, as resolveNext does.
            if( resolvingNumber != null && resolvingNumber.length() >= 3 ) loadAvatar(resolvingNumber); else resolveNext();
        }
    }

    /**
     * The network operator string starts with the three-digit mobile country code; for "12345"
     * this returns "123", and null for an empty or shorter string.
     */
    private String getNetworkOperatorPrefix()
    {
        TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorId = tel.getNetworkOperator();

        if( operatorId == null || operatorId.compareTo("") == 0 )
            return null;

        if (operatorId.length() < 3)
            return null;

        return operatorId.substring(0,3);
    }

    private String getSimOperatorPrefix()
    {
        TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorId = tel.getSimOperator();
        // Records the raw SIM operator string, empty or not, before it is checked.
        StateRegister.instance.Set("Phone", "Operator", operatorId);
        if( operatorId == null || operatorId.compareTo("") == 0 )
            return null;

        if (operatorId.length() < 3)
            return null;

        return operatorId.substring(0,3);
    }

    /**
     * Everything after the three-digit country code, the mobile network code: "12345" gives "45";
     * a string of exactly three characters gives null.
     */
    private String getSimOperatorSuffix()
    {
        TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorCode = tel.getSimOperator();

        if( operatorCode == null || operatorCode.compareTo("") == 0 )
            return null;

        return operatorCode.length() > 3 ? operatorCode.substring(3, operatorCode.length()) : null;
    }

    /**
     * Returns -1 when there is no SIM operator or its prefix is not a number; the prefix is read
     * twice, once to test and once to parse.
     */
    @Override
    public int getSimMobileCountryCode()
    {
        int nCode = -1;
        try
        {
            if (getSimOperatorPrefix() != null)
                nCode = Integer.parseInt(getSimOperatorPrefix());
        }
        catch (Throwable t)
        {
            // TODO: add logging of exception
        }

        return nCode;
    }

    /**
     * Returns -1 when the SIM operator has no network code part or it does not parse.
     */
    @Override
    public int getSimMobileNetworkCode()
    {
        int nOperatorCode = -1;
        try
        {
            final String operatorCode = getSimOperatorSuffix();
            if (operatorCode != null)
                nOperatorCode = Integer.parseInt(operatorCode);
        }
        catch (Throwable t)
        {
            Logger.error("mobilevoip", "getMobileOperatorCode", t);
        }

        return nOperatorCode;
    }

    private final Runnable loadContactsTask = new Runnable()
    {
        @Override
        public void run()
        {
            loadContacts();
        }
    };

    /**
     * Returns -1 when the device is on no mobile network or the operator prefix does not parse.
     */
    public int getNetworkMobileCountryCode()
    {
        int nCode = -1;
        try
        {
            if (getNetworkOperatorPrefix() != null)
                nCode = Integer.parseInt(getNetworkOperatorPrefix());
        }
        catch (Throwable t)
        {
            Logger.error("mobilevoip", "getMobileCountryCodeOperator", t);
        }

        return nCode;
    }

    /**
     * Checks run in this order: no network first, then a country mismatch, then a missing SIM
     * network code. Without a SIM the SIM country is -1, so with a network present the result is
     * roaming; with SIM country 111 and network country 111 but no SIM network code the result is
     * no_valid_Operator.
     */
    @Override
    public NetworkStatus getNetworkStatus()
    {
        if (getNetworkMobileCountryCode() == -1)
            return  NetworkStatus.no_mobile_network;
        if (getSimMobileCountryCode() != getNetworkMobileCountryCode() )
            return  NetworkStatus.roaming;
        if (getSimMobileNetworkCode() == -1)
            return  NetworkStatus.no_valid_Operator;

        return NetworkStatus.not_roaming;
    }

    /**
     * Schedules a reload when nothing is cached or the cache was built for another view or filter;
     * the load itself runs later on the throttle timer.
     */
    private void cacheContacts(ContactFilterType filterView)
    {
        synchronized(contactsLock)
        {
            if( cachedContacts == null || filterView != loadedView || loadedFilter != filter )
            {
                CLock.getInstance().myLock();
                try
                {
                    ThreadGuard.trace(this, "AppPhoneDataControl - cacheContacts()");
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactLoad();
            }
        }
    }

    /**
     * Runs on the throttle timer thread. View and filter are copied first so that loadedView and
     * loadedFilter record what this load really used; a change made during the load then shows as
     * stale and triggers another load.
     */
    private void loadContacts()
    {
        ContactFilterType loadView = contactView;
        String loadFilter = filter;

        Logger.debug("APPPHONEDATACTRL", "[" + getClass().getName() + " - " + screenType.toString() + "] loadContacts() -> loadView: " + loadView.toString() + " filter: " + loadFilter);

        ArrayList contactsBuilder = new ArrayList();

        // Phone loads add their contacts before VoIP loads, so phone contacts come first in the
        // cache.
        switch(loadView)
        {
            case All:
                if(loadFilter != null && loadFilter.isEmpty())
                {
                    loadPhoneContacts(contactsBuilder, loadFilter, true);
                    loadVoipContactsFiltered(contactsBuilder, loadFilter, true);
                }
                loadPhoneContacts(contactsBuilder, loadFilter, false);
                loadVoipContactsFiltered(contactsBuilder, loadFilter, false);
                break;

            case Phone:
                loadPhoneContacts(contactsBuilder, loadFilter, false);
                break;

            case Voip:
                loadVoipContactsFiltered(contactsBuilder, loadFilter, false);
                break;

            case Favorites:
                loadPhoneContacts(contactsBuilder, loadFilter, true);
                loadVoipContactsFiltered(contactsBuilder, loadFilter, true);
                break;
        }

        // The cache and its view and filter are published together so readers holding contactsLock
        // never see a cache paired with the wrong filter.
        synchronized (contactsLock)
        {
            if( contactsBuilder.size() > 0 )
                cachedContacts = (Contact[])contactsBuilder.toArray(new Contact[contactsBuilder.size()]);
            else
                cachedContacts = null;

            loadedView = loadView;
            loadedFilter = loadFilter;
        }

        // Broadcast the loaded data to all screen that need it...
        switch(this.screenType)
        {
            case Contacts:
                if(loadFilter != null && !loadFilter.isEmpty())
                {
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", loadView);
                }
                else
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", loadView);
                break;

            case Messages:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", loadView);
                break;

            case Dialer:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", loadView);
                break;
        }
    }

    /**
     * The view the data was loaded for travels as the SelectedFilterView extra, so a receiver can
     * ignore data for a view it no longer shows.
     */
    private void broadcastContactsChanged(String broadcastId, ContactFilterType filterView)
    {
        Intent bi = new Intent(broadcastId);
        bi.putExtra("SelectedFilterView", filterView);
        Logger.debug("APPPHONEDATACTRL", "[" + getClass().getName() + " - " + screenType.toString() + "] broadcastContactsChanged() -> broadCastEvent: <" + broadcastId + "> eSelectedFilter: " + filterView);
        context.sendBroadcast(bi);
    }

    /**
     * Dispatches on phoneOnly; the favorites flag reaches only the query-based loader.
     */
    public void loadPhoneContacts(ArrayList contactList, String sFilter, boolean onlyFavorites)
    {
        if (phoneOnly)
            loadPhoneContactsV2(contactList, sFilter);
        else
            loadPhoneContactsWithFilter(contactList, sFilter, onlyFavorites, null, null);
    }

    /**
     * Same dispatch as loadPhoneContacts; the group ids reach only loadPhoneContactsWithFilter.
     */
    public void loadPhoneContactsByIds(ArrayList contactList, String sFilter, boolean onlyFavorites, String[] groupContactIds)
    {
        if (phoneOnly)
            loadPhoneContactsV2(contactList, sFilter);
        else
            loadPhoneContactsWithFilter(contactList, sFilter, onlyFavorites, groupContactIds, null);
    }

    /**
     * With a null or empty filter nothing is added. Otherwise every phone row is read unfiltered
     * and matched in Java, one Contact per row, so a person with two numbers can match once per
     * number until the name check below drops the repeats.
     */
    private void loadPhoneContactsV2(ArrayList contactList, String sFilter)
    {
        CLock.getInstance().myLock();
        try
        {
            ThreadGuard.trace(this, "loadPhoneContactsV2 -> filter=%s ", sFilter);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        // Without READ_CONTACTS the list is left as it was.
        if(this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
        {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + " - " + this.screenType.toString() + "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
            return;
        }

        Cursor pCur = null;
        AvatarCache avatarCache = AvatarCache.getInstance();
        String[] columns = new String[] { avatarCache.idColumn(), avatarCache.nameColumn(), avatarCache.numberColumn(), avatarCache.typeColumn() };

        // Keypad form of the filter, compared with the keypad form of the name below.
        String sNormalizedFilter = Contact.normalizeQuery(sFilter, true);

        try
        {
            if(sFilter != null && !sFilter.isEmpty())
            {
                String sortOrder = avatarCache.nameColumn() + "," + avatarCache.numberColumn() + " ASC";
                pCur = context != null ? context.getContentResolver().query(avatarCache.contentUri(), columns, null, null, sortOrder) : null;

                if(pCur != null && pCur.getCount() > 0)
                {
                    while (pCur.moveToNext())
                    {
                        String name = pCur.getString(pCur.getColumnIndex(avatarCache.nameColumn()));
                        String contactId = pCur.getString(pCur.getColumnIndex(avatarCache.idColumn()));
                        String label = getPhoneTypeLabel(pCur);
                        String phone = pCur.getString(pCur.getColumnIndex(avatarCache.numberColumn())).replace("-", " ");

                        Contact contact = new Contact();
                        contact.setName(name);

                        // Turns letters into keypad digits, so the name "Ann" becomes "266" and
                        // typing 266 on the dial pad finds it.
                        String normalizedName = PhoneNumberUtils.convertKeypadLettersToDigits(name);

                        if(normalizedName != null && !normalizedName.isEmpty())
                            contact.setNormalizedNumber(normalizedName.replaceAll("[^0-9]",""));

                        contact.setContactId(contactId);
                        contact.setDomestic(isDomesticNumber(phone));
                        Contact.ContactMatch match = contact.addNumber(phone, label);

                        // A row matches on the name (or number, when inverse) through
                        // matchesFilter, on its spaced-out number containing the filter, or on its
                        // keypad form containing the normalized filter.
                        if((matchesFilter(contact.getName(), contact.getPhoneNumber(), sFilter))
                                || (match.compactNumber.replaceAll(" ", "").contains(sFilter))
                                || (!(match.keypadNumber.isEmpty()) && (match.keypadNumber.contains(sNormalizedFilter))))
                        {
                            contact.setType(Contact.ContactType.Phone);

                            //Prevent some duplicates
                            boolean dubble = false;
                            for (Object contactItem : contactList)
                            {
                                Contact p = (Contact) contactItem;
                                if(p.getName().equals(name))
                                    dubble = true;
                            }

                            if(!dubble)
                                addContact(contactList, contact);
                            else
                                Logger.debug("AppPhoneData", "[Duplicate] Skip contact: " + name + ", number: " + phone);
                        }
                    }
                }
            }
        }
        catch( Throwable t)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "%s", t);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
            Logger.error("MobileVoip", "", t);
        }
        finally
        {
            if (pCur != null)
                pCur.close();
        }
    }

    /**
    * Loads the phone contacts.
    * @param contactList Filtered list of contacts based on the set filter.
    * @param sFilter Filter to create contactLists.
    * @param onlyFavorites When true, only get contacts which are favorite contacts.
    * @param groupContactIds Optional list if only group contacts are shown.
    * @param addressFilter Optional filter on the (number) addresses.
    */
    public void loadPhoneContactsWithFilter(ArrayList contactList, String sFilter, boolean onlyFavorites, String[] groupContactIds, String addressFilter)
    {
        // Builds the whole filter into the content query, then folds the sorted rows into one
        // Contact per person with each distinct number added once.
        CLock.getInstance().myLock();
        try
        {
            ThreadGuard.trace(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", sFilter, onlyFavorites, groupContactIds);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        // Without READ_CONTACTS the list is left as it was.
        if(this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
        {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + " - " + this.screenType.toString() + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
            return;
        }

        AvatarCache avatarCache = AvatarCache.getInstance();
        // Each optional part ends in "and " so the parts can be joined in a row. A name filter of
        // "jo" with favorites only gives roughly "name != '' and name like ? and fav = 1 and
        // number != ''" with the argument "%jo%".
        String nameFilter = (sFilter != null) && (!sFilter.equals("")) ? avatarCache.nameColumn() + " like ?  and " : "";
        String numberFilter = (addressFilter != null) && (!addressFilter.contentEquals("")) ? avatarCache.numberColumn() + " like ? and " : "";
        String favoriteFilter = onlyFavorites ? avatarCache.favoriteColumn() + " = 1 and " : "";
        String selection = avatarCache.nameColumn() + " != ''" + " and " + nameFilter + favoriteFilter + numberFilter + avatarCache.numberColumn() + " != '' ";

        // The typed filters are bound as arguments in the order of their placeholders
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (!nameFilter.isEmpty())
            selectionArgs.add("%" + sFilter + "%");
        if (!numberFilter.isEmpty())
            selectionArgs.add("%" + addressFilter + "%");

        // The ids are pasted into the selection as they are, not bound as arguments.
        if( groupContactIds != null )
        {
            selection += " and " + avatarCache.idColumn() + " in (";
            boolean first = true;
            for( String sCurID : groupContactIds )
            {
                if( !first )
                    selection += ", ";
                selection += sCurID;
                first = false;
            }
            selection += ")";
        }
        String[] columns = new String[] { avatarCache.idColumn(), avatarCache.nameColumn(), avatarCache.numberColumn(), avatarCache.typeColumn(), avatarCache.labelColumn() };

        Cursor pCur = null;
        try
        {
            if( context != null )
            {
                String sortOrder = avatarCache.nameColumn() + "," + avatarCache.numberColumn() + " ASC";
                pCur = context.getContentResolver().query(avatarCache.contentUri(), columns, selection, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
            }

            if (pCur != null && pCur.getCount() > 0)
            {
                // Rows come sorted by name then number, so rows of one person are next to each
                // other; a new key closes the current Contact and opens the next. The key is the
                // contact id when sortByName() is true and the name otherwise.
                String lastKey = null;
                Contact curContact = null;
                String curNumber = null;

                while (pCur.moveToNext())
                {
                    String name = pCur.getString(pCur.getColumnIndex(avatarCache.nameColumn()));
                    String contactId = pCur.getString(pCur.getColumnIndex(avatarCache.idColumn()));
                    String label = getPhoneTypeLabel(pCur);
                    String curKey = avatarCache.sortByName() ? contactId : name;

                    if( lastKey == null || curKey.compareTo(lastKey) != 0 )
                    {
                        if (curContact != null)
                        {
                            curContact.setType(Contact.ContactType.Phone);
                            addContact(contactList, curContact);
                        }
                        curContact = new Contact();
                        curContact.setName(name);
                        curContact.setContactId(contactId);
                        curContact.setFavorite(onlyFavorites);
                        curNumber = null;
                        lastKey = curKey;
                    }

                    // Dashes become spaces before the number is compared or stored.
                    String phone = pCur.getString(pCur.getColumnIndex(avatarCache.numberColumn())).replace("-", " ");

                    // Only the previous row's number is compared, ignoring spaces, so "06 12"
                    // followed by "0612" adds one number; a repeat that is not adjacent is added
                    // again.
                    if(curNumber == null || differentNumber(curNumber, phone))
                    {
                        if( curContact != null )
                        {
                            // Set for each number added, so the last distinct number decides the
                            // contact's domestic flag.
                            curContact.setDomestic(isDomesticNumber(phone));
                            curContact.addNumber(phone, label);
                        }
                        curNumber = phone;
                    }
                }

                // The loop only closes a contact when the key changes, so the last one is added
                // here.
                if (curContact != null)
                {
                    curContact.setType(Contact.ContactType.Phone);
                    addContact(contactList, curContact);
                }
            }
        }
        catch( Throwable t)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "%s", t);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
            Logger.exception("MobileVoip", "", t);
        }
        finally
        {
            if (pCur != null)
                pCur.close();
        }
    }

    /**
     * Case-insensitive substring test. Normal mode matches any name on an empty filter and
     * otherwise checks the name; inverse mode checks the number and matches nothing on an empty
     * filter.
     */
    private boolean matchesFilter(String name, String phone, String filter)
    {
        if (inverseFilter)
        {
            // Inverse: match on the phone number
            if(filter != null && !filter.isEmpty())
            {
                if (phone.toUpperCase().contains(filter.toUpperCase()))
                    return true;
            }
            else
                return false;
        }
        else
        {
            // Regular: match on the name
            if (filter != null && !filter.isEmpty())
            {
                if (name.toUpperCase().contains(filter.toUpperCase()))
                    return true;
            }
            else
                return true;
        }

        return false;
    }

    /**
     * Loads the VoIP contacts.
     * @param contactList List of filtered contacts
     * @param sFilter Filter to reduce contact lists based on simple string matching (no layered regex filtering is used)
     * @param bFavoriteOnly When set, no contacts are loaded.
     * @param sAddressFilter Optional filter to get the contact's address.
     */
    private void loadVoipContacts(ArrayList contactList, String sFilter, boolean bFavoriteOnly, String sAddressFilter)
    {
        // Favorites only yields no VoIP contacts, since these entries carry no favorite mark here.
        if (!bFavoriteOnly)
        {
            ContactSource.ContactEntry[] entries;
            CLock.getInstance().myLock();
            try
            {
                // contactSource comes from attachDependencies, so this cannot run before that
                // call.
                entries = contactSource.loadEntries();
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            // Pre calculate to speed up the entries and prevent unnecessary null exceptions.
            String sUpperFilter = (sFilter != null) ? sFilter.toUpperCase() : null;

            for (ContactSource.ContactEntry entry : entries)
            {
                String sReplacedLastName = entry.lastName;
                String sReplacedFirstName = entry.firstName;
                String sReplacedMiddleName = entry.middleName;

                // With a filter set, first, last and middle name are each upper-cased, so each
                // must be non-null.
                if (sFilter == null || (sFilter.compareTo("") == 0)
                        || (sReplacedFirstName.toUpperCase().contains(sUpperFilter) || sReplacedLastName.toUpperCase().contains(sUpperFilter)
                        || sReplacedMiddleName.toUpperCase().contains(sUpperFilter)))
                {
                    boolean bAdd = true;

                    // With an address filter, an entry whose name matched is still skipped unless
                    // one of its addresses contains the filter.
                    if (sAddressFilter != null && !sAddressFilter.contentEquals(""))
                    {
                        // Only add the contact when one of its addresses matches.
                        bAdd = false;

                        for (ContactSource.ContactEntry.ContactAddress address : entry.addresses)
                        {
                            if (address.value.contains(sAddressFilter))
                                bAdd = true;
                        }
                    }

                    // when <bAdd> remains false, the current list item will not be added to the array.
                    if (bAdd)
                    {
                        Contact cp = new Contact();

                        // The middle name is put in only when it is non-empty, giving "First
                        // Middle Last" or "First Last".
                        if (entry.middleName != null && entry.middleName.compareTo("") != 0)
                            cp.setName(entry.firstName + " " + entry.middleName + " " + entry.lastName);
                        else
                            cp.setName(entry.firstName + " " + entry.lastName);

                        // Only matching addresses are copied, so a filtered contact carries just
                        // the numbers that matched.
                        for (ContactSource.ContactEntry.ContactAddress address : entry.addresses)
                        {
                            // Add the address when there is no filter or the filter matches the current item address.
                            if (sAddressFilter == null || sAddressFilter.contentEquals("") || address.value.contains(sAddressFilter))
                                cp.addNumber(address.value, address.type.name());
                        }

                        cp.setType(Contact.ContactType.Voip);
                        addContact(contactList, cp);
                    }
                }
            }
        }
    }

    /**
     * Load the VoIP contact list
     * @param contactList Put the filtered contacts in the supplied contact list.
     * @param sFilter Filter to check for contacts.
     */
    private void loadVoipContactsV2(ArrayList contactList, String sFilter)
    {
        ContactSource.ContactEntry[] entries;
        CLock.getInstance().myLock();
        try
        {
            entries = contactSource.loadEntries();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        String sNormalizedFilter = Contact.normalizeQuery(sFilter, true);

        for (ContactSource.ContactEntry entry : entries)
        {
            if (sFilter == null || sFilter.contentEquals(""))
                continue;

            for (ContactSource.ContactEntry.ContactAddress address : entry.addresses)
            {
                String sCompactNumber = Contact.normalizeNumber(address.value);
                // Depends only on the entry, not the address, so a name match adds every address
                // of that entry.
                boolean contains = matchesFilter(entry.getDisplayName(), entry.getPhoneNumber(), sFilter);

                // Matches on the name test, on the spaced-out address containing the filter, or on
                // the normalized number containing the normalized filter.
                if (contains || address.value.replaceAll(" ", "").contains(sFilter) || ((!sCompactNumber.isEmpty() && (sCompactNumber.contains(sNormalizedFilter)))))
                {
                    Contact p1 = new Contact();
                    p1.setName(entry.getDisplayName());
                    p1.setNormalizedNumber(entry.getPhoneNumber());
                    p1.addNumber(address.value, address.type.name());
                    p1.setType(Contact.ContactType.Voip);
                    addContact(contactList, p1);
                }
            }
        }
    }

    /**
     * The list arrives later in pushMessagesFetched.
     */
    public void requestPushMessages()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] requestPushMessages() ");
        pushStorage.requestMessages(UserAccount.getInstance().GetCurrentUserName());

    }

    /**
     * With bGetUserName false the count is asked for an empty user name; the answer comes back in
     * onUnreadPushCount.
     */
    public void requestUnreadPushCount(boolean bGetUserName)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getNrOfUnreadPushMessages()");

        String sUserName = "";

        if(bGetUserName)
            sUserName = UserAccount.getInstance().GetCurrentUserName();

        pushStorage.requestUnreadCount(sUserName);
    }

    /**
     * The old list object is emptied before being replaced, so anyone still holding the list from
     * getAllCachedPushMessages sees it become empty.
     */
    @Override
    public void pushMessagesFetched(ArrayList messages)
    {
        synchronized(pushLock)
        {
            pushMessages.clear();
            pushMessages = messages;
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageFetchPushMessagesResult() -> success, total: " + pushMessages.size() + " messages stored");
            Intent bi = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
            context.sendBroadcast(bi);
        }
    }

    /**
     * Only a successful insert is added to the cached list; no broadcast follows.
     */
    @Override
    public void pushMessageInserted(NotiboxMessage message, boolean success)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + success);

            if (success)
                pushMessages.add(message);
        }
    }

    @Override
    public void pushMessageUpdated(boolean success)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + success);
        }
    }

    /**
     * PUSH_MESSAGE_REMOVED is broadcast whatever the result value is.
     */
    @Override
    public void pushMessageDeleted(int result)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + result);
            Intent bi = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
            context.sendBroadcast(bi);
        }
    }

    @Override
    public void onUnreadPushCount(final int unreadCount)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: " + unreadCount);

            // With no main activity alive the count is only logged and no badge changes.
            Activity activity = MainActivity.instance;
            if(activity != null)
            {
                // Badge updates must happen on the UI thread. The runnable reads
                // MainActivity.instance again when it runs.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.debug("APPPHONECONTROL", "[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + unreadCount);
                        MainActivity.instance.updateBadge(unreadCount);
                    }
                });
            }
        }
    }

    /**
     * The outcome comes back in smsDeleteResult.
     */
    public void  DeleteSmsById(SmsBanner bnr, long nSmsId)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + bnr.getNumber());
        smsStorage.deleteById(bnr, nSmsId);
    }

    /**
     * The banner is passed as both the target and the callback context, which smsDeleteResult
     * casts back to SmsBanner.
     */
    public void deleteSms(SmsBanner sms)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + sms.getNumber());
        smsStorage.delete(sms, sms);
    }

    @Override
    public void smsDeleteResult(Object context, int deletedCount)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + deletedCount);

        // When no message was deleted (a count of zero or less) the toast shows instead of
        // refreshing.
        if(deletedCount > 0)
        {
            refreshSmsHistory();
            SmsBanner bnr = (SmsBanner) context;
            handleSmsDeleted(bnr);
        }
        else
            app.userControl.showToast(this.context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Both SMS_LOADED and SMSBNR_LOADED are sent so screens listening for either one reload.
     */
    public void refreshSmsHistory()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory()");
        smsThreads.loadHistory(null, new ConversationData.ResultListener()
        {
            @Override
            public void onResult(Object context, boolean result, ArrayList list)
            {
                Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory() -> result: " + result + ", sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: " + list.size() + " messages");
                smsList = list;
                final Intent bi = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                final Intent bi2 = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");

                PhoneDataControl.this.context.sendBroadcast(bi);
                PhoneDataControl.this.context.sendBroadcast(bi2);
            }
        });
    }

    /**
     * The account's outbox status is updated before the local store.
     */
    public void updatePushMessage(NotiboxMessage ntb, IUserAccount.OutboxStatus newState)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] updatePushMessage() -> message: " + ntb.toString());
        UserAccount.getInstance().updateOutboxStatus(ntb.m_MessageSatusID, ntb.m_MessageStatusCreatedTimestamp, newState);
        pushStorage.update(ntb, newState);
    }

    /**
     * Its result arrives in onCallLogDeleted, which reloads the call log.
     */
    public void deleteCallLogRange(String sNumber, Date dtFrom, Date dtTo)
    {
        PhoneCallLog.instance.deleteRange(this, sNumber, dtFrom, dtTo);
    }

    /**
     * The local copy is deleted first, then the account outbox status is set to Removed.
     */
    public void deletePushMessage(NotiboxMessage ntb)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] deletePushMessage() -> message id: " + ntb.m_MessageSatusID);
        pushStorage.delete(ntb);
        UserAccount.getInstance().updateOutboxStatus(ntb.m_MessageSatusID, ntb.m_MessageStatusCreatedTimestamp, IUserAccount.OutboxStatus.Removed);
    }

    public void insertPushMessage(NotiboxMessage ntb)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] insertPushMessage() -> message: " + ntb.toString());
        pushStorage.insert(ntb);
    }

    @Override
    public void insertSms(MessageData.Message sms)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] insertSms() -> sms: " + sms.toString());
        // The message is its own callback context; smsInserted casts it back to store the new id.
        smsStorage.insert(sms, sms);
    }

    public MessageData getSmsStorage()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsStorage()");
        return smsStorage;
    }
    
    /**
     * Group "CL" with a 5 ms delay: several calls in a short burst collapse into one loadContacts
     * run.
     */
    private void scheduleContactLoad()
    {
        throttle.schedule("CL", loadContactsTask, 5);
    }

    /**
     * Group "TPCU" waits 2000 ms, so a burst of contact database changes becomes one refresh.
     */
    private void scheduleAllRefresh()
    {
        throttle.schedule("TPCU", new ContactViewRefresh(ContactFilterType.All), 2000L);
    }

    /**
     * Group "TVCU" waits 2000 ms after the last VoIP contact change.
     */
    private void scheduleVoipRefresh()
    {
        throttle.schedule("TVCU", new ContactViewRefresh(ContactFilterType.Voip), 2000L);
    }

    /**
     * Runs on the timer thread after a change burst: drops the cache and schedules a reload when
     * the shown view is affected by the changed source.
     */
    private class ContactViewRefresh implements Runnable
    {
        public ContactViewRefresh(ContactFilterType view)
        {
            this.view = view;
        }

        @Override
        public void run()
        {
            synchronized (contactsLock)
            {
                // After stop the throttle reports stopped and the refresh does nothing.
                if (throttle.isStopped())
                    return;
            }

            // An All view is affected by either source; otherwise only a view equal to the changed
            // source reloads.
            if( contactView == ContactFilterType.All || contactView == view )
            {
                cachedContacts = null;
                CLock.getInstance().myLock();
                try
                {
                    ThreadGuard.trace(this, "AppPhoneDataControl - %s -> run()", screenType.toString());
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactLoad();
            }
            // Only phone contact changes (view All) refresh the contact enricher.
            if( view == ContactFilterType.All )
                contactEnricher.update();
        }

        private ContactFilterType view;
    }

    /**
     * Registered through AvatarCache in start; every change restarts the 2000 ms refresh window.
     */
    private class ContactsObserver extends ContentObserver
    {
        public ContactsObserver( Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange( boolean selfChange)
        {
            scheduleAllRefresh();
        }
    }

    /**
     * A number counts as domestic unless it starts with "00" or "+" and what follows does not
     * start with the SIM country code. With country code "12", "+12 345" and "0612" are domestic
     * and "0034 5" is not. Strings under two characters are treated as domestic.
     */
    boolean isDomesticNumber(String phoneNumber)
    {
        if (phoneNumber.length() < 2)
            return true;

        // Keeps only digits and plus signs; Pattern.toString returns the regular expression text,
        // so this is a plain replaceAll.
        phoneNumber = phoneNumber.replaceAll( Pattern.compile("[^0-9\\+]").toString(), "");

        if (phoneNumber.length() < 2)
            return true;

        if (phoneNumber.substring(0,2).compareTo("00") == 0 || phoneNumber.substring(0,1).compareTo("+") == 0)
        {
            phoneNumber = phoneNumber.replaceFirst(Pattern.compile("00").toString(), "");
            phoneNumber = phoneNumber.replaceFirst(Pattern.compile("\\+").toString(), "");
            if (phoneNumber.startsWith(getCountryCode()))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Uses the row's custom label when the type is the custom one and a label column is in the
     * cursor; otherwise the cache's label for the type. Any failure gives the unspecified label.
     */
    private String getPhoneTypeLabel(Cursor pCur)
    {
        String defaultLabel = context.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);

        try
        {
            AvatarCache cache = AvatarCache.getInstance();
            int index = pCur.getColumnIndex(cache.typeColumn());
            int customLabelIndex = pCur.getColumnIndex(cache.labelColumn());
            int phoneType = pCur.getInt(index);

            if(cache.isCustomType(phoneType) && customLabelIndex >= 0)
                return pCur.getString(customLabelIndex);

            return cache.getTypeLabel(phoneType, context);
        }
        catch( Throwable t)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "%s", t);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
            Logger.exception("MobileVoip", "", t);
        }

        return defaultLabel;
    }

    /**
     * Spaces are ignored, so "06 12" and "0612" count as the same number; other formatting is not.
     */
    private boolean differentNumber(String curNumber, String number)
    {
        number =  number.replace(" ", "");
        curNumber = curNumber.replace(" ", "");

        return (curNumber.compareTo(number) != 0);
    }

    private class CallLogObserver extends ContentObserver
    {
        public CallLogObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Changes the app makes to the call log through this observer are ignored.
            if (!selfChange)
            {
                // Forcing Idle first makes refreshCallLog send a new request even while an older
                // resolve is still running.
                resetCallLogState(true);
                // A stored local access call is written to the call log before the reload, so it
                // can appear in the new list.
                updateLocalAccessCall();
                Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] onChange() -> RefreshCallLog()");
                refreshCallLog();
            }
        }
    }

    /**
     * Also turns phoneOnly off, so the query-based loaders run next.
     */
    public void setFilter(String filter)
    {
        setFilterMode(filter, false);
    }

    /**
     * Only stores the values; getContacts, getForcedContacts or findContacts notice the change and
     * schedule a load.
     */
    public void setFilterMode(String filter, boolean phoneOnly)
    {
        this.filter = filter;
        this.phoneOnly = phoneOnly;
    }

    /**
     * Loads every phone and VoIP contact on the calling thread. When exactly one contact exists it
     * is returned whatever its name; otherwise the first case-insensitive name match, or null.
     */
    public Contact findContactByName(String sName)
    {
        ArrayList contactList = new ArrayList();
        ArrayList SourcePhoneList = new ArrayList();
        ArrayList SourceVoipList = new ArrayList();

        loadPhoneContacts(SourcePhoneList, "", false);
        loadVoipContactsFiltered(SourceVoipList, "", false);

        contactList.addAll(SourcePhoneList);
        contactList.addAll(SourceVoipList);

        if (contactList.size() == 1)
        {
            return (Contact)contactList.get(0);
        }
        else if (contactList.size() > 1)
        {
            for (Iterator iterator = contactList.iterator(); iterator.hasNext();)
            {
                Contact currentContact = (Contact) iterator.next();

                if (currentContact.getName().compareToIgnoreCase(sName) == 0)
                    return currentContact;
            }
        }

        return null;
    }

    /**
     * Strips everything but digits, commas and plus signs from both sides before comparing. A
     * single loaded contact is returned without checking its number; otherwise the first match in
     * Contact's sort order wins.
     */
    public Contact findContactByPhone(String sPhoneNumber)
    {
        sPhoneNumber = sPhoneNumber.replaceAll("[^0-9,+]", "");

        ArrayList contactList = new ArrayList();
        ArrayList SourcePhoneList = new ArrayList();
        ArrayList SourceVoipList = new ArrayList();

        loadPhoneContacts(SourcePhoneList, "", false);
        contactList.addAll(SourcePhoneList);

        // For the Callmi application type only phone contacts are searched.
        if(app.userControl.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi)
        {
            // Not for the Callmi flavor
            loadVoipContactsFiltered(SourceVoipList, "", false);
            contactList.addAll(SourceVoipList);
        }

        Collections.sort(contactList);

        if (contactList.size() == 1)
        {
            return (Contact)contactList.get(0);
        }
        else if (contactList.size() > 1)
        {
            for (Iterator iterator = contactList.iterator(); iterator.hasNext();)
            {
                Contact currentContact = (Contact) iterator.next();
                ArrayList<String> numbers = currentContact.getPhoneNumbers();

                for (Iterator iterator2 = numbers.iterator(); iterator2.hasNext();)
                {
                    String s = (String) iterator2.next();

                    s = s.replaceAll("[^0-9,+]", "");
                    if (s.compareToIgnoreCase(sPhoneNumber) == 0)
                    {
                        return currentContact;
                    }
                }
            }
        }

        return null;
    }

    public void setInverseFilter(boolean inverse)
    {
        inverseFilter = inverse;
    }

    /**
     * Set by the contacts screen while it waits for a load it asked for.
     */
    @Override
    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    /**
     * Set by the contacts screen while it rebuilds its list.
     */
    @Override
    public void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
    }

    /**
     * True only when the last load found at least one contact.
     */
    public boolean hasContacts()
    {
        return cachedContacts != null;
    }

    /**
    * Get all contacts
    * @return All loaded contacts. Can be null if no contacts were found/loaded.
    */
    public Contact[] getForcedContacts()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getForcedContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedView);

        if( cachedContacts != null && loadedFilter == filter )
            return cachedContacts;

        CLock.getInstance().myLock();
        try
        {
            ThreadGuard.trace(this, "AppPhoneDataControl - getForcedContacts()");
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        scheduleContactLoad();
        return null;
    }

    /**
     * Returns null while a load is pending; the caller waits for the contacts broadcast and asks
     * again.
     */
    public Contact[] getContacts()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedView);

        // A matching view returns the cache (even null) only for the loaded filter.
        if( (loadedView == contactView || cachedContacts != null) && loadedFilter == filter )
        {
            return cachedContacts;
        }

        CLock.getInstance().myLock();
        try
        {
            ThreadGuard.trace(this, "AppPhoneDataControl - getContacts()");
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        scheduleContactLoad();
        return null;
    }

    /**
     * Dispatches on phoneOnly; the favorites flag reaches only the non-V2 loader.
     */
    void loadVoipContactsFiltered(ArrayList contactList, String sFilter, boolean bFavoriteOnly)
    {
        if (phoneOnly)
            loadVoipContactsV2(contactList, sFilter);
        else
            loadVoipContacts(contactList, sFilter, bFavoriteOnly, null);
    }

    /**
     * Leaves an empty string when the SIM country is unknown or not in the country table. The
     * loop stops at the first country whose index matches.
     */
    void updateCountryCode()
    {
        // With -1 no country index matches, so the loop leaves an empty string as well.
        int countryIndex = getSimCountryIndex();

        if (countryIndex == -1)
            countryCode = "";

        for (CountryCodes.Country country : countryCodes.getCountries())
        {
            if (country.index == countryIndex)
            {
                countryCode = country.code;
                return;
            }
            else
                countryCode = "";
        }
    }

    /**
     * Computed on first use when start has not yet done it.
     */
    String getCountryCode()
    {
        if (countryCode == null)
            updateCountryCode();

        return countryCode;
    }

    /**
     * Must be called before start(), which uses the country table, contact source and contact enricher.
     */
    public void attachDependencies( AppUserControl appUserControl, CountryCodes countryCodes, ContactSource contactSource, ContactEnrichment contactEnricher)
    {
        this.countryCodes = countryCodes;
        this.contactSource = contactSource;
        this.contactEnricher = contactEnricher;
    }

    /**
     * Registers this object with the contact source and the content observers, chooses the contact
     * view and refreshes the enricher. The throttle starts inside the same lock as the
     * registration, so a change callback finds it running.
     */
    public void start( ScreenType screenType)
    {
        this.screenType = screenType;
        updateCountryCode();

        synchronized(contactsLock)
        {
            throttle.start();
            contactSource.register(this);
        }

        // A Handler made with no arguments binds to the calling thread's Looper, so start must run
        // on a thread that has one.
        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());

        // Without READ_CALL_LOG no observer is registered and call log changes go unnoticed until
        // a manual refresh.
        if (this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        else
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");

        if (this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            AvatarCache.getInstance().registerObserver(contactsObserver);
        else
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");

        if (screenType == ScreenType.Contacts)
        {
            try
            {
                // Now load the previous state of the chosen contact view
                String contactViewBuffer = countryCodes.getString("contactsView", ContactFilterType.Favorites.toString());

                if(contactViewBuffer != null && contactViewBuffer.compareTo("") != 0)
                {
                    if(contactViewBuffer.compareTo(ContactFilterType.All.toString()) == 0)
                        contactView = ContactFilterType.All;
                    else if(contactViewBuffer.compareTo(ContactFilterType.Favorites.toString()) == 0)
                        contactView = ContactFilterType.Favorites;
                    else if(contactViewBuffer.compareTo(ContactFilterType.Voip.toString()) == 0)
                        contactView = ContactFilterType.Voip;
                    else if(contactViewBuffer.compareTo(ContactFilterType.Phone.toString()) == 0)
                        contactView = ContactFilterType.Phone;
                }
            }
            catch (Throwable t)
            {
                Logger.exception("mobilevoip", "", t);
            }
        }
        else
            contactView = ContactFilterType.All;

        // Every start refreshes the contact enricher once.
        contactEnricher.update();
    }

    /**
     * Reverses start: observers go, the throttle timer is cancelled with any pending task, the
     * view is saved for the next start, and contact source callbacks stop.
     */
    public void stop()
    {
        if(callLogObserver != null)
            context.getContentResolver().unregisterContentObserver(callLogObserver);

        if(contactsObserver != null)
            context.getContentResolver().unregisterContentObserver(contactsObserver);

        synchronized(contactsLock)
        {
            throttle.stop();
            // Save the contact view so when you get back the selected view is in the same state as it used to be
            countryCodes.putString("contactsView", contactView.toString());
            contactSource.unregister(this);
        }
    }

    /**
     * Looked up by phone number in the AvatarCache singleton, not in this object's avatar map.
     */
    public Bitmap getContactBitmap(String phoneNr)
    {
        return AvatarCache.getInstance().getAvatarBitmap(phoneNr);
    }

    /**
     * The picture of the phone contact with this id, or null.
     */
    public Bitmap getContactAvatar(String contactId)
    {
        return AvatarCache.getInstance().getAvatar(contactId);
    }

    /**
     * Ignored after stop; otherwise a VoIP refresh is scheduled 2000 ms out.
     */
    @Override
    public void onContactsChanged(ContactSource source)
    {
        synchronized (contactsLock)
        {
            if (throttle.isStopped())
                return;
        }

        scheduleVoipRefresh();
    }

    /**
     * A message updated before its insert finished waits in pendingSmsInserts with a negative id;
     * once the insert answers, the id is set and the queued update is sent through smsUpdated. If
     * the insert failed the id stays negative and the message is queued again.
     */
    @Override
    public void smsInserted( Object context, boolean success, long nSmsId)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageInsertSmsResult() -> success: " + success);
        synchronized (smsStorage)
        {
            MessageData.Message sms = (MessageData.Message) context;
            boolean bIsPending = pendingSmsInserts.remove(sms);

            if(success)
            {
                sms.id = (int)nSmsId;
                refreshSmsHistory();
                handleSmsDeleted(sms.banner);
            }

            if (bIsPending)
                smsUpdated(sms);
        }
    }

    /**
     * Refreshes the history only on success; the context is the message passed to update.
     */
    @Override
    public void smsUpdateResult( Object context, boolean success)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageUpdateSmsResult() -> success: " + success);

        if(success)
        {
            refreshSmsHistory();
            MessageData.Message sms = (MessageData.Message) context;

            if(sms != null && !sms.banner.isDeleted())
                handleSmsDeleted(sms.banner);
        }
    }

    /**
     * The banner list is stored and SMSBNR_LOADED broadcast.
     */
    @Override
    public void smsBannersFetched( Object context, ArrayList bannerList)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");
        synchronized (smsLock)
        {

        }
        smsBanners = bannerList;
        Intent bi = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
        this.context.sendBroadcast(bi);
    }

    /**
     * A negative id means the message has no database row yet, so the update is held until
     * smsInserted supplies one; otherwise only the result field is written.
     */
    @Override
    public void smsUpdated(MessageData.Message sms)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] updateSmsResult() -> sms id: " + sms.id);

        synchronized (smsStorage)
        {
            if (sms.id < 0)
                pendingSmsInserts.add(sms);
            else
                smsStorage.update(sms, sms, new MessageData.UpdateFlag[]{MessageData.UpdateFlag.result});
        }
    }

    /**
     * Rebuilds both lists from scratch and starts the avatar chain, all under callLogLock, then
     * broadcasts CALL_LOG_CHANGED. Entries with numbers A, A, B, A give three groups: A with count
     * 2, B, and A again.
     */
    @Override
    public void onCallLogResolved(PhoneCallLog.Status result, PhoneCallLog.CallLogEntry[] entries)
    {
        synchronized (callLogLock)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "(%s) CallLogResolved - calls.size=%d", screenType.name(), entries == null ? 0 : entries.length);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
            callLogEntries.clear();
            callGroups.clear();
            callLogState = CallLogState.Resolved;
            if( entries != null )
            {
                String lastNumber = null;
                for( PhoneCallLog.CallLogEntry entry : entries )
                {
                    callLogEntries.add(entry);
                    String number = entry.number;
                    // A missing name falls back to the number.
                    String display = entry.name == null || entry.name.length() == 0 ? entry.number : entry.name;

                    // An empty display or the values "-1" and "-2" are shown as "Private" with an
                    // empty number, and getHistoryCalls matches them by that word.
                    if (display.length() == 0 || display.contentEquals("-1") || display.contentEquals("-2"))
                    {
                        display = "Private";
                        number = "";
                    }

                    // Grouping compares the raw entry numbers, so hidden calls with the same raw
                    // value also merge.
                    if(lastNumber != null && lastNumber.compareTo(entry.number) == 0)
                    {
                        CallEntry lastGroup = (CallEntry) callGroups.get(callGroups.size() - 1);
                        // Each merged entry overwrites the group's date, so it ends as the date of
                        // the last entry merged in that run.
                        lastGroup.date = entry.date;
                        if (entry.date.before(lastGroup.startDate)) lastGroup.startDate = entry.date;
                        if (entry.date.after(lastGroup.endDate)) lastGroup.endDate = entry.date;
                        lastGroup.count++;
                        // The first call's type goes to the CallEntry constructor; later ones are
                        // keyed by the new count, so the second call of a run is stored under 2
                        // and the third under 3.
                        lastGroup.callTypes.put(lastGroup.count, entry.callType);
                    }
                    else
                    {
                        CallEntry curGroup = new CallEntry(display, number, entry.date, entry.callType, entry.duration);
                        callGroups.add(curGroup);
                        lastNumber = entry.number;
                    }
                }
            }

            // Runs inside callLogLock; loadAvatar takes the same monitor, which Java allows on one
            // thread.
            resetCallLogCursor();
        }
        // The broadcast is sent after the lock is released.
        Logger.debug("APPPHONECRTL", "[CallLogResolved] Sending BROADCASTID_CALL_LOG_CHANGED -> Calls: " + (entries == null ? 0 : entries.length));
        Intent bi = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        context.sendBroadcast(bi);
    }

    @Override
    public void resetCallLogState(boolean forceReset)
    {
        // A forced reset makes the next refresh ask again even when a resolve is running or a
        // result exists.
        if (forceReset)
        {
            // Forcefully reset the call log state to Idle.
            Logger.debug("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
            callLogState = CallLogState.Idle;
        }
        else
        {
            // Unforced, only Resolving drops back; Resolved is kept, and refreshCallLog asks again
            // from that state too.
            if(callLogState == CallLogState.Resolving)
            {
                // Only a pending resolve is reset.
                callLogState = CallLogState.Idle;
            }
        }
    }

    /**
     * Moves the avatar chain to the next group with a number of at least three characters and
     * starts its lookup. For groups ["", "12345"], index 1 is looked up; once the index runs past
     * the end, every group takes its avatar from the map and CALL_LOG_CHANGED is sent again.
     */
    private void resolveNext()
    {
        resolveIndex++;
        // Find the next entry that needs to be resolved.
        while( resolveIndex < callGroups.size() )
        {
            CallEntry entry = (CallEntry)callGroups.get(resolveIndex);
            resolvingNumber = entry.number;

            if( resolvingNumber != null && resolvingNumber.length() >= 3 )
            {
                loadAvatar(resolvingNumber);
                break;
            }
            resolveIndex++;
        }

        // Equal only when the loop ran out; after a break the index points at the group being
        // looked up.
        if(resolveIndex == callGroups.size() )
        {
            Iterator it = callGroups.iterator();
            while (it.hasNext())
            {
                CallEntry ce = (CallEntry) it.next();
                ContactSource.AvatarResult avatar = getAvatar(ce.number);

                if (avatar != null)
                    ce.avatar = avatar.image;
            }

            Logger.debug("APPPHONECRTL", "[nextCachedMatchResolve] Sending BROADCASTID_CALL_LOG_CHANGED (" + callGroups.size() + ")");
            Intent bi = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(bi);
        }
    }

    /**
     * Reads the call log again; CALL_LOG_CHANGED follows. Forced, a resolve still running is not
     * waited for.
     */
    public void updateHistory(boolean force)
    {
        resetCallLogState(force);
        refreshCallLog();
    }

    /**
     * Asks for the latest 50 entries from Idle or Resolved; while Resolving the call is ignored.
     * Missing READ_CALL_LOG is only logged, and the request is still sent.
     */
    public void refreshCallLog()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshCallLog()");
        if(this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
        {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
        }

        synchronized (callLogLock)
        {
            Logger.debug("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + callLogState);
            switch( callLogState )
            {
                case Idle:
                    PhoneCallLog.instance.requestResolve( this, 50);
                    callLogState = CallLogState.Resolving;
                    break;

                case Resolved:
                    PhoneCallLog.instance.requestResolve( this, 50);
                    callLogState = CallLogState.Resolving;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the contact only when exactly one phone contact has that id.
     */
    public Contact findContactById(String contactId)
    {
        ArrayList< String> filter = new ArrayList<>();
        filter.add(contactId);
        ArrayList contactList = new ArrayList();


        loadPhoneContactsByIds(contactList, "", false, filter.toArray(new String[filter.size()]));
        if (contactList.size() == 1)
            return (Contact) contactList.get(0);

        return null;
    }

    public ArrayList getSmsHistory()
    {
        return smsList;
    }

    /**
     * Always asks for a cache check, so setting the same view again still reloads when the filter
     * has changed.
     */
    public void setContactView(ContactFilterType view)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] setContactView() -> mCurrentContactView: " + contactView.toString() + ", contactView: " + view.toString());

        if(view != contactView)
            contactView = view;

        cacheContacts(view);
    }

    public ContactFilterType getContactView()
    {
        return contactView;
    }

    private void addContact(ArrayList contactList, Contact contact)
    {
        contactList.add(contact);
    }

    /**
     * Schedules a load only when the filter differs from the one the cache was built for; the
     * screen then waits for the broadcast.
     */
    public void findContacts()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] findContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedView);

        if(loadedFilter != filter)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "AppPhoneDataControl - findContacts()");
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            scheduleContactLoad();
            return;
        }
    }

    /**
     * Debounces work per group id on a single Timer thread. A new post cancels the waiting task of
     * its group and starts the delay again; a post that arrives while that group's task is running
     * is dropped.
     */
    private static class ThrottleScheduler
    {
        private Timer timer;
        private final HashMap tasks = new HashMap();

        public ThrottleScheduler()
        {
            timer = new Timer();
        }

        private class ThrottleTask extends TimerTask
        {
            private Runnable action;
            private String groupId;

            public ThrottleTask( Runnable action, String groupId)
            {
                this.action = action;
                this.groupId = groupId;
            }

            @Override
            public void run()
            {
                // The action runs before the group entry is removed, so a post made during the run
                // finds the task, cannot cancel it, and is dropped.
                action.run();
                synchronized (tasks)
                {
                    tasks.remove(groupId);
                }
            }

        }

        public void schedule(String groupId, Runnable action, long throttle)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "post - groupId=%s,temperTime=%d", groupId, throttle);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            synchronized (tasks)
            {
                TimerTask cancel = (TimerTask)tasks.get(groupId);

                if( cancel != null )
                {
                    CLock.getInstance().myLock();
                    try
                    {
                        ThreadGuard.trace(this, "Cancel last waiting task %s for groupId=%s", cancel, groupId);
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }

                    // TimerTask.cancel returns false for a one-shot task that is already running
                    // or has run.
                    if( !cancel.cancel() )
                    {
                        // The task is running NOW so just forget this post
                        CLock.getInstance().myLock();
                        try
                        {
                            ThreadGuard.trace(this, "Task with groupId=%s is running NOW so forget this post", cancel, groupId);
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                        return;
                    }

                    // Removes the cancelled task from the timer's queue.
                    if(timer != null)
                        timer.purge();
                }

                ThrottleTask task = new ThrottleTask(action, groupId);
                tasks.put(groupId, task);

                CLock.getInstance().myLock();
                try
                {
                    ThreadGuard.trace(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", task, groupId, throttle);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }

                // After stop() the timer is null: the post is dropped and its group entry removed,
                // so the next post after start() is not refused.
                if(timer != null)
                    timer.schedule(task, throttle);
                else
                    tasks.remove(groupId);
            }
        }

        /**
         * Creates a fresh Timer after stop() because a cancelled one cannot schedule again; a
         * running Timer is kept.
         */
        public void start()
        {
            if( timer == null )
                timer = new Timer();
        }

        /**
         * A cancelled Timer discards its waiting tasks and cannot schedule again, so the reference
         * is dropped and start makes a new one.
         */
        public void stop()
        {
            if( timer != null)
            {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        public boolean isStopped()
        {
            return timer == null;
        }
    }

    /**
     * Looks the SIM country ISO code up in the country table and returns that country's index.
     */
    @Override
    public int getSimCountryIndex()
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String sCode = tm.getSimCountryIso();

            // -1 when there is no SIM country ISO, it is not in the country table, or any call
            // fails.
            if (sCode != null && !sCode.contentEquals(""))
            {
                CountryCodes.Country cntr = countryCodes.findCountry(sCode);

                if (cntr != null)
                    return cntr.index;
            }
        }
        catch(Throwable e)
        {}
        return -1;
    }

    /**
     * Returns whatever the map holds now, possibly null, and starts a lookup whose answer arrives
     * in onAvatarLoaded. Numbers under three characters return null with no lookup; a null number
     * is passed on.
     */
    public ContactSource.AvatarResult loadAvatar(String number)
    {
        if (number != null && number.length() < 3)
            return null;

        synchronized (callLogLock)
        {
            avatarNumber = number;
            ContactLookup.instance.lookup(this, number);
            return (ContactSource.AvatarResult)avatarCache.get(number);
        }
    }

    /**
     * Only the first result is kept, and an empty answer leaves an older map entry in place. Then
     * AVATAR_LOADED goes out for the number last asked by loadAvatar, and an answer for the group
     * being resolved moves the chain on.
     */
    @Override
    public void onAvatarLoaded(ContactSource.AvatarRequest request, ContactSource.AvatarResult[] results)
    {
        synchronized (callLogLock)
        {
            if (results != null && results.length > 0)
            {
                avatarCache.put( request.getNumber(), results[0]);
            }

            if (request.getNumber() != null)
            {
                if (request.getNumber().contentEquals(avatarNumber))
                {
                    Intent bi = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    context.sendBroadcast(bi);
                }

                if( resolvingNumber != null && request.getNumber().contentEquals(resolvingNumber))
                    resolveNext();
            }
        }
    }

    /**
     * Reads the map only; no lookup is started.
     */
    public ContactSource.AvatarResult getAvatar(String number)
    {
        synchronized (callLogLock)
        {
            return (ContactSource.AvatarResult)avatarCache.get(number);
        }
    }

    /**
     * Returns null unless the log is Resolved; from Idle it also starts a resolve. An entry is
     * included when its name and number both match, when its number equals the given name, when
     * name is "Private" and the entry has no usable name or number, or when only the number
     * matches.
     */
    public ArrayList getHistoryCalls(String name, String number)
    {
        if(this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
        {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
        }

        synchronized (callLogLock)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", name, callLogState.toString());
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            switch( callLogState)
            {
                case Idle:
                    PhoneCallLog.instance.requestResolve(this, 50);
                    callLogState = CallLogState.Resolving;
                    break;

                case Resolved:
                    ArrayList list = new ArrayList();

                    for( Iterator iter = callLogEntries.iterator(); iter.hasNext(); )
                    {
                        PhoneCallLog.CallLogEntry entry = (PhoneCallLog.CallLogEntry)iter.next();

                        boolean doAdd = false;

                        if (entry.name != null && name != null && entry.name.compareTo(name) == 0)
                        {
                            if (entry.number != null && number != null && entry.number.compareTo(number) == 0)
                                doAdd = true;
                        }
                        else if (entry.number != null && name != null && entry.number.compareTo(name) == 0)
                            doAdd = true;
                        else if (name != null && name.compareTo("Private") == 0 && (entry.name == null || entry.name.length() == 0 || (entry.name != null && (entry.name.contentEquals("-1") || entry.name.contentEquals("-2")))) && (entry.number == null || entry.number.length() == 0 || (entry.number != null && (entry.number.contentEquals("-1") || entry.number.contentEquals("-2")))))
                            doAdd = true;
                        else if (number != null && entry.number != null)
                        {
                            if (entry.number != null && entry.number.compareTo(number) == 0)
                                doAdd = true;
                        }

                        if( doAdd )
                            list.add(entry);
                    }
                    return list;
            }
        }
        
        return null;
    }

    /**
     * Reads the stored local access number and name from the current activity, or the base
     * instance, and clears them, so each stored call is reported once.
     */
    public LocalAccessInfo getRunningLocalAccessNumber()
    {
        Activity suitable = BaseActivity.current == null ? BaseActivity.instance : BaseActivity.current;

        Logger.debug("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + suitable);

        if (suitable == null)
        {
            return null;
        }

        // Get preferences from activity to retrieve local access number
        SharedPreferences preferences = suitable.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            String number = preferences.getString("ActiveLocalAccessNumber", null);
            String name = preferences.getString("ActiveLocalAccessName", null);

            LocalAccessInfo localAccessInfo = new LocalAccessInfo(number, name);

            // Reset local access information
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ActiveLocalAccessNumber", "");
            editor.putString("ActiveLocalAccessName", "");
            editor.commit();

            return localAccessInfo;
        }

        return null;
    }

    /**
     * Returns a shallow copy of the groups once Resolved; from Idle it starts a resolve and
     * returns null, and while Resolving it returns null.
     */
    public ArrayList getHistorySequenceCalls()
    {
        synchronized (callLogLock)
        {
            CLock.getInstance().myLock();
            try
            {
                ThreadGuard.trace(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", this.screenType.name(), callLogState.toString());
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
            switch (callLogState)
            {
                case Idle :
                    callLogState = CallLogState.Resolving;
                    PhoneCallLog.instance.requestResolve(this, 50);
                    break;

                case Resolved :
                    return (ArrayList)callGroups.clone();

                default :
                    break;
            }
        }

        return null;
    }

    /**
     * Returns the live list, which pushMessagesFetched may later empty and replace.
     */
    public ArrayList getAllCachedPushMessages()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getAllCachedPushMessages() -> size: " + pushMessages.size());
        return pushMessages;
    }

    /**
     * Forces Idle so the reload runs even if a resolve is still pending.
     */
    @Override
    public void onCallLogDeleted(PhoneCallLog.DeleteCriteria criteria, int result)
    {
        CLock.getInstance().myLock();
        try
        {
            ThreadGuard.trace(this, "Deleted %d records from callog", result);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        resetCallLogState(true);
        refreshCallLog();
    }

    /**
     * Returns what loadConversations hands back at once; the listener later stores its list and
     * sends SMS_LOADED.
     */
    public ArrayList getSmsConversations()
    {
        Logger.debug("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversations() -> call mSmsThreads.GetConversations (1)");

        return smsThreads.loadConversations(null, new ConversationData.ResultListener()
        {
            @Override
            public void onResult(Object context, boolean result, ArrayList list)
            {
                Logger.debug("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");
                smsList = list;
                final Intent bi = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                PhoneDataControl.this.context.sendBroadcast(bi);
            }
        });
    }

    /**
     * An empty immediate result is turned into null.
     */
    public ArrayList getSmsConversation(ArrayList currentContacts)
    {
        Logger.debug("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (3)");

        ArrayList list = smsThreads.loadConversationsFrom(null, new ConversationData.ResultListener()
        {
            @Override
            public void onResult(Object context, boolean result, ArrayList list)
            {
                Logger.debug("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");
                smsList = list;
                final Intent bi = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                PhoneDataControl.this.context.sendBroadcast(bi);
            }
        }, currentContacts);

        return list != null && list.size() > 0 ? list : null;
    }

    /**
     * Puts every message of the conversations into a TreeMap keyed by date, so the output is in
     * date order. tailMap includes messages dated exactly at since; a null since keeps all.
     * Returns null when no contacts are given or no conversation comes back.
     */
    public ArrayList getSmsHistorySince(Date since, ArrayList currentContacts)
    {
        ArrayList conversations;

        if (currentContacts == null || currentContacts.size() == 0)
            return null;

        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsHistory() -> using date: " + (since != null ? since.toString() : "?") + ", nr(s): " + currentContacts.size() + " -> getSmsConversation()");
        conversations = getSmsConversation(currentContacts);

        TreeMap map = new TreeMap();

        if(conversations != null && conversations.size() > 0)
        {
            for( ConversationData.Conversation c : (ArrayList<ConversationData.Conversation>)conversations)
            {
                ArrayList<MessageData.Message> messages = c.getMessages();

                for( MessageData.Message m : messages)
                {
                    ArrayList matching = (ArrayList)map.get(m.date);

                    if( matching == null)
                    {
                        matching = new ArrayList();
                        map.put(m.date, matching);
                    }
                    matching.add(m);
                }
            }

            ArrayList orderedList = new ArrayList();
            Collection collection = since == null ? map.values() : map.tailMap(since).values();
            for(Iterator iter = collection.iterator(); iter.hasNext(); )
            {
                ArrayList sublist = (ArrayList)iter.next();
                for( MessageData.Message m : (ArrayList<MessageData.Message>)sublist )
                    orderedList.add(m);
            }
            return orderedList;
        }
        return null;
    }

    /**
     * Runs one extra query per contact and keeps only its first number, or an empty string. A
     * failure is reported to analytics and the contacts read so far are returned.
     */
    public ArrayList loadContactsHeadless()
    {
        Contact cp = null;

        ArrayList list = new ArrayList();

        // This function will never crash, or take any input from user
        ContentResolver cr = null;
        Cursor cur = null;
        String id;
        String name;
        String noTelp;

        if(this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
        {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
            return list;
        }

        try
        {
            cr = this.context.getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    do
                    {
                        noTelp = "";
                        id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        if (cur1 != null)
                        {
                            if (cur1.moveToFirst())
                            {
                                noTelp = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if(noTelp == null)
                                    noTelp = "";
                            }
                            cur1.close();
                            cur1 = null;
                        }

                        cp = new Contact();
                        cp.setName(name);
                        cp.setPhoneNumber(noTelp);
                        list.add(cp);

                    } while (cur.moveToNext());
                }
                cur.close();
                cur = null;
            }
        }
        catch (Exception ex)
        {
            MobileApplication application = MobileApplication.instance;
            if (application != null)
                application.getAnalytics().trackEvent(this.context.getResources().getString(R.string.AnalyticsCategories_Contacts), this.context.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless), ex.getMessage(), 1L);
        }

        return list;
    }

    /**
     * Errors 0 and 1 are reported as PAYMENT_METHODS_ALLOWED without changing the stored methods;
     * other errors go out as PAYMENT_METHODS_FAILED with the code.
     */
    @Override
    public void IPaymentAllowedPaymentMethodsFailed(int error)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentAllowedPaymentMethodsFailed]");

        switch (error)
        {
            case 1:
            case 0:
                Intent i = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED");
                context.sendBroadcast(i);
                break;

            default:
                Intent fi = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED");
                fi.putExtra("Error", error);
                context.sendBroadcast(fi);
        }
    }

    public ArrayList getAllowedPaymentMethods()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".getAllowedPaymentsMethods] -> size: " + paymentMethods.size());
        return paymentMethods;
    }

    /**
     * The method list and currency are replaced before the broadcast, so a receiver reading them
     * sees the new values.
     */
    @Override
    public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency paymentCurrency, PaymentAllowedMethod[] paymentAllowedMethods)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentAllowedPaymentMethodsResult]");

        paymentMethods.clear();
        currency = paymentCurrency;

        for (int i = 0; i < paymentAllowedMethods.length; i++)
            paymentMethods.add(i, paymentAllowedMethods[i]);
        Intent i = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED");
        context.sendBroadcast(i);
    }

    @Override
    public void IPaymentCalculatedCostsFailed(int nError)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentCalculatedCostsFailed]");
        Intent fi = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED");
        fi.putExtra("Error", nError);
        context.sendBroadcast(fi);
    }

    /**
     * All amounts are passed on unchanged as long extras.
     */
    @Override
    public void IPaymentCalculatedCostsResult(long nFreeDays, long nCreditAmountCents, long nTransCostMilliCents, long nExclusiveAmount, long nVatCostMilliCents, long nVatPercentage, long nIncassoAmount)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentCalculatedCostsResult]");

        Intent i = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS");
        i.putExtra("FreeDays", nFreeDays);
        i.putExtra("CreditAmountCents", nCreditAmountCents);
        i.putExtra("TransCostMilliCents", nTransCostMilliCents);
        i.putExtra("ExclusiveAmount", nExclusiveAmount);
        i.putExtra("VatCostMilliCents", nVatCostMilliCents);
        i.putExtra("VatPercentage", nVatPercentage);
        i.putExtra("IncassoAmount", nIncassoAmount);
        context.sendBroadcast(i);
    }

    public String getPaymentRedirectUrl()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".getPaymentRedirectURL] -> url: " + paymentRedirectUrl);
        return paymentRedirectUrl;
    }

    /**
     * Joins the stored redirect parameters as a form body, encoding each value as UTF-8; name "a"
     * with value "x y" gives "a=x+y", and two parameters are joined with "&".
     */
    public String getPaymentRedirectPostData()
    {
        StringBuilder stringBuilder = new StringBuilder(350);
        ArrayList<String> params = new ArrayList<String>();

        try
        {
            for (Object param : paymentParameters)
            {
                PaymentRedirectParameter rp = (PaymentRedirectParameter) param;
                params.add(String.format(Locale.US, "%s=%s", rp.m_sName, URLEncoder.encode(rp.m_sValue, "utf-8")));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        boolean first = true;

        for (String parameter : params)
        {
            if (first)
                first = false;
            else
                stringBuilder.append("&");

            stringBuilder.append(parameter);
        }

        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".getPaymentRedirectPostData] -> parameters: " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * Returns the currency stored by the last allowed-methods result.
     */
    public PaymentCurrency getPaymentCurrency()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".getLabelPaymentCurrency] -> currency: " + currency.m_sDescription);

        return currency;
    }

    /**
     * Replaces the stored parameters and URL before broadcasting, so the receiver can read both
     * through the getters.
     */
    @Override
    public void IPaymentStartPaymentRedirect(String sRedirectURL, PaymentRedirectParameter[] parameters)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentRedirect] sRedirectURL: " + sRedirectURL);

        paymentParameters.clear();
        paymentRedirectUrl = sRedirectURL;

        for (int i = 0; i < parameters.length; i++)
        {
            paymentParameters.add(i, parameters[i]);
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] parameter[" + i + "]: name: " + parameters[i].m_sName + ", value: " + parameters[i].m_sValue );
        }

        Intent i = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT");
        context.sendBroadcast(i);
    }

    @Override
    public void IPaymentStartPaymentFailed(int nError)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentFailed]");
        Intent fi = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED");
        fi.putExtra("Error", nError);
        context.sendBroadcast(fi);
    }

    /**
     * Status, payment id and error are passed on as extras of PAYMENT_RESULT.
     */
    @Override
    public void IPaymentStartPaymentResult(int nStatus, long nPaymentID, int nError)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentResult] Status: " + nStatus + ", paymentId: " + nPaymentID + ", eError: " + nError);

        Intent i = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT");
        i.putExtra("Status", nStatus);
        i.putExtra("PaymentId", nPaymentID);
        i.putExtra("Error", nError);
        context.sendBroadcast(i);
    }

    private void handleSmsDeleted(final SmsBanner sms)
    {
        //NOP
    }

    /**
     * Adds an outgoing call log entry for a stored local access number;
     * getRunningLocalAccessNumber clears the stored values, so the entry is added once.
     */
    @Override
    public void updateLocalAccessCall()
    {
        final LocalAccessInfo localAccessInfo = getRunningLocalAccessNumber();

        if (localAccessInfo != null)
        {
            String sLocalAccessNumber = localAccessInfo.getNumber();
            String sLocalAccessName = localAccessInfo.getName();

            // Check if a local access number is stored in the activity
            if (sLocalAccessNumber != null && !sLocalAccessNumber.isEmpty())
            {
                // Stored local access number found, so insert entry to CallLog
                Logger.debug("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + sLocalAccessNumber + ", name: " + sLocalAccessName);
                PhoneCallLog.instance.insert(new Date(), CallLog.Calls.OUTGOING_TYPE, app.getAccountId(), sLocalAccessNumber, sLocalAccessName, null, null);
            }
        }
    }

}
