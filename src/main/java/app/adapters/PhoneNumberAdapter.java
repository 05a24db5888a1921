/*
 * Lists a contact's phone numbers or similar items, each with a label and a value. The constructor
 * sorts the list in place and, for a ContactDetailsFragment, resets that fragment's selected index
 * to 0 when the index exceeds the list size. getView then shows a checked radio image on the row
 * matching the fragment's selected index, and a background colour on the row set by
 * setHighlightPosition.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.sms.ui.ContactDetailsFragment;

import app.data.ContactItem;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import app.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneNumberAdapter  extends ArrayAdapter<ContactItem> {
	
	private Context context;
	private ArrayList items;
	private BaseFragment fragment;
	private int layoutResourceId;
	/**
	 * -1 means no row is highlighted; the value starts at -1 and changes only through
	 * setHighlightPosition.
	 */
	private int highlightPosition;
	
	public PhoneNumberAdapter(Context context, int layoutResourceId, ArrayList items, BaseFragment fragment) {
        super(context, layoutResourceId, items);

        this.items = items;
        this.context  = context;
        // Sorts the caller's list itself, because items refers to that same list.
        Collections.sort(this.items);
        this.layoutResourceId = layoutResourceId;
        this.fragment = fragment;
	        
	    if (this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
	    	if (this.items.size() < ((ContactDetailsFragment)this.fragment).getSelectedIndex()) {
	    		((ContactDetailsFragment)this.fragment).setSelectedIndex(0);
	        }
	    }
	        
	    this.highlightPosition = -1;
    }

	public void setHighlightPosition(int position) {
		this.highlightPosition = position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
        if(convertView == null) {
            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

    	TextView valueView = null;
    	TextView labelView = null;
    	ImageView radioImage = null;
        ContactItem item =  (ContactItem) items.get(position);
        
        if(item != null) {
        	valueView = convertView.findViewById(R.id.phone_row_text);
        	labelView = convertView.findViewById(R.id.phone_row_text_label);
        	// The radio image id is resolved by name at runtime; when the row has no such view,
        	// radioImage is null and the radio updates below are skipped.
        	radioImage = convertView.findViewById(this.fragment.getBaseResources().getIdentifier("phone_row_image", "id", context.getPackageName()));
        	
        	if (valueView != null) {
	        	 labelView.setText(item.label);
	             valueView.setText(item.value);
	             
                 if( this.fragment.getClass().getName() == ContactDetailsFragment.class.getName() ) {
                 	if (((ContactDetailsFragment)this.fragment).getSelectedIndex() == position && radioImage != null) {
                 		radioImage.setBackgroundResource(R.drawable.btn_radio_checked_24dp);
                 	} else if (radioImage != null) {
                 		// Resource 0 clears the background, so a recycled row does not keep
                 		// another row's check mark.
                 		radioImage.setBackgroundResource(0);
                 	}
                 }
        	}

        	ImageView optionsImage = convertView.findViewById(R.id.listview_row_contactdetails_detail_show_options);
        	if (optionsImage != null) {
        		optionsImage.setColorFilter(ResourceUtils.getColor(context, R.color.ContentImage));
        	}

        	// Every row gets a background here, either the highlight colour or transparent, so
        	// recycling never carries a highlight over to another row.
        	if (this.highlightPosition != -1 && this.highlightPosition == position) {
        		convertView.setBackgroundColor(ResourceUtils.getColor(context, R.color.DropdownlistBackground));
        	} else {
        		convertView.setBackgroundColor(ResourceUtils.getColor(context, android.R.color.transparent));
        	}
        }
        
        return convertView;
    }
	
}
