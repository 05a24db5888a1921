/*
 * Shows filter options, with the selected one highlighted. Both the closed view and the drop-down
 * use getRowView, which inflates the fixed filter row layout when needed and colours the
 * background and text from each FilterItem's selected flag. setSelectedPosition sets those flags
 * so that at most one item is selected.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.data.FilterItem;

import solredor.Jumblo.R;

import app.util.ResourceUtils;

import java.util.ArrayList;

public class FilterAdapter extends ArrayAdapter<FilterItem>
{
	
	Context context; 
    private ArrayList items;

    public FilterAdapter (Context context, int layoutResourceId, ArrayList items) {
        super(context, layoutResourceId, items);

        this.items = items;
        this.context = context;
    }


    private View getRowView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null) {
            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(R.layout.action_contact_filter, parent, false);
        }
        
        if(convertView != null) {
            TextView textItem = convertView.findViewById(R.id.action_filter_name);
            // Items are cast to FilterItem, so the list must hold only FilterItem objects.
            FilterItem fi =  (FilterItem) items.get(position);

            if (fi != null) {
            	textItem.setText(fi.getName());
            	// Both branches set the selected state and colours, so a recycled row never keeps
            	// the previous item's highlight.
            	if (fi.isSelected()) {
            		
            		convertView.setSelected(true);
            		convertView.setBackgroundColor(ResourceUtils.getColor(this.context, R.color.DropdownlistSelected));
            		
            		textItem.setTextColor(ResourceUtils.getColor(this.context, R.color.ListTextSelected));
            	} else {
            		convertView.setSelected(false);
            		convertView.setBackgroundColor(ResourceUtils.getColor(this.context, R.color.DropdownlistBackground));
            		textItem.setTextColor(ResourceUtils.getColor(this.context, R.color.ListText));
            	}
            }
        }

        return convertView;
    }
    
    /**
     * Walks all items and marks only the one at index pos; a pos outside the list clears every
     * selection. Rows show the change only when they are next bound.
     */
    public void setSelectedPosition (int pos) {

    	int i = 0;
    	for (Object item : this.items) {
    		FilterItem fi = (FilterItem)item;
    		if (i  == pos) {
    			fi.setSelected(true);
    		} else {
    			fi.setSelected(false);
    		}
    		
    		i++;
    	}
    }
    
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }
}
