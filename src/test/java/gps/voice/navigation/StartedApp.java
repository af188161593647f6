package gps.voice.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts VoiceControlActivity as the launcher does, and selects its tabs. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

	VoiceControlActivity activity;

	VoiceControlActivity start() {
		return activity = Robolectric.buildActivity(VoiceControlActivity.class).setup().get();
	}

	Fragment showTab(int tab) {
		VoiceControlActivity.bar.setSelectedNavigationItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}
}
