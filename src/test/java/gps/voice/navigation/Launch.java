/*
 * Drives the app under Robolectric from a launcher start. It grants the manifest's permissions,
 * points the search URL at a local GlocalSearchServer that serves a places file, and sets a
 * last-known GPS fix, then selects each tab in turn and saves a PNG of the whole window. If the
 * say property is set, it clicks the voice button, answers the recognizer intent with those words,
 * and prints the destination text and the intent started afterwards.
 */
package gps.voice.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import glocalsearch.GlocalSearchServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would, with the search stand-in on 127.0.0.1 and a GPS fix in
 * Brussels, and saves a picture of each tab to target/screens/. With -Dsay="words" it then answers
 * the speech recognizer with those words and prints what the navigation app receives.
 * Run with: mvn -B test -Dtest=Launch [-Dsay="Eiffel Tower"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so the app's permission checks pass.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		GlocalSearchServer search = new GlocalSearchServer(new File("stubs/glocalsearch/places.tsv"));
		// The static URL must be changed before the activity starts so that its lookups go to the
		// local server.
		VoiceControlActivity.mSearchUrl = search.url();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.8467);
		fix.setLongitude(4.3525);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, VoiceControlActivity.class);
		// setup runs create, start, resume and visible, so the window is laid out before it is
		// drawn.
		VoiceControlActivity activity = Robolectric.buildActivity(VoiceControlActivity.class, launcher)
				.setup().get();

		new File("target/screens").mkdirs();
		for (int tab = 0; tab < VoiceControlActivity.bar.getTabCount(); tab++) {
			VoiceControlActivity.bar.setSelectedNavigationItem(tab);
			// Running the main looper commits the tab's fragment transaction before the window is
			// drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View window = activity.getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(screen));
			// Names come out as the tab index and label, for example "1-History.png".
			File file = new File("target/screens", tab + "-" + VoiceControlActivity.bar.getTabAt(tab).getText() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 has no effect.
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + file);
		}

		String words = System.getProperty("say");
		if (words != null) {
			VoiceControlActivity.bar.setSelectedNavigationItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			activity.findViewById(com.GoogleMapsspeakdrive.R.id.imageButton2).performClick();
			// Clicking the voice button starts the recognizer for a result; that intent is needed
			// to send the reply back.
			Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
			System.out.println("Listening: " + recognizer);
			// Replies as the recognizer would, with a result list holding only the given words.
			shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words))));
			System.out.println("Destination: " + ((TextView) activity.findViewById(
					com.GoogleMapsspeakdrive.R.id.destination)).getText());
			// Waits five seconds of real time for work off the main thread; the idle that follows
			// runs whatever that work posted to the main looper.
			Thread.sleep(5000);
			shadowOf(Looper.getMainLooper()).idle();
			Intent navigation = shadowOf(activity).getNextStartedActivity();
			System.out.println("Navigation app receives: " + (navigation == null ? "nothing" : navigation.toUri(0)));
		}
		search.stop();
	}
}
