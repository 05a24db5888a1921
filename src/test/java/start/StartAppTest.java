/*
 * Runs the app the way the launcher does. The launcher activity is looked up through the package
 * manager, built, and idled long enough for it to start the next activity; that activity is then
 * built, made visible and idled. The visible texts of the resulting screen are printed and its
 * decor view is drawn into a PNG at target/start.png. The test passes when the texts include
 * Recent.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.server.ProviderServer;

/**
 * The start command: runs the app from its launcher activity (found through the manifest) with the provider
 * stand-in running, prints the visible texts of the screen it reaches and writes a picture of it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void startsToTheMainScreen() throws Exception {
		ProviderServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Exactly one activity of this package must answer ACTION_MAIN with CATEGORY_LAUNCHER, or
		// the assertion stops the run.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		Activity splash = Robolectric.buildActivity(
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// Two seconds of looper time let the launcher activity's delayed work run, which is when
		// it starts the next activity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Robolectric only records the intent the launcher activity started, so the next activity
		// is built from the class name in that intent's component.
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
		ShadowLooper.idleMainLooper();

		View root = main.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Screen " + main.getClass().getSimpleName() + ":\n" + texts);
		// The bitmap takes the size of the decor view as it stands after visible().
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The file goes into a target directory relative to the working directory;
		// FileOutputStream does not create that directory.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(texts.toString().contains("Recent"));
	}

	/**
	 * Gathers texts depth first: a view that is not visible hides its whole subtree, and empty
	 * TextViews are skipped. Each text is indented by two spaces and ends with a newline for the
	 * printout.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
