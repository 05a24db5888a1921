/*
 * Shows the phone's recent call history in a list and turns a tapped row into the selected number
 * on the numpad tab. Loading is asynchronous: initiateResolveCalls asks CallLogResolver for calls,
 * CallLogResolved runs off the UI thread and queues the result, and the posted updateListView
 * runnable drains the queue on the UI thread and rebuilds the adapter. As rows are drawn, each
 * distinct real number gets one contact lookup through ContactResolver, tracked in
 * mMatchedContacts under mResolutionSync. onDestroy cancels both kinds of request and nulls the
 * handler and the map, so later callbacks find nothing to act on.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import solredor.Jumblo.R;

public class HistoryActivity extends Activity implements CallLogResolver.CallLogReceiver, ContactResolver.ContactReceiver {
    ProgressDialog m_cProgressDialog = null;
    private ListView lv;  
    /**
     * Hands call arrays from the resolver's callback thread to the UI thread; each add in
     * CallLogResolved is followed by one post of updateListView, so take() here finds an element
     * and does not block the UI thread.
     */
    private LinkedBlockingQueue<CallLogResolver.Call[]> mCallsQueue = new LinkedBlockingQueue<CallLogResolver.Call[]>();
    
    Object mResolveSync = new Object(); // sync object
    CallLogResolver.AsyncResolveRequest mAsyncResolveRequest = null; // current *resolve* request
    Handler mHandler = new Handler();  // message pump of the UI thread
		
	/**
	 * Consumes exactly one queued array per run and rebuilds the list from it.
	 */
	private Runnable updateListView=new Runnable(){
        public void run() {
        	try
        	{
	        	CallLogResolver.Call []calls = mCallsQueue.take();        		
	        	fillView(calls);
        	} 
        	catch (InterruptedException e) {
        		Log.e("History", "exception", e);
			}
        }
    }; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.layout_history);

		// Starts the first load; onResume runs right after this, and the null check in
		// initiateResolveCalls keeps that from starting a second request.
		initiateResolveCalls();		
	}
	
	@Override
	public void onStart() {
		super.onStart();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	    
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// Reloads the history each time the activity returns to the foreground, unless a request
		// is still outstanding.
		initiateResolveCalls();	
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Contact lookups are cancelled first; afterwards mMatchedContacts is null, so getView and
		// ContactResolved skip their map work.
		stopResolving();
		
		synchronized(mResolveSync)
		{
			// Clearing the request under mResolveSync before the handler is nulled means a late
			// CallLogResolved sees no request and never posts to a null handler.
			if (mAsyncResolveRequest != null)
			{
				mAsyncResolveRequest.Cancel();
				mAsyncResolveRequest = null;
			}			
			
			mHandler.removeCallbacks(updateListView);
			mHandler = null;
		}	
	}	

	private void initiateResolveCalls()
	{ 
		synchronized(mResolveSync)
		{
			// Only one call-log request runs at a time; the field is reset to null in
			// CallLogResolved once results arrive.
			if (mAsyncResolveRequest == null)
			{				
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
			} 
		}
	}

	private void fillView(final  CallLogResolver.Call[] listCalls)
	{
		// The list keeps the array's order, so a row position also indexes listCalls in the click
		// handler.
		ArrayList<CallLogResolver.Call> callsArray = new ArrayList<CallLogResolver.Call>();
		for(CallLogResolver.Call c:listCalls)
		{
			callsArray.add(c);
		}
		 CallLogAdapter cAdapter   = new CallLogAdapter(HistoryActivity.this,R.layout.historyrow, callsArray);
		lv = (ListView)findViewById(R.id.ListViewHistory);
		lv.setAdapter(cAdapter);
		
		lv.setOnItemClickListener(
		new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a row copies that call's number into the kernel's selection and switches
				// to the numpad tab.
				CallLogResolver.Call call = listCalls[position];					
				CKernel.getInstance().SetSelectedPhoneNumber(call.PhoneNumber);
				CKernel.getInstance().ActivateNumpadTab();
			}
		}
		);
	}

	/**
	 * Per-number state of a contact lookup: the running request, if any, and the matches it
	 * returned.
	 */
	private class ContactResolution
	{
		public ContactResolver.AsyncResolveRequest ResolveRequest;
		public ContactResolver.Match[] Matches;
	}
	public class CallLogAdapter extends ArrayAdapter<CallLogResolver.Call>
	{
		private static final String tag = "CallLogAdapter";
		/**
		 * Row views are looked up again on every getView call, so these fields only hold the most
		 * recently bound row.
		 */
		private TextView viewName;
		private TextView viewDuration;
		private TextView viewNumber;
		private TextView viewDate;
		private ImageView imageType;
		private LinearLayout linearLayoutRow;
		
		private List<CallLogResolver.Call> calls;
		private int textViewResourceId;
		
		public CallLogAdapter(Context context, int textViewResourceId, List<CallLogResolver.Call> objects) 
		{
			super(context, textViewResourceId, objects);
			
			this.textViewResourceId = textViewResourceId;
			calls = objects;
		}

		public int getCount() 
		{
			return (calls == null) ? 0 : calls.size();
		}

		public CallLogResolver.Call getItem(int index) 
		{
			return (calls == null) ? null : calls.get(index);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row= convertView;
			// A recycled row is reused as is; only a missing one is inflated from the row layout.
			if( null == row )
			{
				LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row=inflater.inflate(textViewResourceId , parent, false);
			}
			final CallLogResolver.Call call = getItem(position);

			if (getItem(position)!=null)
			{				
				viewName = (TextView)row.findViewById(R.id.history_row_name);		
				viewDuration = (TextView)row.findViewById(R.id.history_row_duration);
				viewNumber = (TextView)row.findViewById(R.id.history_row_number);
				viewDate = (TextView)row.findViewById(R.id.history_row_ago);
				imageType = (ImageView)row.findViewById(R.id.history_row_icon_type);
								
				// Duration is always cleared, so a recycled row never shows a previous row's
				// value.
				viewDuration.setText("");			

				if (call.Name != null && !call.Name.contentEquals(""))
					viewName.setText(call.Name);
				else
					viewName.setText("Private");
				
				// Show the number and resolve its contact details if it is a real number
				if (call.PhoneNumber != null && !call.PhoneNumber.contentEquals("") && !call.PhoneNumber.contentEquals("-2") && !call.PhoneNumber.contentEquals("-1"))
				{
					viewNumber.setText(call.PhoneNumber);
					// Passing false starts a lookup only the first time a number is seen; later
					// rows with the same number reuse that entry.
					startResolvingMatch(call.PhoneNumber, false);
				}
				else
				{
					viewNumber.setText("");
				}				
				
				// Date
				Date now = new Date();
				// Calls under 24 hours old read as relative text: 90 minutes gives 5,400,000 ms,
				// hours 1, "1 hour ago"; 45 minutes gives hours 0, mins 45, "45 mins ago". Older
				// calls show the locale date string.
				long timeDiff = now.getTime() - call.Date.getTime();
				
				if (timeDiff < 86400000)
				{
					long hours = timeDiff / 3600000;
					long mins = timeDiff / 60000;
					
					String ago ="";					
					if (hours > 0)
						ago = String.format("%d hour%s ago", hours, (hours == 1) ? "" : "s");
					else
						ago = String.format("%d min%s ago", mins, (mins == 1) ? "" : "s");
					
					viewDate.setText(ago);
				}
				else				
					viewDate.setText(call.Date.toLocaleString());
				
				// Type
				switch (call.Type)
				{
				// Types other than these three set no icon, so a recycled row keeps whatever icon
				// it had.
				case CallLog.Calls.OUTGOING_TYPE:
					imageType.setImageResource(R.drawable.sym_call_outgoing);
					break;
				case CallLog.Calls.INCOMING_TYPE:
					imageType.setImageResource(R.drawable.sym_call_incoming);
					break;
				case CallLog.Calls.MISSED_TYPE:
					imageType.setImageResource(R.drawable.sym_call_missed);
					break;
				}				
			}
			return row;
		}
	}

	/**
	 * Keyed by phone number; set to null by stopResolving, and every user checks for null under
	 * mResolutionSync.
	 */
	private Hashtable<String, ContactResolution> mMatchedContacts = new Hashtable<String, ContactResolution>();
	private final Object mResolutionSync = new Object(); // locking
	@Override
	public void CallLogResolved(CallLogResolver.AsyncResolveRequest requestReference, CallLogResolver.Call[] calls)
	{
        synchronized (mResolveSync)
        {
        	// A null request means the activity was destroyed or the result was already taken, so
        	// the calls are dropped.
        	if (mAsyncResolveRequest != null)
        	{
        		// Queue first, then post, so the runnable always has data to take.
        		mCallsQueue.add(calls);
				mHandler.post(updateListView);
				mAsyncResolveRequest = null;
        	}
        }
	}
		
	/**
	 * Returns the first stored match for a number, or null when no lookup exists, none has
	 * finished, or it found nothing.
	 */
	private ContactResolver.Match getMatch(String phoneNumber)
		{
			synchronized(mResolutionSync)
			{
				if (mMatchedContacts != null)
				{
					ContactResolution res = mMatchedContacts.get(phoneNumber);
					
					if (res != null && res.Matches != null && res.Matches.length > 0)
						return res.Matches[0];
				}
				
				// not found
				return null;
			}
		}
		
		private void startResolvingMatch(String phoneNumber, boolean refresh)
		{
			synchronized(mResolutionSync)
			{
				if (mMatchedContacts != null)
				{
					ContactResolution res = mMatchedContacts.get(phoneNumber);
					
					// Add new entry?
					if (res == null)
					{
						// A new entry is stored before its request starts, so repeat calls for the
						// same number return early when refresh is false.
						res = new ContactResolution();
						mMatchedContacts.put(phoneNumber, res);
					}
					else if (!refresh)
					{
						return;
					}
					
					// Start a new resolution?
					if (res.ResolveRequest == null)
					{
						// With refresh true, an existing entry gets a new request only when no
						// earlier one is still running.
						res.ResolveRequest = ContactResolver.instance.ResolveContactAsync(this, phoneNumber);
					}
				}
			}
		}
		
		
		/**
		 * Cancels every running contact lookup and drops all results.
		 */
		private void stopResolving()
		{
			synchronized(mResolutionSync)
			{
				//
				// Stop any running activities
				//
				for (ContactResolution res : mMatchedContacts.values())
				{
					if (res != null)
					{							
						if (res.ResolveRequest != null)
						{
							res.ResolveRequest.Cancel();
							res.ResolveRequest = null;
						}
					}
					
					res.Matches = null;
				}					

				mMatchedContacts.clear();
				// After this, startResolvingMatch, getMatch and ContactResolved all skip their map
				// work.
				mMatchedContacts = null;
			}
		}
		
		@Override
		public void ContactResolved(ContactResolver.AsyncResolveRequest requestReference, ContactResolver.Match[] matches) {
			synchronized(mResolutionSync)
			{
				if (mMatchedContacts != null)
				{
					// The result is matched to its entry by the request's phone number; results
					// for numbers no longer in the map are ignored.
					ContactResolution res = mMatchedContacts.get(requestReference.GetPhoneNumber());
					if (res != null)
					{
						if (res.ResolveRequest != null)
						{
							// Clearing the request lets a later refresh start a new lookup for
							// this number.
							res.ResolveRequest = null;
						}
						res.Matches = matches;
					}
				}
			}
		}
}
