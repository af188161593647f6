/*
 * Test base that runs under Robolectric, starts VoiceControlActivity and shows a tab by selecting
 * it on the static action bar and running the main looper.
 */
package gps.voice.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts VoiceControlActivity as the launcher does, and selects its tabs. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

	VoiceControlActivity activity;

	/**
	 * Each call builds a new activity, so onCreate reloads all static state from preferences,
	 * which persist within one test; this is how the tests check a restart.
	 */
	VoiceControlActivity start() {
		return activity = Robolectric.buildActivity(VoiceControlActivity.class).setup().get();
	}

	Fragment showTab(int tab) {
		VoiceControlActivity.bar.setSelectedNavigationItem(tab);
		// Idling commits the tab's fragment transaction so findFragmentById finds the new
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The rows as "value1=value2;" text. */
	static String values(List<Map<String, String>> rows) {
		StringBuilder text = new StringBuilder();
		for (Map<String, String> row : rows) {
			// Example: a row Home and a row Gym with destination Park Lane 3 give "Home;Gym=Park
			// Lane 3;".
			text.append(row.get("value1")).append(row.containsKey("value2") ? "=" + row.get("value2") : "").append(";");
		}
		return text.toString();
	}
}
