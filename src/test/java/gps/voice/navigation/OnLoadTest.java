/*
 * Checks that the settings tab's on-load check boxes change nothing while the app runs and take
 * effect on the next start, and that a shortcut's destination starts navigation while an empty one
 * does not. Each test begins from a device state with everything set against the options.
 */
package gps.voice.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.GoogleMapsspeakdrive.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OnLoadTest extends StartedApp {

	/**
	 * These are created for each test instance from the Robolectric application.
	 */
	Context app = RuntimeEnvironment.getApplication();
	WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	/** Bluetooth and GPS off, Wi-Fi on, no network connected, low volume, rotation locked. */
	@Before
	public void device() {
		BluetoothAdapter.getDefaultAdapter().disable();
		wifi.setWifiEnabled(true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	/**
	 * The device state from device(), plus no started activity, proving no option acted yet.
	 */
	void assertDeviceAsItWas() {
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// -1 is BRIGHTNESS_OVERRIDE_NONE, meaning the window follows the system brightness.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkedOptionsActWhenTheAppStartsAgain() {
		// On a first start every option is false, so nothing may change.
		start();
		assertDeviceAsItWas();
		showTab(3);
		for (int box : new int[] { R.id.enableBluetoothOnLoad, R.id.disableWifiOnLoad, R.id.maxVolumeOnLoad,
				R.id.maxBrightnessOnLoad, R.id.enableRotationOnLoad, R.id.enableGpsOnLoad, R.id.enableDataOnLoad }) {
			activity.findViewById(box).performClick();
		}
		assertDeviceAsItWas();

		// A new activity with null savedInstanceState reloads the saved boxes in onCreate and runs
		// applyOnLoadOptions.
		start();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(wifi.isWifiEnabled());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 1 is BRIGHTNESS_OVERRIDE_FULL, which applyOnLoadOptions sets on the window.
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		// getNextStartedActivity hands back the most recently started intent first, so the data
		// screen comes out before the location screen, which was started first.
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aFavoritesShortcutOpensItsDestination() {
		start();
		VoiceControlActivity.createShortcut(activity, "Gym", "52.1,4.9");
		// An empty destination, like the shortcut the settings tab makes.
		VoiceControlActivity.createShortcut(activity, "Google Maps", "");
		for (Intent shortcut : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			if (open == null) {
				continue; // the device's own broadcasts
			}
			activity = Robolectric.buildActivity(VoiceControlActivity.class, open).setup().get();
			Intent navigation = shadowOf(activity).getNextStartedActivity();
			// An empty destination must start nothing; "52.1,4.9" must start navigation with the
			// Google Maps URL built from those coordinates.
			assertEquals(open.getStringExtra(VoiceControlActivity.EXTRA_DESTINATION).isEmpty() ? null
					: "google.navigation:q=52.1,4.9", navigation == null ? null : navigation.getDataString());
		}
	}
}
