package solredor.MobileVoip;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallLogResolver {

	/** Thread safe singleton instance of the CallLogResolver */
	public static final CallLogResolver instance = new CallLogResolver();
	/**
	 * With this value no LIMIT clause is added to the call log query.
	 */
	public static final int NO_MAX_LIMIT = -1;
	
	private Context mContext;
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads;
	/**
	 * The latest result of any request. It is shared by all requests and is null until one has
	 * finished.
	 */
	private Call[] cachedCalls;
	
	private CallLogResolver(){
		mContext = null;
		mRunningThreads = new HashMap<CallLogResolver.AsyncResolveRequest, Thread>();
		cachedCalls = null;
	}
	
	/** Initialize the CallLogResolver */
	public void Start(Context context){
		mContext = context;
	}

	/**
	 * Resolve calls asynchronously and return AsyncResolveRequest
	 * for managing the background processing of the calls. 
	 * 
	 *@param callbackReceiver CallLogReceiver using this method
	 *@return AsyncResolveRequest service interface
	 */
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver){
		return ResolveCallsAsync(callbackReceiver, NO_MAX_LIMIT);
	}
	
	
	/**
	 * Resolve calls asynchronously and return AsyncResolveRequest
	 * for managing the background processing of the calls.
	 * 
	 *@param callbackReceiver CallLogReceiver using this method
	 *@param max maximum number of items to return
	 *@return AsyncResolveRequest service interface
	 */
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver, int max){
		
		AsyncResolveRequest request = new AsyncResolveRequest(callbackReceiver, max);
		
		// The thread is put in the map under the lock before it starts. stopped() takes the same
		// lock, so a fast request cannot remove itself before it was added.
		synchronized(mRunningThreads){
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
			return request;
		}
	}
	
	
	private synchronized void setCachedCalls(Call[] calls){
		this.cachedCalls = calls;
	}
	
	private synchronized Call[] getCachedCalls(){
		return this.cachedCalls;
	}
	
	private void stopped(AsyncResolveRequest asyncResolveRequest) {
		synchronized (mRunningThreads){
			mRunningThreads.remove(asyncResolveRequest);
		}
	}
	
	/** Stops and disposes the CallLogResolver */
	@SuppressWarnings("deprecation")
	public void Stop(){		
		synchronized(mRunningThreads){
	
			// Stop all threads
			for(AsyncResolveRequest request: mRunningThreads.keySet()){
				// A failure on one thread is traced and the loop goes on, so every remaining
				// thread is still stopped and the map is cleared.
				try{
					request.Cancel();
					mRunningThreads.get(request).interrupt();
				}
				catch(Throwable th){
					/* An exception might occur. We don't want
					   it to disturb. No threads is not good, but a dead application is worst :P */
					Debug.Trace(this, "Stop - Thorwable caught: %s", th.toString());
				}
			}
			
			mRunningThreads.clear();
		}
	}
	
	
	/** 
	 * Interface to get results from the CallLogResolver 
	 */
	public interface CallLogReceiver {
		public void CallLogResolved(AsyncResolveRequest request, Call[] calls);
	}
	
	
	
	
	/**
	 * Holds all call data. 
	 * Used to make objects persistent outside content resolves cursors
	 */
	public class Call {
		public String Name;
		public String PhoneNumber;
		public int Type;
		public long Duration;
		public Date Date;
		
		public Call(String name, String phoneNumber, int type, long duration, Date date){
			Name = name;
			PhoneNumber = phoneNumber;
			Type = type;
			Duration = duration;
			Date = date;
		}
	}
	
	
	public class AsyncResolveRequest implements Runnable {
		
		// mSync is used to synchronize on
		private Object mSync;		
		
		private CallLogReceiver mReceiver;
		private int mMax;
		
		
		public AsyncResolveRequest(CallLogReceiver receiver){
			mSync = new Object();
			mReceiver = receiver;
			mMax = NO_MAX_LIMIT;
		}
		
		public AsyncResolveRequest(CallLogReceiver receiver, int max){
			mSync = new Object();
			mReceiver = receiver;
			mMax = max;	
		}
		
		/** Nullifies the CallLogReceiver.
		 * Thus cancels the request, but the result could still come in
		 * during cancel actions.
		 * When the receiver is null, the CallLogReceiver is not called.
		 */
		public void Cancel(){
			// The receiver is read once under mSync in run(). A Cancel after that read does not
			// stop the callback that is already under way.
			synchronized(mSync){
				mReceiver = null;
			}
		}
	
		public CallLogReceiver GetReceiver(){
			synchronized(mSync){
				return mReceiver;
			}
		}
		
		public Call[] CachedCalls(){
			return getCachedCalls();
		}
		
		@Override
		public void run() {
			try{
				Call[] calls =  getRecentCalls();
				
				if(calls != null){
					
					CallLogReceiver receiver = GetReceiver();
			
					if(receiver != null){
						receiver.CallLogResolved(this, calls);
					}	
				}
			}
			catch (Throwable t){
				Debug.Trace(this,"run - Caught: %s", t.toString());
				t.printStackTrace();
			}
			
			// This runs after success and after any caught Throwable, so a finished request always
			// leaves mRunningThreads.
			CallLogResolver.instance.stopped(this);
			mReceiver = null; // Prevent cyclic references
		}
		
		
		private Call[] getRecentCalls(){
			List<Call> calls = new ArrayList<Call>();		
			
			// Example: mMax = 20 gives the sort order "date DESC LIMIT 20". With NO_MAX_LIMIT it
			// is just "date DESC".
			ContentResolver cr = CallLogResolver.instance.mContext.getContentResolver();

			// If no maximum, an empty string as limit is used. Otherwise the class LIMIT format.
			String limit = "" + ((mMax == NO_MAX_LIMIT) ? "" :  String.format(" LIMIT %d", mMax));

			Cursor c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, 
					CallLog.Calls.DATE + " DESC" + limit);
			
			int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
			int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
			int typeColumn = c.getColumnIndex(CallLog.Calls.TYPE);
			int nameColumn = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
			int durationColumn  = c.getColumnIndex(CallLog.Calls.DURATION);
			
			
			// Call log exists?
			if (c.getCount() > 0)
			{
			    while (c.moveToNext()) {
			    	String name = c.getString(nameColumn);
			    	String number = c.getString(numberColumn);			    	
			    	int type = c.getInt(typeColumn);
			    	long duration = c.getLong(durationColumn);
			    	long date = c.getLong(dateColumn);
			    	calls.add(new Call(name, number, type, duration, new Date(date)));
			    }
			}
			 
			c.close();
					
			// An empty call log gives an empty array, never null. It still replaces the shared
			// cache.
			Call[] results = new Call[calls.size()];
			results = calls.toArray(results);
			setCachedCalls(results);
			
			return results;
		}
	}
}
