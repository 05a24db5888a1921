package testsupport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import standin.server.ProviderServer;

/** Runs the app as a user does: from the launcher, against the provider stand-in. */
public class AppDriver {
	/** The main screen's lifecycle, as the system drives it. */
	public static ActivityController<MainActivity> main;

	/** Starts the provider stand-in and the app from its launcher activity; returns the main screen. */
	public static MainActivity start() throws Exception {
		ProviderServer.start();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	/** The app ran on this phone before: no first-start request for all permissions, the pages ask for their own. */
	public static void startedBefore() {
		RuntimeEnvironment.getApplication().getSharedPreferences("startup_prefs", 0).edit()
				.putBoolean("FirstTimePermission", false).commit();
	}

	/** Starts the app and logs on through the Login page with the given account. */
	public static MainActivity startLoggedOn(String user, String password) throws Exception {
		MainActivity main = start();
		logOn(main, user, password);
		return main;
	}

	/** Logs on through the Login page the started app shows. */
	public static void logOn(MainActivity main, String user, String password) {
		((TextView) main.findViewById(R.id.EditTextSettingsName)).setText(user);
		((TextView) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
		main.findViewById(R.id.ButtonSettingsLogin).performClick();
		waitUntil(() -> MobileApplication.instance.userControl.getUserState() == UserState.LoggedOn);
	}

	/** The user allows what the permission dialog showing on the main screen asks: it pauses the screen, answers, resumes. */
	public static void allowPermissions() {
		ShadowLooper.idleMainLooper();
		ShadowActivity screen = Shadows.shadowOf(main.get());
		ShadowActivity.IntentForResult dialog = screen.getNextStartedActivityForResult();
		while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
			dialog = screen.getNextStartedActivityForResult();
		}
		String[] permissions = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		Shadows.shadowOf(main.get().getApplication()).grantPermissions(permissions);
		main.pause();
		screen.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[permissions.length]));
		main.resume();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds (engine and socket threads work meanwhile). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached in 10 s", condition.getAsBoolean());
	}

	/** Opens the More sheet from the bottom bar and taps the card with the given title. */
	public static void tapMoreCard(MainActivity main, String title) {
		main.findViewById(R.id.nav_settings).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView grid = main.findViewById(R.id.settings_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View card = grid.getChildAt(i);
			if (title.contentEquals(((TextView) card.findViewById(R.id.gridText)).getText())) {
				card.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no card " + title + " in " + texts(grid));
	}

	/** The page shown in a pane of the main screen (main_pane, detail_pane ...). */
	public static Fragment page(MainActivity main, int pane) {
		return main.getSupportFragmentManager().findFragmentById(pane);
	}

	/** Installs an app on the phone that takes the given intents (a browser, a mail app), as a device has one. */
	public static void installApp(String name, String action, String scheme, String mimeType) throws Exception {
		ComponentName app = new ComponentName("phone." + name, "phone." + name + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (mimeType != null) {
			filter.addDataType(mimeType);
		}
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, filter);
	}

	/** The texts of the last toast the app showed (the app's toasts carry their own view), or "". */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return "";
		}
		return toast.getView() != null ? texts(toast.getView()) : String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Clicks the visible view showing exactly this text (its nearest clickable parent, or its row in a list). */
	public static void click(View root, String text) {
		View view = find(root, text);
		assertTrue("no view shows \"" + text + "\" in\n" + texts(root), view != null);
		while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View
				&& !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The visible view showing exactly this text, or null. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible texts of the last dialog shown, "" if none is showing. */
	public static String lastDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE/NEGATIVE) of the last dialog shown. */
	public static void tapDialogButton(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The visible texts under a view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
