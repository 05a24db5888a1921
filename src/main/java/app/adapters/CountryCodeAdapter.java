/*
 * Shows countries with their dialling prefixes. getView and getDropDownView use the same logic:
 * reuse or inflate the fixed country row layout, then write the country name and its prefix with a
 * leading plus sign, or blank both texts when the item is null.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.call.CountryCodes;

import solredor.Jumblo.R;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter<CountryCodes.Country>
{
	private TextView nameView;
	private TextView abbrevView;
	/**
	 * The raw list is kept separately and cast to Country on each read, so it must contain only
	 * Country objects.
	 */
	private List items;

	public CountryCodeAdapter (Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);
        this.items = items;
    }

    @Override
    public CountryCodes.Country getItem(int position) {
        return (CountryCodes.Country) this.items.get(position);
    }

    @Override
    public int getCount() {
        // There is no null check here, so the list must be non-null before the adapter is used.
        return this.items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	
        View row = convertView;
               
        if(row == null) {
            LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // The row layout is fixed here; the layoutResourceId passed to the constructor goes
            // only to the superclass.
            row = inflater.inflate(R.layout.listview_row_country_item, parent, false);
        }
        
        CountryCodes.Country item = this.getItem(position);
        
        nameView = row.findViewById(R.id.country_name);
        abbrevView = row.findViewById(R.id.country_abbrev);
        
      	if(item != null) {
        	nameView.setText(item.name);
        	// A prefix of 44, for example, is shown as +44.
        	abbrevView.setText("+" + item.prefix);
        } else {
        	nameView.setText("");
        	abbrevView.setText("");
        }

        return row;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View row = convertView;
               
        if(row == null) {
            LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(R.layout.listview_row_country_item, parent, false);
        }
        
        CountryCodes.Country item = this.getItem(position);
        
        nameView = row.findViewById(R.id.country_name);
        abbrevView = row.findViewById(R.id.country_abbrev);
        
      	if(item != null) {
        	nameView.setText(item.name);
        	abbrevView.setText("+" + item.prefix);
        } else {
        	nameView.setText("");
        	abbrevView.setText("");
        }

        return row;
    }
}
