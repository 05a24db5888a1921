/*
 * Thin SimpleCursorAdapter subclass whose constructor passes flags 0. The adapter therefore
 * registers no content observer and does no automatic requery, leaving refreshing and closing to
 * the cursor's owner.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the columns in from to the TextViews in to, one row per cursor row. The cursor is the
 * activity's managed query, which the activity requeries and closes itself.
 */
public class SpecialCursorAdapter extends SimpleCursorAdapter {

	public SpecialCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}
}
