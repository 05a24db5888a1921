/*
 * Holds back the Spinner's automatic first selection. The picked flag starts false and is reset
 * with every new adapter. Until setSelection runs, PromptAdapter draws the prompt in the closed
 * spinner, getSelectedItem returns null, and the listener wrapper swallows callbacks. The first
 * setSelection sets picked and relayouts so the real item replaces the prompt. When the position
 * did not change, it also reports the pick itself.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Spinner without a preselected item: until the user picks one it shows its prompt, returns no
 * selected item and reports no selection to its listener.
 */
public class NoDefaultSpinner extends Spinner {

    private boolean picked = false;
    /**
     * The caller's listener. The spinner itself only ever gets the wrapper built in
     * setOnItemSelectedListener.
     */
    private OnItemSelectedListener listener;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // A new list starts unpicked again, so the prompt comes back.
        picked = false;
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
        // Callbacks that arrive before the first setSelection are dropped, not delivered later.
        super.setOnItemSelectedListener(l == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (picked) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (picked) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setSelection(int position) {
        // Both values are taken before the state changes: first before picked is set, unchanged
        // before super.setSelection moves the position.
        boolean first = !picked;
        // the spinner holds position 0 internally; picking it first changes nothing there, so
        // that first pick is reported here
        boolean unchanged = position == getSelectedItemPosition();
        picked = true;
        super.setSelection(position);
        if (first) {
            // The closed spinner's view was drawn with the prompt; a new layout makes
            // PromptAdapter draw the item instead.
            requestLayout();
            // When the position changed, the spinner reports it through the wrapper, which now
            // passes it on. So it is reported here only for an unchanged position, which avoids a
            // second call.
            if (unchanged && listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
            }
        }
    }

    @Override
    public Object getSelectedItem() {
        // Null before a pick even when the list has items.
        return picked ? super.getSelectedItem() : null;
    }

    /**
     * Shows the prompt in the closed spinner until an item is picked; the list itself is the
     * wrapped adapter's.
     */
    private class PromptAdapter implements SpinnerAdapter {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (picked) {
                // After a pick the wrapped adapter's view is used as is, with normal view reuse.
                return adapter.getView(position, convertView, parent);
            }
            // Passes null so the wrapped adapter builds a fresh view. Its text becomes the prompt
            // only when that view is a TextView; any other view shows the item.
            View view = adapter.getView(position, null, parent);
            if (view instanceof TextView) {
                ((TextView) view).setText(getPrompt());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The open list always shows the real items, picked or not.
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
