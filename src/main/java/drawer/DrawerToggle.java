/*
 * Adds nothing to ActionBarDrawerToggle; the two resource ids are the descriptions accessibility
 * services announce for opening and closing the drawer.
 */
package drawer;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The action bar's drawer button of DrawerBaseActivity: opens and closes the drawer and keeps the
 * icon in step with it.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
