/*
 * Lists contacts with alphabetical index headers and a fast-scroll index, and also binds a second,
 * predictive row layout. The constructor can sort the list in place, then walks it once to fill
 * two maps keyed by row position: sectionLabels holds a header label only where a new letter group
 * or the favourites group starts, and sectionUpperLabels holds an uppercase letter for every row.
 * getSections exposes the second map as an array, so sections and rows share indexes. getView
 * picks bindContactRow or bindPredictiveRow by whether the inflated layout contains the
 * index-letter view, and both binders take avatars from the contact's photo or the shared
 * AvatarCache.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.call.CallHistoryModel;

import avatar.AvatarCache;

import solredor.Jumblo.R;

import contacts.Contact;

import app.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> implements SectionIndexer
{
	
	private Context context;
	private int layoutResourceId;
	private List<Contact> items;
	private CallHistoryModel.ContactFilterType listType;
	/**
	 * Maps a row position to the header text shown above that row; rows absent from the map start
	 * no new group.
	 */
	private HashMap sectionLabels = new LinkedHashMap();
	/**
	 * Row position to the uppercase label, stored for every row and not only group starts; rows
	 * without a letter get "". sections is built from this map, so it has one entry per row.
	 */
	private HashMap sectionUpperLabels = new LinkedHashMap();
	/**
	 * Built once in the constructor; later changes to items do not rebuild it.
	 */
	private String[] sections;

	
	public ContactAdapter(CallHistoryModel.ContactFilterType listType, Context context, int layoutResourceId, List<Contact> items, boolean sort) {
        super(context, layoutResourceId, items);

    	this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
        this.listType = listType;
        
        String previous = null;
    	int rowId = 0;
    	if (sort) {
    		// Sorting changes the caller's list, because items is that same list object.
    		Collections.sort(items);
    	}
    	
		// In list types other than Favorites, only the first favourite row gets the favourites
		// header, and this flag turns false once that header is placed.
		boolean bFavoritesHeaderPending = true;
		for(Contact aContact: this.items) {
			// Every row first gets an empty upper label, so rows skipped below still take a slot
			// in sections.
			sectionUpperLabels.put(rowId, "");
			if(!aContact.isFavorite()) {
				if(aContact.getName() == null || aContact.getName().isEmpty()) {
					rowId++;
					continue;
				}

				// Example: the names Anna, alex and Bob in that order give sectionLabels {0: A, 2:
				// B}, because alex matches A when case is ignored, and give the upper labels A, A,
				// B.
				String upperLabel = aContact.getName().substring(0, 1);

				if (previous == null || previous.compareToIgnoreCase(upperLabel) != 0) {
					sectionLabels.put(rowId, upperLabel);
					previous = upperLabel;
				}
				sectionUpperLabels.put(rowId, upperLabel.toUpperCase());
			} else if (bFavoritesHeaderPending) {
				switch (this.listType) {
				// A Favorites-type list groups favourites by first letter exactly like ordinary
				// contacts, and the flag stays true, so each favourite is handled here.
				case Favorites:
					if(aContact.getName() != null && !aContact.getName().isEmpty()) {
	    				String upperLabel = aContact.getName().substring(0, 1);

	    				if (previous == null || previous.compareToIgnoreCase(upperLabel) != 0) {
	    					sectionLabels.put(rowId, upperLabel);
	    					previous = upperLabel;
	    				}
						sectionUpperLabels.put(rowId, upperLabel.toUpperCase());
					}
					break;
				default:
					// favorites get a single section header
					sectionLabels.put(rowId, this.getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites));
					sectionUpperLabels.put(rowId, "");
					bFavoritesHeaderPending = false;
					break;
				}
			}
			
			rowId++;
    	}
    	
		// The LinkedHashMap keeps insertion order, and keys were added in ascending row order, so
		// the array holds the labels in row order.
		sections = new String[sectionUpperLabels.size()];
		sectionUpperLabels.values().toArray(sections);
    }
    
    @Override
    public Contact getItem(int position) {
        if (this.items == null) {
            return null;
        }
        
        return this.items.get(position);
    }
    
    public CallHistoryModel.ContactFilterType getListType() {
    	return listType;
    }

    @Override
    public int getCount() {
    	if (this.items == null) {
    		return 0;
    	}	
        
        return this.items.size();
    }

    @Override
    public int getPositionForSection(int section) {
    	// Identity mapping: sections has one entry per row, so section n is row n; for example,
    	// section 5 scrolls to row 5.
    	return (section);
    }
    
    @Override
	public int getSectionForPosition(int position) {
		return (position);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        View row = convertView;
        
        // With an empty list, the given convertView is returned untouched, and it may be null.
        if(getCount() > 0) {
            if(row == null) {
                LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutResourceId, parent, false);
            }
        	
        	// Whether the inflated layout contains the index-letter view decides which binder
        	// fills the row.
        	if (row.findViewById(R.id.TextViewContactIndexLetter) != null) {
        		bindContactRow(row, position);
        	} else {
        		bindPredictiveRow(row, position);
        	}
        }

        return row;
	}
	
	/**
	 * Fills a contact row with the name and avatar, plus either a group header (letter and
	 * divider) or, in non-Favorites lists, a favourite icon on the favourites header row.
	 */
	private void bindContactRow (View convertView, int position) {
        TextView nameView = null;
        TextView nameIndexLetterView = null;
        ImageView imageAvatar = null;
        View line = null;
        ImageView favoriteImage = null;
        AvatarCache cache = AvatarCache.getInstance();
        
        line = convertView.findViewById(R.id.ContactLine);
        nameView = convertView.findViewById(R.id.TextViewContactName);
        nameIndexLetterView = convertView.findViewById(R.id.TextViewContactIndexLetter);
        imageAvatar = convertView.findViewById(R.id.ImageContactAvatar);
        favoriteImage = convertView.findViewById(R.id.ImageFavorite);
        
      	Contact aContact = null;
       	aContact = this.getItem(position);

       	if(aContact != null) {
   			nameView.setText(aContact.getName());

   			switch (listType) {
			case Favorites:
				imageAvatar.setVisibility(View.VISIBLE);
	            // A cache hit is stored on the contact with setPhoto, so later binds take the
	            // hasPhoto path and skip the cache; a cache miss shows the tinted placeholder.
	            if (!aContact.hasPhoto()) {
	            	Bitmap bitmap = cache.getAvatar(aContact.getId());

	            	if (bitmap != null) {
	            		imageAvatar.clearColorFilter();
					    imageAvatar.setImageBitmap(bitmap);	            		
	            		aContact.setPhoto(bitmap);
	            	} else {
	            		imageAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
	            		imageAvatar.setColorFilter(ResourceUtils.getColor(context, R.color.PlaceholderAvatar));
	            	}
	            } else {
	            	imageAvatar.clearColorFilter();
				    imageAvatar.setImageBitmap(aContact.getPhoto());
	            }
	            
				// The letter and divider show only on rows that start a group in sectionLabels;
				// every other row hides both, since a recycled row may still show them.
				if (!(sectionLabels.containsKey(position)) || sectionLabels.get(position) == null) {
		            nameIndexLetterView.setVisibility(View.GONE);
		            line.setVisibility(View.GONE);
		        } else {
		        	nameIndexLetterView.setVisibility(View.VISIBLE);
		        	line.setVisibility(View.VISIBLE);
		            nameIndexLetterView.setText(((String) (sectionLabels.get(position))).toUpperCase());
		        }
				break;
			default:
	            if (!aContact.hasPhoto()) {
	            	Bitmap bitmap = cache.getAvatar(aContact.getId());

	            	if (bitmap != null) {
	            		imageAvatar.clearColorFilter();
					    imageAvatar.setImageBitmap(bitmap);	            		
	            		aContact.setPhoto(bitmap);
	            	} else {
	            		imageAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
	            		imageAvatar.setColorFilter(ResourceUtils.getColor(context, R.color.PlaceholderAvatar));
	            	}
	            } else {
	            	imageAvatar.clearColorFilter();
				    imageAvatar.setImageBitmap(aContact.getPhoto());
	            }
	            
	            imageAvatar.setVisibility(View.VISIBLE);
	            
				if (!(sectionLabels.containsKey(position)) || sectionLabels.get(position) == null) {
					nameIndexLetterView.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
					favoriteImage.setVisibility(View.GONE);

				} else {
					// The favourites header row is recognised by its label containing the
					// favourites string; that row shows the favourite icon instead of a letter and
					// divider.
					if (((String) (sectionLabels.get(position))).contains(this.getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites))) {
						line.setVisibility(View.GONE);
						favoriteImage.setVisibility(View.VISIBLE);
			            nameIndexLetterView.setVisibility(View.GONE);

					} else {
			        	nameIndexLetterView.setVisibility(View.VISIBLE);
			        	line.setVisibility(View.VISIBLE);
			        	favoriteImage.setVisibility(View.GONE);
						
			            nameIndexLetterView.setText(((String) (sectionLabels.get(position))).toUpperCase());
					}
				}
				break;
   			}
        }    		
	}
	
	/**
	 * Fills a predictive row with the name, first phone number and avatar, plus a last-call note
	 * in the dialer layout.
	 */
	private void bindPredictiveRow (View convertView, int position) {
        TextView nameView = convertView.findViewById(R.id.TextViewContactName);
        TextView lastCallView = null;
        ImageView imageAvatar = convertView.findViewById(R.id.ImageContactAvatar);
        TextView phoneNumberView = convertView.findViewById(R.id.TextViewPhoneNumber);
        AvatarCache cache = AvatarCache.getInstance();
        
        // The last-call view is looked up only for the dialer predictive layout; with any other
        // layout lastCallView stays null and the whole last-call block is skipped.
        if(this.layoutResourceId == R.layout.listview_row_dialer_predictivecontact_item) {
            lastCallView = convertView.findViewById(R.id.LastCall);
        }
       	
      	Contact aContact = null;
       	aContact = this.getItem(position);

       	if(aContact != null) {
   			nameView.setText(aContact.getName());

   	        if (phoneNumberView != null) {
   		        ArrayList<String> numbers = aContact.getPhoneNumbers();
   		        // Only the first number is shown. With no numbers, the view is cleared.
   		        if (numbers.size() > 0) {
   		        	phoneNumberView.setText(numbers.get(0));
  		        } else {
   		        	phoneNumberView.setText("");
  		        }
   	        }
   			
            if (!aContact.hasPhoto()) {
            	Bitmap bitmap = cache.getAvatar(aContact.getId());

            	if (bitmap != null) {
            		imageAvatar.clearColorFilter();
				    imageAvatar.setImageBitmap(bitmap);	            		
            		aContact.setPhoto(bitmap);
            	} else {
            		imageAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
            		imageAvatar.setColorFilter(ResourceUtils.getColor(context, R.color.PlaceholderAvatar));
            	}
            } else {
            	imageAvatar.clearColorFilter();
			    imageAvatar.setImageBitmap(aContact.getPhoto());
            }
            
            imageAvatar.setVisibility(View.VISIBLE);
            
			if (lastCallView != null) {
				// When hasLastCall is true but getLastCall is null, the view keeps whatever text
				// it had and is still made visible.
				if (aContact.hasLastCall()) {
					if(aContact.getLastCall() != null) {
						try {
							// tablets show the last call itself, phones a generic label
							if (getContext().getResources().getBoolean(R.bool.isTablet)) {
								lastCallView.setText(aContact.getLastCall());
							} else {
								lastCallView.setText(getContext().getResources().getString(R.string.PredictiveContact_LastCall));
							}
						} catch (Exception e) {
							lastCallView.setText(getContext().getResources().getString(R.string.PredictiveContact_LastCall));
						}
					}
					
					lastCallView.setVisibility(View.VISIBLE);
					
				} else if (lastCallView != null){
					lastCallView.setVisibility(View.GONE);
				}
			}
        }    		
	}
}
