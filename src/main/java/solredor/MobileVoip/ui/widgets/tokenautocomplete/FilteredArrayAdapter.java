/*
 * Keeps two lists: allObjects, the unchanging full set, and the adapter's own shown list.
 * getFilter hands out one ObjectFilter, which builds the kept subset from allObjects and then
 * replaces the shown list with it. So a later, wider filter can bring back items an earlier one
 * hid.
 */
package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion adapter for a token field: the subclass decides per object whether it matches the
 * text typed for the current token. The list given to the constructor is copied and kept as the
 * full set; filtering shows the matching subset in the same order.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> allObjects;
    private Filter filter;

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        // Two separate copies: clearing the shown list in publishResults never touches allObjects
        // or the caller's list.
        super(context, resource, new ArrayList<T>(objects));
        this.allObjects = new ArrayList<T>(objects);
    }

    /**
     * @param obj  one object of the full list
     * @param mask the text typed for the current token
     * @return true to show the object as a suggestion
     */
    protected abstract boolean keepObject(T obj, String mask);

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter call goes through the same Filter.
        if (filter == null) {
            filter = new ObjectFilter();
        }
        return filter;
    }

    private class ObjectFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<T> kept = new ArrayList<T>();
            // Null or empty text keeps the whole list.
            if (constraint == null || constraint.length() == 0) {
                kept.addAll(allObjects);
            } else {
                String mask = constraint.toString();
                for (T obj : allObjects) {
                    if (keepObject(obj, mask)) {
                        kept.add(obj);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = kept;
            results.count = kept.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turned off so that clear and addAll do not each notify; one notify follows for the
            // whole change.
            setNotifyOnChange(false);
            clear();
            if (results.values != null) {
                addAll((List<T>) results.values);
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // No results invalidates the data, so views on this list treat it as gone rather
                // than merely changed.
                notifyDataSetInvalidated();
            }
        }
    }
}
