/*
 * Drives the app through its UI under Robolectric the way a user and the system would. start()
 * runs ProviderServer, the splash screen and MainActivity, and keeps MainActivity's controller in
 * the static main field, which allowPermissions later uses. The static followRealTime flag,
 * cleared by every start(), decides whether waitUntil advances the looper clock in fixed 10 ms
 * steps or keeps it level with the wall clock. Other helpers register apps in the package manager,
 * type on the dial pad, open the call screen with its service bound, and find, click and read
 * views and dialogs by their visible text.
 */
package testsupport;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Instant;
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
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import standin.server.ProviderServer;

/** Runs the app as a user does: from the launcher, against the provider stand-in. */
public class AppDriver {
	/** The main screen's lifecycle, as the system drives it. */
	public static ActivityController<MainActivity> main;

	/** Starts the provider stand-in and the app from its launcher activity; returns the main screen. */
	public static MainActivity start() throws Exception {
		// Every start turns real-time following off, so a test that switched it on does not carry
		// that into the next start.
		followRealTime = false;
		ProviderServer.start();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Idling two seconds of looper time lets the splash screen reach the point where it starts
		// MainActivity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		// MainActivity is built from the splash screen's own intent so it gets the same extras,
		// and it is given window focus as a device does once the window shows.
		main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	/** The app ran on this phone before: no first-start request for all permissions, the pages ask for their own. */
	public static void startedBefore() {
		// Only writes the preference, so it has to be called before start() to take effect when
		// the app next reads FirstTimePermission.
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
		// The click only starts the log-on; the result comes back through other threads, so the
		// wait below idles the looper until both conditions hold.
		main.findViewById(R.id.ButtonSettingsLogin).performClick();
		// The Login page closes itself (and any page opened over it) when the log-on reaches it.
		waitUntil(() -> MobileApplication.instance.userControl.getUserState() == UserState.LoggedOn
				&& main.findViewById(R.id.ButtonSettingsLogin) == null);
	}

	/** The user allows what the permission dialog showing on the main screen asks: it pauses the screen, answers, resumes. */
	public static void allowPermissions() {
		// Runs pending main-thread work first so the screen has started its permission request.
		ShadowLooper.idleMainLooper();
		ShadowActivity screen = Shadows.shadowOf(main.get());
		ShadowActivity.IntentForResult dialog = screen.getNextStartedActivityForResult();
		// The screen must have started a permission request: each round takes the next intent
		// started for a result until one carries the permission request action.
		while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
			dialog = screen.getNextStartedActivityForResult();
		}
		String[] permissions = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// Permissions are granted before the result is delivered, so checks the app makes when it
		// gets the result or resumes already see them.
		Shadows.shadowOf(main.get().getApplication()).grantPermissions(permissions);
		// Pausing before the result and resuming after it follows a device's order, where the
		// permission dialog covers the screen.
		main.pause();
		// The results array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
		// requested permission reads as granted.
		screen.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[permissions.length]));
		main.resume();
		ShadowLooper.idleMainLooper();
	}

	/** The permissions a user grants at the first start for calls (microphone, phone, call log, notifications). */
	public static void grantCallPermissions() {
		// Grants directly in the shadow application, so no dialog or request intent is involved.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.WRITE_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS);
	}

	/** The phone's own dialer, which places the GSM calls the app asks for (ACTION_CALL tel:). */
	public static void installPhoneDialer() {
		// Registers an activity under this component name that answers ACTION_CALL with the tel
		// scheme, so the app's call intents resolve to something.
		ComponentName dialer = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
		IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
		call.addCategory(Intent.CATEGORY_DEFAULT);
		call.addDataScheme("tel");
		ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// addActivityIfNotPresent avoids registering the activity twice, but the filter is added
		// again on each call.
		packages.addActivityIfNotPresent(dialer);
		packages.addIntentFilterForActivity(dialer, call);
	}

	/** Types the number on the dial pad shown in the activity. */
	public static void dial(Activity activity, String number) {
		// keys[d] is the button for digit d, so '7' - '0' = 7 picks imagebutton7.
		int[] keys = {R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton4,
				R.id.imagebutton5, R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9};
		for (char c : number.toCharArray()) {
			// Only digits are expected: any other character gives an index outside 0..9 and throws
			// ArrayIndexOutOfBoundsException.
			activity.findViewById(keys[c - '0']).performClick();
		}
	}

	/** Dials the number from the Recent tab and calls it by VoIP; returns the call screen. */
	public static CallActivity dialVoip(Activity main, String number) {
		// fab_voip_type chooses the VoIP call type; the call screen's intent is then taken from
		// the activities MainActivity started.
		dialFromRecent(main, number, R.id.fab_voip_type);
		return openCallActivity(nextStarted(main, CallActivity.class));
	}

	/** Opens the dial pad from the Recent tab, dials the number, presses Call and chooses the call type (an R.id.fab_*). */
	public static void dialFromRecent(Activity main, String number, int callType) {
		// Each tap is followed by idling the looper, so its posted work runs before the next view
		// is looked up.
		main.findViewById(R.id.fab_dialpad).performClick();
		ShadowLooper.idleMainLooper();
		dial(main, number);
		main.findViewById(R.id.imagebuttoncall).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(callType).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The next activity of the class the activity started (passing over others, e.g. permission requests), or null. */
	public static Intent nextStarted(Activity from, Class<? extends Activity> started) {
		// Each getNextStartedActivity call removes one intent from the activity's record, so
		// intents passed over here are gone for later checks.
		for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null;) {
			// Intents with no explicit component are passed over.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(started.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Opens the call screen the app started, with ActiveCallService bound to it as Android binds it. */
	public static CallActivity openCallActivity(Intent intent) {
		// The service is created by hand and its binder is registered for ActiveCallService's
		// component, so a bindService for that component connects to this instance.
		ActiveCallService service = Robolectric.buildService(ActiveCallService.class).create().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ActiveCallService.class), service.onBind(intent));
		// The call screen is set up and made visible only after the binding is registered.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return call;
	}

	/**
	 * Shared by followRealTime, waitUntil and now(); being static, it stays set until
	 * followRealTime(false) or the next start().
	 */
	private static boolean followRealTime;

	/**
	 * On (until the next start() or off): the looper's clock (the app's System.currentTimeMillis()) is the real time (the
	 * app's new Date()) and waitUntil lets it follow the time that passes, so the app's timers and delayed closing run as
	 * on a device.
	 */
	public static void followRealTime(boolean on) {
		followRealTime = on;
		if (on) {
			// Moves the looper's clock to the wall clock's epoch time so the app's
			// System.currentTimeMillis() and new Date() agree.
			SystemClock.setCurrentTimeMillis(realTime());
		}
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds (engine and socket threads work meanwhile). */
	public static void waitUntil(BooleanSupplier condition) {
		// The 10 s deadline is on the wall clock when following real time; otherwise it is on the
		// looper clock, which the idling below advances 10 ms per round.
		long end = now() + 10000;
		while (now() < end) {
			// When following real time, the looper advances by the wall clock minus its
			// uptimeMillis, kept at zero or more by Math.max; for example, a wall clock 250 ms
			// ahead advances it 250 ms.
			ShadowLooper.idleMainLooper(followRealTime ? Math.max(0, realTime() - SystemClock.uptimeMillis()) : 10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The real 10 ms sleep gives engine and socket threads time to work between
				// rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checks once more after the deadline and fails with this message if the condition still
		// does not hold.
		assertTrue("condition not reached in 10 s", condition.getAsBoolean());
	}

	/** Opens the More sheet from the bottom bar and taps the card with the given title. */
	public static void tapMoreCard(MainActivity main, String title) {
		// Opens the More sheet; only the grid's currently laid-out children are searched, so a
		// card that is not laid out is not found.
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
		// The message lists the texts the grid shows, to make a missing or misspelt title easy to
		// spot.
		throw new AssertionError("no card " + title + " in " + texts(grid));
	}

	/** The page shown in a pane of the main screen (main_pane, detail_pane ...). */
	public static Fragment page(MainActivity main, int pane) {
		return main.getSupportFragmentManager().findFragmentById(pane);
	}

	/** Installs an app on the phone that takes the given intents (a browser, a mail app), as a device has one. */
	public static void installApp(String name, String action, String scheme, String mimeType) throws Exception {
		// The package and class come from the name; for example, "browser" gives package
		// phone.browser and class phone.browser.Main.
		ComponentName app = new ComponentName("phone." + name, "phone." + name + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null scheme or mime type leaves that part out of the filter.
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
		// A toast with its own view is read through its visible texts; otherwise the text
		// Robolectric recorded for the latest toast is used.
		return toast.getView() != null ? texts(toast.getView()) : String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Clicks the visible view showing exactly this text (its nearest clickable parent, or its row in a list). */
	public static void click(View root, String text) {
		View view = find(root, text);
		assertTrue("no view shows \"" + text + "\" in\n" + texts(root), view != null);
		// Climbs from the view with the text to the nearest ancestor that has a click listener or
		// is clickable, stopping just below an AdapterView or at the top of the tree.
		while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View
				&& !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		// A row of an AdapterView with no listener of its own is clicked through the list, so the
		// item click listener gets the row's position and id.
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
		// An invisible view hides all its descendants, and the first match in depth-first order
		// wins.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the characters of the CharSequence, so styled text matches its
		// plain characters.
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
		// A dialog that exists but is no longer showing counts as none.
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE/NEGATIVE) of the last dialog shown. */
	public static void tapDialogButton(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Handles both the AndroidX and the platform AlertDialog; any other kind of latest dialog
		// fails the cast.
		View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static long realTime() {
		return Instant.now().toEpochMilli();
	}

	private static long now() {
		// The wall clock when following real time; otherwise the looper's clock, which moves only
		// when the looper is idled.
		return followRealTime ? realTime() : System.currentTimeMillis();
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
		// Empty TextViews are left out, so every result line holds text that actually shows.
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
