/*
 * Finds which device contacts own a given phone number, using one background thread per request.
 * ResolveContactAsync creates an AsyncResolveRequest, records it with its thread in a map and
 * starts it. The thread scans every contact's phone numbers, compares their digit-only forms with
 * the search, hands any matches to the request's ContactReceiver and then removes itself from the
 * map. The shared singleton must be given a Context through Start before requests run, because
 * each request reads it to reach the content resolver; Stop cancels and interrupts the requests
 * still recorded.
 */
package solredor.MobileVoip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import solredor.Data.ContactData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactResolver {
	
	/**
	 * One contact phone number that matched; TrimmedPhoneNumber holds the digit-only form used for
	 * matching and for ranking end matches.
	 */
	public class Match {

		public String Id;
		public String Name;
		public String PhoneNumber;
		public String TrimmedPhoneNumber;
		public Bitmap Picture;

		public Match(String id, String name, String phoneNumber, String trimmedPhoneNumber, Bitmap picture) {
			Id = id;
			Name = name;
			PhoneNumber = phoneNumber;
			TrimmedPhoneNumber = trimmedPhoneNumber;
			Picture = picture;
		}

		@Override
		public String toString() {
			return String.format("Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", Id, Name, PhoneNumber, Picture);
		}
	}

	/**
	 * mSync guards only the receiver reference, so Cancel on one thread and GetReceiver on the
	 * worker thread see a consistent value; a cancelled request still runs its search.
	 */
	public class AsyncResolveRequest implements Runnable {

		private Object mSync = new Object();
		private ContactReceiver mContactReceiver;
		private String mPhoneNumber;

		public AsyncResolveRequest(ContactReceiver receiver, String phoneNumber) {
			mContactReceiver = receiver;
			mPhoneNumber = phoneNumber;
		}

		public String GetPhoneNumber() { return(mPhoneNumber); }

		public void Cancel() { 
			synchronized (mSync) { 
				mContactReceiver = null; 
			}
		}

		public ContactReceiver GetReceiver() {
			synchronized (mSync) {
				return(mContactReceiver);
			}
		}

		public void run() {
			try {
				//Find the matches
				Match [] aMatches = findMatches(mPhoneNumber);
				//Send them through
				if (aMatches != null) {
					// The receiver is read just before delivery, so a Cancel that lands earlier
					// suppresses the callback; ContactResolved runs on this worker thread, not the
					// UI thread.
					ContactReceiver cContactReceiver = GetReceiver();
					if (cContactReceiver != null) {
						cContactReceiver.ContactResolved(this, aMatches);
					}
				}
			} catch (Throwable t) {
				// Failures are traced and swallowed, so execution reaches the map removal below
				// even when the search throws.
				Debug.Trace(this, "run - Caught: %s", t.toString());
			}
			//Unregister the request
			instance.stopped(this);
			mContactReceiver = null;
		}    

		private Match[] findMatches(String strPhoneNumber) {

			///////////////////////////////////
			//Declare and initialize
			///////////////////////////////////
			List<Match> lstMatches = null;
			// Full matches are numbers whose digit-only form equals the search's; end matches are
			// numbers of more than four digits that the search's digit-only form ends with.
			List<Match> lstFullMatches = new ArrayList<Match>();
			List<Match> lstEndMatches = new ArrayList<Match>();
			String sOnlyNumericPhoneNumber = getTrimmedPhoneNumber(strPhoneNumber);

			//Query all contacts from the content-resolver
			ContentResolver cr = instance.mContext.getContentResolver();
			// Every contact is read, ordered by display name, so each match list starts in name
			// order.
			Cursor curContacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
			if (curContacts.getCount() > 0) {
				///////////////////////////////////
				//Loop through all contacts
				///////////////////////////////////
				while (curContacts.moveToNext()) {

					//Create some local consts
					String sId = curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts._ID)); 
					String sName = curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					//Create a contact-data-object
					ContactData cContactData = new ContactData();
					cContactData.setName(sName);

					//Get the telephone-numbers
					if (Integer.parseInt(curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

						//Query
						Cursor curPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ sId }, null);
						// Only contacts whose HAS_PHONE_NUMBER is above zero get this second
						// query, which selects the contact's phone rows by binding its id as the
						// argument.
						while (curPhones.moveToNext()) {
							///////////////////////////////////
							//Get the number
							///////////////////////////////////
							int iColumnIndex = curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							if (iColumnIndex != -1) {
								String sNumber = curPhones.getString(iColumnIndex);
								if (sNumber.length() > 0) {
									//Trim away not digits
									String sTrimmedNumber = getTrimmedPhoneNumber(sNumber);
									// E.g. a search for "+31 20 1234567" trims to "31201234567"; a
									// contact number "020-1234567" trims to "201234567", which is
									// not equal but is a nine-digit suffix, so it becomes an end
									// match.
									if (sOnlyNumericPhoneNumber.contentEquals(sTrimmedNumber)) {
										//Full match!
										Match cFullMatch = new Match(sId, sName, sNumber, sTrimmedNumber, loadContactPhoto(cr, sId));
										// The photo is loaded for every match, so a contact with
										// several matching numbers has its photo decoded once per
										// number.
										lstFullMatches.add(cFullMatch);
										//Dbg.
										Debug.Trace(this, "findMatch - Full Match=%s", cFullMatch);
									} else {
										//Check for end.match
										if (sTrimmedNumber.length() > 4) {
											//(otherwise, too many possible matches)
											if (sOnlyNumericPhoneNumber.endsWith(sTrimmedNumber)) {
												//End match!
												Match cEndMatch = new Match(sId, sName, sNumber, sTrimmedNumber, loadContactPhoto(cr, sId));
												lstEndMatches.add(cEndMatch);
												//Dbg.
												Debug.Trace(this, "findMatch - End Match=%s", cEndMatch);
											}
										}
									}
								} //sNumber not empty
							}
						} //Phone-number loop
						curPhones.close();
					} //Has phone number
				} //Contact-loop
			} //Contact count  > 0

			//Close the contacts cursor
			curContacts.close();

			///////////////////////////////////
			//Derive result
			///////////////////////////////////
			if ((lstFullMatches.size() == 0) && (lstEndMatches.size() > 0)) {
				//Sort the end-match list, longest number first
				Collections.sort(lstEndMatches, new Comparator<Match>()
						{ public int compare(Match lhs, Match rhs) { 
							// End matches are used only when there is no full match; they are
							// sorted so the longest trimmed number comes first.
							return(rhs.TrimmedPhoneNumber.length() - lhs.TrimmedPhoneNumber.length()); 
						} });
				//Drop end-matches whose number is a suffix of another end-match
				List<Match> lstToBeDeleted = new ArrayList<Match>();
				for (Match cMatch1 : lstEndMatches) {
					if (!lstToBeDeleted.contains(cMatch1)) {
						for (Match cMatch2 : lstEndMatches) {
							if (cMatch1 != cMatch2) {
								// A shorter end match is dropped when a longer one ends with it,
								// e.g. "1234567" gives way to "201234567"; equal-length numbers
								// are both kept since the length test is strict, and removal
								// compares Match objects by identity because Match does not
								// override equals.
								if (cMatch2.TrimmedPhoneNumber.length() > cMatch1.TrimmedPhoneNumber.length() && cMatch2.TrimmedPhoneNumber.endsWith(cMatch1.TrimmedPhoneNumber)) {
									lstToBeDeleted.add(cMatch1);
								}
							}
						}
					}
				}
				//Delete
				lstEndMatches.removeAll(lstToBeDeleted);
				lstMatches = lstEndMatches;
			} else if (lstFullMatches.size() > 0){
				lstMatches = lstFullMatches;
			}

			///////////////////////////////////
			//Convert into array
			///////////////////////////////////
			Match [] aMatches = null;
			// With no match of either kind the result is null rather than an empty array, which
			// run treats as nothing to deliver.
			if ((lstMatches != null) && (lstMatches.size() > 0)) {
				Match[] aEmptySet = new Match[lstMatches.size()];
				aMatches = lstMatches.toArray(aEmptySet);
			}
			return(aMatches);
		}

		private Bitmap loadContactPhoto(ContentResolver cr, String sId) {
			Bitmap cContactPicture = null;
			// A bad id or a photo read failure is traced and yields null, so the match is still
			// reported without a picture.
			try {
				//Convert to long
				long lId = Long.parseLong(sId);
				//Load the picture
				cContactPicture = loadContactPhoto(cr, lId);
			} catch (Throwable t) {
				//Dbg. trace
				Debug.Trace(this, "findMatch - Throwable caught: %s", t.toString());
			}
			return(cContactPicture);
		}

		private Bitmap loadContactPhoto(ContentResolver cr, long id) throws IOException {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
			// openContactPhotoInputStream returns null for a contact without a photo; the finally
			// block closes the stream even if decoding throws.
			if (input == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		}

		public String getTrimmedPhoneNumber(String strPhoneNumber) { 
			///////////////////////////////////
			//Removes any not digit char - from the number
			//If number starts with zero's, that is also trimmed.
			//!!! It makes no difference, if the number is local or +international - when returns any start '+' is lost !!!  
			///////////////////////////////////
			//<-
			String sTrimmedPhoneNumber = null;
			if (strPhoneNumber == null)
				sTrimmedPhoneNumber = null;
			else {
				StringBuffer strBuff = new StringBuffer();
				boolean bFirstZeroPassed = false;
				// Keeps digits only and drops each zero before the first non-zero digit, while
				// later zeros stay: "+0031 (0)20" gives "31020"; null stays null, and input with
				// no non-zero digit gives an empty string.
				for (int iIndex = 0; iIndex < strPhoneNumber.length(); iIndex++) {
					char cChar = strPhoneNumber.charAt(iIndex);
					if (Character.isDigit(cChar)) {
						if ((!bFirstZeroPassed) && (cChar == '0')) {
							continue;
						} else {
							bFirstZeroPassed = true;
							strBuff.append(cChar);
						}
					}
				}
				sTrimmedPhoneNumber = strBuff.toString();
			}
			//->
			return(sTrimmedPhoneNumber);
		}
	}

	/**
	 * ContactResolved is called on the request's worker thread and carries the request itself, so
	 * a caller can tell which lookup the matches answer.
	 */
	public interface ContactReceiver {
		public void ContactResolved(AsyncResolveRequest cResolve, Match [] aMatches);
	}

	public static final ContactResolver instance = new ContactResolver();

	private Context mContext = null;
	/**
	 * Maps each running request to its thread; every access synchronizes on the map itself.
	 */
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads = new HashMap<ContactResolver.AsyncResolveRequest, Thread>();

	private ContactResolver() {
	}

	public void Start(Context cContext) {
		mContext = cContext;
	}

	/**
	 * The thread is started inside the lock after its entry is added, so a request that finishes
	 * at once waits in stopped until the entry exists and its removal is not lost.
	 */
	public AsyncResolveRequest ResolveContactAsync(ContactReceiver mContactReceiver, String strPhoneNumber) {
		//Create the async-request
		AsyncResolveRequest cAsyncResolveRequest = new AsyncResolveRequest(mContactReceiver, strPhoneNumber);
		//Synchonized
		synchronized(mRunningThreads) {
			//Create the thread
			Thread thread = new Thread(cAsyncResolveRequest);
			//Map thread with the request
			mRunningThreads.put(cAsyncResolveRequest, thread);
			//Start the thread
			thread.start();
		}
		return(cAsyncResolveRequest);
	}

	private void stopped(AsyncResolveRequest asyncResolveRequest) {
		synchronized(mRunningThreads) {
			mRunningThreads.remove(asyncResolveRequest);
		}
	}

	public void Stop() {
		synchronized(mRunningThreads) {
			///////////////////////////////////
			//Stop the threads, and clear the map
			///////////////////////////////////
			Iterator<AsyncResolveRequest> iterRequests = mRunningThreads.keySet().iterator();
			// Each request's receiver is cleared and its thread interrupted, and a failure on one
			// request is traced without ending the loop; the lock makes finishing threads wait in
			// stopped, whose removal then finds the map already cleared.
			while(iterRequests.hasNext()) {
				try {
					AsyncResolveRequest cRequest = iterRequests.next();
					cRequest.Cancel();
					mRunningThreads.get(cRequest).interrupt();
				} catch (Throwable t) {
					Debug.Trace(this, "Stop - Thorwable caught: %s", t.toString());
				}
			}
			///////////////////////////////////
			//Clear the map
			///////////////////////////////////
			mRunningThreads.clear();
		}
	}
}
