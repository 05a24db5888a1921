/*
 * Holds one icon and one label, set once in the constructor and only read afterwards; null values
 * are stored as given and returned unchanged.
 */
package helpers;

import android.graphics.drawable.Drawable;

/**
 * One entry of the call-type spinner: its icon and its label.
 */
public class CallTypeItem {

    private final Drawable icon;
    private final CharSequence label;

    public CallTypeItem(Drawable icon, CharSequence label) {
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getLabel() {
        return label;
    }
}
