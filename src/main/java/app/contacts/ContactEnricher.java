package app.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import logging.Logger;

import solredor.Jumblo.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Background enricher. After each update() it groups phone rows and app-specific rows by display
 * name. It then adds or deletes app rows, creates a raw contact in the app's account, or joins the
 * phone and app raw contacts into one aggregate. It only acts when update() is called, is slowed
 * by a backoff, and pauses at checkpoints while blocked.
 */
public class ContactEnricher extends ContactEnrichment {
    private Context context = null;
    // Used to wake the enricher when it receives an update or is cancelled
    private final Object updateLock = new Object();
    // Indicates whether we should exit the thread
    private boolean stopped = false;
    // Indicates whether there are pending changes to account data
    private boolean updatePending = false;
    // Used to wake the enricher when it is unblocked
    private final Object blockLock = new Object();
    // Indicates whether enrichment is blocked
    private boolean blocked = false;
    // Set when enrichment is unblocked
    private boolean released = false;
    // Last absolute time that the enricher run
    private long lastRunTime = 0;
    // Minimum time between runs in milliseconds, adjusted after each update
    private long backoffMillis = 10000;
    // Raw id of contacts record with current phone number
    private String phoneRawContactId = null;
    // Raw id of contacts record with current name
    private String nameRawContactId = null;
    // Id of contacts record with current phone number
    private String phoneContactId = null;
    // Id of contacts record with current name
    private String nameContactId = null;
    // Current contact name
    private String currentName = null;
    // Display name of the next row, used to detect when names change in cursor querying contacts
    private String nextName = null;
    //Thread that syncs contacts in background thread
    private Thread threadContactEnricher;

