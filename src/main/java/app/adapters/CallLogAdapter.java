/*
 * Binds call-log entries to list rows, each showing a direction icon, an optional phone number and
 * a date and time. getView inflates a row only when no recycled view is passed, then reads the
 * entry through getItem, which returns null when the list is null.
 */
package app.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.PhoneCallLog;

import solredor.Jumblo.R;

import java.text.DateFormat;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter<PhoneCallLog.CallLogEntry>
{
	
	private Context context;
	private int layoutResourceId;
	private List<PhoneCallLog.CallLogEntry> items;
	/**
	 * These row views are looked up again and overwritten on each getView call, so they only ever
	 * hold the most recently bound row.
	 */
	private TextView phoneView;
	private TextView dateView;
	private ImageView typeIcon;
	/**
	 * When false, the number view is hidden on every row, whatever number the entry has.
	 */
	private boolean showPhoneNumber;

    public CallLogAdapter(Context context, int layoutResourceId, List<PhoneCallLog.CallLogEntry> items, boolean showPhoneNumber) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.items = items;
        this.showPhoneNumber = showPhoneNumber;
        this.context = context;
    }

    @Override
    public PhoneCallLog.CallLogEntry getItem(int position) {
    	if (items == null) {
    		return null;
    	}
    	
        return items.get(position);
    }

    @Override
    public int getCount() {
    	if (items == null) {
    		return 0;
    	}
    	
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        // A recycled row keeps the previous entry's texts, icon and visibility until they are set
        // again below.
        if(row == null) {
            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResourceId, parent, false);
        }
               
        PhoneCallLog.CallLogEntry r = getItem(position);
        if(r != null) {
             phoneView = row.findViewById(R.id.history_calls_row_textview_phonenumber);
             dateView = row.findViewById(R.id.history_calls_row_textview_date);
             
             typeIcon = row.findViewById(R.id.history_details_calls_row_imageview_type);
             
             // Incoming, outgoing and missed calls get their own icons. Any other type
             // leaves the icon exactly as the view already had it.
             switch(r.callType) {
             	case CallLog.Calls.INCOMING_TYPE: typeIcon.setImageResource(R.drawable.ic_call_ingoing_color_24dp);
             		break;
             	case CallLog.Calls.OUTGOING_TYPE: typeIcon.setImageResource(R.drawable.ic_call_outgoing_color_24dp);
             		break;
             	case CallLog.Calls.MISSED_TYPE: typeIcon.setImageResource(R.drawable.ic_call_missed_color_24dp);
             		break;
             	default:	
             		break;
             }
             
            // The number view is optional in the layout. When present, it is shown only if
            // showPhoneNumber is set and the number is non-empty; otherwise it is removed from
            // layout with GONE.
            if (phoneView != null) {
                if (showPhoneNumber && r.number != null  && !r.number.isEmpty()) {
                	phoneView.setVisibility(View.VISIBLE);
                    phoneView.setText(r.number);
                } else {
                	phoneView.setVisibility(View.GONE);
                }
            }

            // Date and time both use DateFormat.MEDIUM in the device's default locale.
            dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(r.date.getTime()));
        }
        
        return row;
    }
}
