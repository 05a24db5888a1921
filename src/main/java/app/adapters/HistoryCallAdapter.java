/*
 * Binds call-history entries to rows that show a contact name with a repeat count, an optional
 * number and a date and time. When history sorting is enabled in the app settings, the constructor
 * also records section titles in sectionTitles, keyed by row position: today, yesterday and older.
 * getView reuses recycled rows and looks up the number view by resource name at runtime, so
 * layouts without that view still work.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.call.AppSettings;
import app.call.CallHistoryModel;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class HistoryCallAdapter extends ArrayAdapter<CallHistoryModel.CallEntry>
{
	
	private int layoutResourceId;
	private List<CallHistoryModel.CallEntry> items;
	private BaseFragment fragment;
	private Context context;
	private MobileVoipApplication application;
	/**
	 * Maps a row position to a section title. It is filled only in the constructor, and only when
	 * sort_history is enabled.
	 */
	private SparseArray sectionTitles = new SparseArray();

    public HistoryCallAdapter(Context context, int layoutResourceId, List<CallHistoryModel.CallEntry> items, BaseFragment fragment) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.items = items;
        this.context  = context;
        this.fragment = fragment;
    	// The fragment must already be attached to an activity, because its application is read
    	// here.
    	this.application = (MobileVoipApplication) this.fragment.getActivity().getApplication();
    	
    	if(this.application.settings.isEnabled(AppSettings.SettingKey.sort_history)) {

			GregorianCalendar aGC = new GregorianCalendar();
			// setup dates, encoded as year * 10000 + month * 100 + day
			int intToday     = aGC.get(Calendar.YEAR) * 10000 + aGC.get(Calendar.MONTH) * 100 + aGC.get(Calendar.DAY_OF_MONTH);
			aGC.add(Calendar.DATE, -1);
			int intYesterDay = aGC.get(Calendar.YEAR) * 10000 + aGC.get(Calendar.MONTH) * 100 + aGC.get(Calendar.DAY_OF_MONTH);
			boolean bToday 	   = false;
			boolean bYesterDay = false;
			
			int i = 0;
			// Only the first entry from today and the first from yesterday get a title. The first
			// entry from any other day gets the older title and ends the loop, so no titles follow
			// it.
			for (CallHistoryModel.CallEntry callEntry : items) {
				if (callEntry != null && callEntry.date != null) {
					int intDate = callEntry.date.get(Calendar.YEAR) * 10000 + callEntry.date.get(Calendar.MONTH) * 100 + callEntry.date.get(Calendar.DAY_OF_MONTH);
					if (intDate == intToday)
					{
	                    if (!bToday)
	                    {
	                    	sectionTitles.put(i, fragment.getBaseResources().getString(R.string.HistoryActivity_today));
	                    	bToday = true;
	                    }
					}
					else if (intDate == intYesterDay)
					{
	                    if (!bYesterDay)
	                    {
	                    	sectionTitles.put(i, fragment.getBaseResources().getString(R.string.HistoryActivity_yesterday));
	                    	bYesterDay = true;
	                    }
					}
					else
					{
                    	sectionTitles.put(i, fragment.getBaseResources().getString(R.string.HistoryActivity_older));
                    	break;
					}
				}
				// The index advances even for null entries or null dates, which keeps the keys
				// equal to list positions.
				i++;
			}
		}
    }

    @Override
    public CallHistoryModel.CallEntry getItem(int position) {
    	if (items == null) {
    		return null;
    	}
    	
        return this.items.get(position);
    }

    @Override
    public int getCount() {
    	if (items == null) {
    		return 0;
    	}
    	
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        if(row == null) {
            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResourceId, parent, false);
        }
               
        CallHistoryModel.CallEntry entry = this.getItem(position);
        
        if(entry != null) {
            TextView txtViewContactName = row.findViewById(R.id.history_calls_row_textview_contact);
            TextView txtViewDate = row.findViewById(R.id.history_calls_row_textview_date);
            TextView txtViewPhoneNumber = null;
            
            // getIdentifier returns 0 when no such id exists in the package, which leaves the
            // number view null.
            int numberViewId = fragment.getBaseResources().getIdentifier("history_calls_row_textview_number", "id", this.application.getPackageName());

            if (numberViewId != 0) {
            	txtViewPhoneNumber = row.findViewById(numberViewId);
            }
            if (entry.count > 1) {
            	// Locale.US keeps the count in ASCII digits; an entry with count 3 shows as the
            	// name followed by (3).
            	txtViewContactName.setText(String.format(Locale.US, "%s (%d)", entry.name, entry.count));
            } else {
            	txtViewContactName.setText(entry.name);
            }
            
            if (txtViewPhoneNumber != null) {
            	txtViewPhoneNumber.setText(entry.number);
            	
            	// The number is shown only when the name is not the number itself and is not the
            	// literal Private.
            	if (entry.name.compareTo(entry.number) != 0 && entry.name.compareTo("Private") != 0) {
            		txtViewPhoneNumber.setVisibility(View.VISIBLE);
            	} else {
            		txtViewPhoneNumber.setVisibility(View.GONE);
            	}
            }
            
            txtViewDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(entry.date.getTime()));
            
        }
        
        return row;
    }
}
