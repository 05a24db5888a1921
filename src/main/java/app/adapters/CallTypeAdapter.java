/*
 * Feeds CallTypeItem entries to a spinner. The closed spinner view and every dropdown row inflate
 * the same row layout and fill it with the item's icon, tinted with one fixed color, and the
 * item's label. The adapter keeps its own reference to the item list it also hands to
 * ArrayAdapter, and reads rows from that reference by position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ResourceUtils;

import solredor.Jumblo.R;

import helpers.CallTypeItem;

import java.util.ArrayList;

public class CallTypeAdapter extends ArrayAdapter
{
	Context context;
	/**
	 * Same list object that is passed to the superclass; getView and getDropDownView read from it
	 * by position rather than through getItem.
	 */
	private ArrayList items;
		
	public CallTypeAdapter(Context context, int resource_id, ArrayList array )
	{
		super( context, resource_id, array );
		
		items = array;
		this.context = context;				
	}	

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is and only its icon and label are overwritten, so every
        // bind must set both.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.spinner_row_calltype, parent, false );
         }

        if (convertView != null )
        {
            // The cast assumes every element is a CallTypeItem; a null element leaves the row
            // showing whatever it was last bound to.
            CallTypeItem item = (CallTypeItem) items.get( position );
            if( item != null )
            {
                ImageView iView = convertView.findViewById( R.id.calltype_action_image);
                TextView tView = convertView.findViewById( R.id.calltype_action_name);
                iView.setImageDrawable(item.getIcon());
                iView.setColorFilter(ResourceUtils.getColor(context, R.color.DropdownlistIcon));
                tView.setText(item.getLabel());
            }
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Same steps as getView, so the open dropdown rows look like the closed spinner selection.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.spinner_row_calltype, parent, false );
         }

        if (convertView != null )
        {
            CallTypeItem item = (CallTypeItem) items.get( position );
            if( item != null )
            {
                ImageView iView = convertView.findViewById( R.id.calltype_action_image);
                TextView tView = convertView.findViewById( R.id.calltype_action_name);
                iView.setImageDrawable(item.getIcon());
                iView.setColorFilter(ResourceUtils.getColor(context, R.color.DropdownlistIcon));
                tView.setText(item.getLabel());
            }
        }

        return convertView;
    }
}
