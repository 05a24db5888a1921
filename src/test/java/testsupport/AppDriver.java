package testsupport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import standin.server.ProviderServer;

/** Runs the app as a user does: from the launcher, against the provider stand-in. */
public class AppDriver {

	/** Starts the provider stand-in and the app from its launcher activity; returns the main screen. */
	public static MainActivity start() throws Exception {
		ProviderServer.start();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	/** Starts the app and logs on through the Login page with the given account. */
	public static MainActivity startLoggedOn(String user, String password) throws Exception {
		MainActivity main = start();
		((TextView) main.findViewById(R.id.EditTextSettingsName)).setText(user);
		((TextView) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
		main.findViewById(R.id.ButtonSettingsLogin).performClick();
		waitUntil(() -> MobileApplication.instance.userControl.getUserState() == UserState.LoggedOn);
		return main;
	}

	/** Runs the main looper until the condition holds (engine and socket threads work meanwhile). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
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

	/** Waits for the dialog in front to show the text; its buttons are android.R.id.button1 (positive), button2 (negative). */
	public static Dialog waitForDialog(String text) {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the last toast the app showed (its own toast layout), null if none. */
	public static String toastText() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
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