    /**
     * Helper function to apply contacts class operations array as a batch
     * @param operations - array of operations in application context
     * @return true - batch was applied, else false
     */
    private boolean applyBatch(ArrayList<ContentProviderOperation> operations) {
        // Both paths clear the list, so the back-reference indices of the next batch start at 0. A
        // failed batch is dropped, not retried.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            operations.clear();
            return true;
        } catch (Exception e) {
            Logger.debug("enrich thrd", "Batch process failed");
            operations.clear();
            return false;
        }
    }

    /**
     * Helper function to reset current values so we can start over for a new contact
     * @param numbers - phone numbers to reset
     * @param names - names to reset
     */
    private void resetPending(ArrayList<String> numbers, ArrayList<String> names) {
        phoneRawContactId = null;
        nameRawContactId = null;
        phoneContactId = null;
        nameContactId = null;
        currentName = null;
        nextName = null;
        numbers.clear();
        names.clear();
    }

    /**
     * Helper function that waits while contacts enrichment is blocked
     * and throws if enrichment was stopped
     */
    private void awaitUnblocked() throws InterruptedException {
        // waitForRelease returns once per release; the loop re-checks blocked in case block() was
        // called again. The stop check comes after waiting, so cancel(), which also unblocks, ends
        // a blocked pass with InterruptedException.
        while (blocked) {
            Logger.debug("enrich thrd", "checkBlock - blocked");
            waitForRelease();
            Logger.debug("enrich thrd", "checkBlock - unblocked");
        }
        if (stopped) {
            throw new InterruptedException("Contact enrichment was stopped");
        }
    }

    /**
     * This method synchronizes contacts in application context
     * comparing contacts list with contacts names in application context
     */
    private void syncContacts()
            throws InvalidObjectException, InterruptedException {
        // Collect information about phone, name raw contacts for aggregation
        ContentResolver resolver = context.getContentResolver();
        String accountType = context.getString(R.string.AccountType);
        String phoneType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        String nameType = context.getString(R.string.MimeType);
        String source = context.getString(R.string.app_name);

        // Get existing accounts for voip provider, if there are none, create one
        AccountManager manager = AccountManager.get(context.getApplicationContext());
        Account[] accts = manager.getAccountsByType(accountType);
        ContentValues values = new ContentValues();
        if (accts.length == 0) {
            Account account = new Account(source, accountType);
            // The exception propagates to run(), which logs it. The next update() tries again.
            if (!manager.addAccountExplicitly(account, "enrichContacts", null)) {
                throw new InvalidObjectException("Unable to create account");
            }

            // Make the ungrouped contacts of the new account visible
            ContentProviderClient provider = resolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
            values.clear();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
            if (provider != null) {
                try {
                    Uri uri = ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                    provider.insert(uri, values);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    provider.release();
                }
            }
            // Re-read so that accts[0] below refers to the account just added.
            accts = manager.getAccountsByType(accountType);
            ContentResolver.setSyncAutomatically(account, source, true);
        }
        // Upper bound on operations per batch. Back references are indices into a single batch, so
        // a new raw contact and the rows pointing at it must go into the same applyBatch call.
        final int MAX_BACK_REF = 480;
        ArrayList<String> amsmerged = new ArrayList<>();
        ArrayList<String> unmergedRecords = new ArrayList<>();
        ArrayList<String> newmerged = new ArrayList<>();
        ArrayList<String> oldmerged = new ArrayList<>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String[] projection = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME};
        int mimeTypeColumn = -1;
        int rawIdColumn = -1;
        int phoneColumn = -1;
        int nameColumn = -1;
        int contactIdColumn = -1;
        int displayNameColumn = -1;

        // Wait while enrichment is blocked
        awaitUnblocked();

        operations.clear();
        // Sorting by display name keeps all rows of one name adjacent. The grouping below depends
        // on that order, and different contacts with equal display names are handled as one group.
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.MIMETYPE + " = '" + phoneType + "' OR " +
                        ContactsContract.Data.MIMETYPE + " = '" + nameType + "'",
                null, ContactsContract.Data.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            mimeTypeColumn = cursor.getColumnIndex(projection[0]);
            rawIdColumn = cursor.getColumnIndex(projection[1]);
            phoneColumn = cursor.getColumnIndex(projection[2]);
            nameColumn = cursor.getColumnIndex(projection[3]);
            contactIdColumn = cursor.getColumnIndex(projection[4]);
            displayNameColumn = cursor.getColumnIndex(projection[5]);
        }

        // Step through the rows while we have room in our back reference array
        resetPending(unmergedRecords, amsmerged);
        String selection;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {

                    // Looks one row ahead: nextName holds the next row's name. On the
                    // last row it is set to "" so that the final group is always closed.
                    if (cursor.isLast()) {
                        currentName = cursor.getString(displayNameColumn);
                        nextName = "";
                    } else {
                        currentName = cursor.getString(displayNameColumn);
                        // Rows without a display name are skipped, except for the last row.
                        if (currentName == null) continue;
                        cursor.moveToNext();
                        nextName = cursor.getString(displayNameColumn);
                        // A null next name becomes "", which closes the current group.
                        if (nextName == null) nextName = "";
                        cursor.moveToPrevious();
                    }
                    // Collect the phone numbers and enrichment names of the current contact
                    if (cursor.getString(mimeTypeColumn).contentEquals(phoneType)) {
                        unmergedRecords.add(cursor.getString(phoneColumn));
                        // When a group has several rows of one kind, the ids of the last such row are
                        // kept.
                        phoneRawContactId = cursor.getString(rawIdColumn);
                        phoneContactId = cursor.getString(contactIdColumn);
                    } else if (cursor.getString(mimeTypeColumn).contentEquals(nameType)) {
                        amsmerged.add(cursor.getString(nameColumn));
                        nameRawContactId = cursor.getString(rawIdColumn);
                        nameContactId = cursor.getString(contactIdColumn);
                    }
                    // Since modifying data is an expensive operation, only build the list of changes
                    // when the names change.
                    if (!nextName.contentEquals(currentName)) {
                        // No phone or name record for this contact, start over with the next one
                        if ((phoneRawContactId == null) && (nameRawContactId == null)) {
                            resetPending(unmergedRecords, amsmerged);
                            continue;
                        }
                        // Remove duplicate phone numbers
                        HashSet<String> newSet = new HashSet<>();
                        // Removes duplicate numbers but loses their order. amsmerged is not
                        // deduplicated.
                        newSet.addAll(unmergedRecords);
                        unmergedRecords.clear();
                        unmergedRecords.addAll(newSet);

                        // identify modifications in auto merged contact information so that
                        // we may add phone numbers to and remove phone numbers from merged name records
                        newmerged.clear();
                        oldmerged.clear();
                        // Example: phone numbers {A, B} and app rows {B, C} give oldmerged {C} and
                        // newmerged {A}.
                        for (String element : amsmerged) {
                            if (unmergedRecords.contains(element) == false) {
                                oldmerged.add(element);
                            }
                        }
                        for (String element : unmergedRecords) {
                            if (amsmerged.contains(element) == false) {
                                newmerged.add(element);
                            }
                        }
                        // Apply the pending batch before it exceeds the back reference limit
                        if (((newmerged.size() + oldmerged.size() + operations.size() + 2) > MAX_BACK_REF)) {
                            // The +2 covers the raw contact and name inserts of the new-record branch.
                            // Example: 470 pending, 5 new and 4 old gives 481 > 480, so the pending
                            // batch is applied first.
                            awaitUnblocked();
                            if (!applyBatch(operations)) {
                                // applyBatch already cleared the list, so after a failure nothing
                                // more is applied in this pass.
                                break;
                            }
                        }
                        // The numbers already match. The only possible change is joining the two raw
                        // contacts.
                        if ((oldmerged.size() == 0) && (newmerged.size() == 0)) {
                            // Merge VOIP phones and names records if they are not already merged
                            if ((phoneRawContactId != null) && (nameRawContactId != null) &&
                                    !nameContactId.contentEquals(phoneContactId)) {
                                // Adds a KEEP_TOGETHER aggregation exception, only when both raw
                                // contacts exist and still sit in different contacts.
                                values.clear();
                                values.put(ContactsContract.AggregationExceptions.TYPE,
                                        ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                                values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                                        phoneRawContactId);
                                values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                                        nameRawContactId);
                                ContentProviderOperation.Builder builder =
                                        ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                                builder.withValues(values);
                                operations.add(builder.build());
                            }
                            resetPending(unmergedRecords, amsmerged);
                            continue;
                        } else {
                            // create new name record for pending name and add associated numbers to it
                            if ((amsmerged.size() == 0) && (nameRawContactId == null)) {
                                // No app row exists for this name. A raw contact is created in the
                                // first account of this type, and every number is attached to it.
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(ContactsContract.RawContacts.CONTENT_URI);
                                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accts[0].name);
                                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accts[0].type);
                                operations.add(builder.build());
                                // The rows below point at this index through a back reference. The +2
                                // margin in the size check keeps them in this batch.
                                int raw_contact_insert_index = operations.size() - 1;

                                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_insert_index);
                                // The name comes from the group's display name.
                                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, currentName);
                                operations.add(builder.build());

                                // Each number goes into DATA1 and DATA3, with the app name in DATA2.
                                // The other branch writes the same layout, and the delete selection
                                // below matches it.
                                for (String number : unmergedRecords) {
                                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_insert_index);
                                    builder.withValue(ContactsContract.Data.MIMETYPE, nameType);
                                    builder.withValue(ContactsContract.Data.DATA2, source);
                                    builder.withValue(ContactsContract.Data.DATA3, number);
                                    builder.withValue(ContactsContract.Data.DATA1, number);
                                    operations.add(builder.build());
                                }
                            } else {
                                // add changes to existing name to aggregated contacts list
                                for (String number : newmerged) {
                                    values.clear();
                                    // Identify name raw contact
                                    values.put(ContactsContract.Data.RAW_CONTACT_ID, nameRawContactId);
                                    // Set the enrichment mime type
                                    values.put(ContactsContract.Data.MIMETYPE, nameType);
                                    // Set the app name as source
                                    values.put(ContactsContract.Data.DATA2, source);
                                    // Store the number
                                    values.put(ContactsContract.Data.DATA3, number);
                                    // Place the phone in search data
                                    values.put(ContactsContract.Data.DATA1, number);
                                    // Build the operation
                                    ContentProviderOperation.Builder builder =
                                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                                    builder.withValues(values);
                                    operations.add(builder.build());
                                }
                                // Remove associations between removed phones and name
                                for (String number : oldmerged) {
                                    ContentProviderOperation.Builder builder =
                                            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                                    selection = "("+ContactsContract.Data.DATA1+" = ? OR " +
                                            ContactsContract.Data.DATA3+" = ?) AND " +
                                            ContactsContract.Data.DATA2+" = ? AND " +
                                            ContactsContract.Data.CONTACT_ID+" = ?";
                                    // Matches the number in DATA1 or DATA3, the app name in DATA2, and
                                    // the contact id of the app row.
                                    builder.withSelection(selection, new String[]{number, number, source, nameContactId});
                                    operations.add(builder.build());
                                }
                                // If we're done with the phone numbers remove the merged name record
                                if (unmergedRecords.size() == 0) {
                                    // Reached when the group has app rows but no phone number left.
                                    // The selection is by raw contact id, so only the app's raw
                                    // contact goes, not the others joined with it in that aggregate.
                                    ContentProviderOperation.Builder builder =
                                            ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
                                    selection = ContactsContract.RawContacts._ID+" = ?";
                                    builder.withSelection(selection, new String[]{nameRawContactId});
                                    operations.add(builder.build());
                                }
                            }
                        }
                        resetPending(unmergedRecords, amsmerged);
                    }
                }
                // Apply the remaining operations
                if (operations.size() > 0) {
                    // The result is ignored. A failure here only logs, and the next update tries
                    // again.
                    awaitUnblocked();
                    applyBatch(operations);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Helper function that waits until the contacts enricher is unblocked
     */
    private void waitForRelease() {
        synchronized (blockLock) {
            // Loops until unblock() sets released. Interrupts are logged and the wait continues.
            while (!released) {
                try {
                    blockLock.wait();
                } catch (InterruptedException e) {
                    Logger.error("waitOnBlockReleaseSignal", e);
                }
            }
            // Consumes the release, so the next block must be released again.
            released = false;
        }
    }

    /**
     * This method waits for an update signal and for the backoff time since the last run,
     * then adjusts the backoff.
     */
    private void waitForUpdate() {
        // Waits for update(), then waits until backoffMillis has passed since lastRunTime.
        // update() calls during that wait wake it early, and it then recomputes and keeps waiting.
        // The backoff doubles if the wait was needed and halves otherwise, within 10 s to 8 h
        // (28,800,000 ms).
        synchronized (updateLock) {
            long timeOut = -1;
            boolean timeToRun = false;
            do {
                // Wait for an update signal, or for the rest of the backoff once one was received
                if (!updatePending || (timeOut > -1)) {
                    do {
                        try {
                            if (timeOut == -1) {
                                updateLock.wait();
                            } else {
                                updateLock.wait(timeOut);
                            }
                        } catch (InterruptedException e) {
                            Logger.error("waitOnUpdateSignal", e);
                        }
                    } while (!updatePending);
                }
                // Example: backoff 10000 and last run 4000 ms ago gives 6000, so it waits 6 s and
                // then doubles to 20000. With lastRunTime 0 the value is negative, so the first
                // update runs at once.
                timeOut = System.currentTimeMillis() - lastRunTime;
                timeOut = backoffMillis - timeOut;
                if (timeOut > 0) {
                    timeToRun = true;
                }
            } while (!stopped && timeOut > 0);
            // Indicate that we received a valid update
            updatePending = false;

            // Double the backoffMillis if an update came before it expired, else halve it
            if (timeToRun) {
                backoffMillis *= 2;
                if (backoffMillis > 8 * 60 * 60 * 1000) {
                    backoffMillis = 8 * 60 * 60 * 1000;
                }
            } else {
                backoffMillis /= 2;
                if (backoffMillis < 10000) {
                    backoffMillis = 10000;
                }
            }
        }
    }

    /**
     * This method blocks the contacts enrichment thread
     */
    @Override
    public void block() {
        Logger.debug("enrich thrd", "Block");
        synchronized (blockLock) {
            // Takes effect only at awaitUnblocked checkpoints: before the query, before a mid-pass
            // flush, and before the final apply. Resetting released stops an earlier unblock from
            // letting the thread through.
            blocked = true;
            released = false;
        }
    }

    /**
     * This method stops the contacts enrichment thread
     */
    @Override
    public void cancel() {
        Logger.debug("enrich thrd", "Cancel");
        // updatePending is set too, so a thread inside waitForUpdate leaves its wait loop and sees
        // stopped.
        synchronized (updateLock) {
            updatePending = true;
            stopped = true;
            updateLock.notifyAll();
        }
        // Frees a thread waiting in waitForRelease, so awaitUnblocked can throw and end the pass.
        unblock();
    }

    /**
     * This method starts the contacts enrichment thread
     */
    @Override
    public void start(Context context) {
        // Each call starts a new thread that does nothing until update() is called.
        this.context = context;
        stopped = false;
        threadContactEnricher = new Thread (new Runnable() {
            @Override
            public void run() {

                try {
                    while (!stopped) {
                        waitForUpdate();

                        if (stopped)
                            break;

                        try {
                            Logger.debug("enrich thrd", "Start");
                            syncContacts();
                            Logger.debug("enrich thrd", "Done");
                            // Set only after a pass finishes, so a failed pass does not delay the
                            // next one through the backoff.
                            lastRunTime = System.currentTimeMillis();
                        } catch (Throwable t) {
                            // Errors end only this pass, and the thread keeps waiting for updates.
                            // A stop during a pass ends up here and then leaves the loop.
                            Logger.error("Exception while enriching contacts", t);
                        }
                    }
                } catch (Throwable t) {
                    Logger.error("Exception while running enriching contacts thread", t);
                }
            }
        });
        threadContactEnricher.setPriority(Thread.MIN_PRIORITY);
        threadContactEnricher.start();
    }

    /**
     * This method releases the blocked contacts enrichment thread
     */
    @Override
    public void unblock() {
        Logger.debug("enrich thrd", "Unblock");
        synchronized (blockLock) {
            blocked = false;
            released = true;
            // notify is enough because only the enricher thread waits on blockLock.
            blockLock.notify();
        }
    }

    /**
     * This method notifies the contacts enrichment thread of account modifications
     */
    @Override
    public void update() {
        Logger.debug("enrich thrd", "Update");
        synchronized (updateLock) {
            updatePending = true;
            // Repeated calls before the thread wakes collapse into one pass.
            updateLock.notify();
        }
    }
}
