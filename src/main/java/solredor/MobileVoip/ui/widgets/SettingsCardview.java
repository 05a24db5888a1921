/*
 * A plain CardView that carries one public int, menuId, which other code sets and reads; it adds
 * no drawing or behaviour of its own.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * A card of the settings grid. menuId names the entry the card stands for (the icon or layout
 * resource of that entry), so a tap on the card knows what to open.
 */
public class SettingsCardview extends CardView {

    public int menuId;

    public SettingsCardview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
