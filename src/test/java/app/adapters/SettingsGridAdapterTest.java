/*
 * Robolectric tests that drive the More sheet through AppDriver helpers: they tap a card, then
 * check which fragment or activity fills the main pane, or which toast, dialog or started intent
 * appears. One test also draws each card icon into a bitmap to measure its contrast against the
 * card colour. Another checks that volume settings survive a pause and resume and are stored in
 * the audio_settings preferences.
 */
package app.adapters;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.LocalAccessFragment;
import app.callerid.RegistrationFragment;
import app.sms.ui.VolumeControlFragment;
import audio.EchoCancellerControl;
import fragments.AccountActivity;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.SettingsCardview;
import testsupport.AppDriver;

/** The More sheet: each card of SettingsGridAdapter does what the adapter says. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGridAdapterTest {

	@Test
	public void loggedOnCardsOpenTheirPagesAndToggleTheProximitySensor() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		// Each row pairs a card title with the class expected in the main pane; the title also
		// serves as the assertion message.
		Object[][] cards = {{"Caller ID", CallerIdFragment.class}, {"Account", AccountActivity.class},
				{"Local Access", LocalAccessFragment.class}, {"Volume Control", VolumeControlFragment.class},
				{"Diagnose", DiagnoseFragment.class}, {"Customer Service", FeedbackActivity.class}};
		for (Object[] card : cards) {
			tapMoreCard(main, (String) card[0]);
			assertEquals((String) card[0], card[1], page(main, R.id.main_pane).getClass());
			// A card's page must take the main pane and leave the bottom sheet empty.
			assertNull(page(main, R.id.bottom_sheet_pane));
		}

		// The expected toast and state come from the state before the tap, so the test holds
		// whichever way the switch started.
		boolean before = EchoCancellerControl.getInstance().isProximityEnabled();
		tapMoreCard(main, "Proximity Sensor");
		assertEquals(!before, EchoCancellerControl.getInstance().isProximityEnabled());
		assertTrue(toast(), toast().contains("Proximity Sensor is " + (before ? "disabled" : "enabled")));

		// each card's picture is an image file that stands out on the card
		main.findViewById(R.id.nav_settings).performClick();
		// Runs the work the navigation click posted, so the grid's children exist before they are
		// counted.
		ShadowLooper.idleMainLooper();
		RecyclerView grid = main.findViewById(R.id.settings_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			SettingsCardview card = (SettingsCardview) grid.getChildAt(i);
			ImageView icon = card.findViewById(R.id.gridIcon);
			// An icon passes only if it is a BitmapDrawable and at least one drawn pixel differs
			// from the card background by more than 0.2 in luminance; the card's texts become the
			// failure message.
			assertTrue(texts(card), icon.getDrawable() instanceof BitmapDrawable
					&& contrast(icon, card.getCardBackgroundColor().getDefaultColor()) > 0.2);
		}
	}

	@Test
	public void volumeControlKeepsTheMutedMicIconAndTheSpeakerBoost() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		tapMoreCard(main, "Volume Control");
		((SeekBar) main.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(0);
		// Pausing and resuming the activity stands for the screen going off and on; with the
		// microphone bar at 0, the mic image must still use the muted resource afterwards.
		AppDriver.main.pause().resume(); // the screen turns off and on
		assertEquals(R.drawable.ic_mic_off_white_36dp,
				Shadows.shadowOf(main.findViewById(R.id.imageviewMicrophone).getBackground()).getCreatedFromResId());

		((CheckBox) main.findViewById(R.id.CheckBox_BoostSpeakerVolume)).setChecked(true);
		SeekBar speaker = main.findViewById(R.id.SpeakerVolumeSeekbar);
		// setProgress does nothing when the value is unchanged, so the bar is moved to whichever
		// of 50 and 60 differs from its current value; that makes sure a change is reported.
		speaker.setProgress(speaker.getProgress() == 50 ? 60 : 50);
		// With the boost checked, the stored SpeakerVolume must be 400 whichever of the two values
		// was set; the 0 passed here is only the default for a missing key.
		assertEquals(400, RuntimeEnvironment.getApplication().getSharedPreferences("audio_settings", 0).getInt("SpeakerVolume", 0));
	}

	/** The most an icon's drawn pixels differ in brightness (0..1) from the colour it is drawn on. */
	private static float contrast(ImageView icon, int on) {
		// The icon must already be laid out with a non-zero width and height, or createBitmap
		// throws.
		Bitmap b = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		// The bitmap starts as the background colour, so pixels the icon leaves untouched
		// contribute 0.
		b.eraseColor(on);
		icon.draw(new Canvas(b));
		float most = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				// Example: a white pixel (luminance 1) on a black card (luminance 0) gives 1,
				// while an icon that draws nothing gives 0.
				most = Math.max(most, Math.abs(Color.luminance(b.getPixel(x, y)) - Color.luminance(on)));
			}
		}
		return most;
	}

	@Test
	public void loggedOffCardsRegisterOrRecoverTheAccount() throws Exception {
		MainActivity main = start();
		// A browser that handles https views is installed so the Forgot cards have an activity to
		// start.
		installApp("browser", Intent.ACTION_VIEW, "https", null);
		tapMoreCard(main, "Forgot Username");
		Intent browse = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		tapMoreCard(main, "Forgot Password");
		// Both recovery cards must open the same page.
		assertEquals(browse.getData(), Shadows.shadowOf(main).getNextStartedActivity().getData());

		tapMoreCard(main, "Register");
		assertEquals(RegistrationFragment.class, page(main, R.id.main_pane).getClass());

		// without a network only the message shows
		main.onBackPressed();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the no-connection case that the Register card has to refuse.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		tapMoreCard(main, "Register");
		assertTrue(lastDialog(), lastDialog().contains("You need an internet connection"));
		// The refusal shows only the dialog; the main pane stays empty.
		assertNull(page(main, R.id.main_pane));
	}
}
