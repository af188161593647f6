/*
 * Robolectric tests of the voice tab: each test stands up a local search server over places.tsv,
 * points VoiceControlActivity's static search URL at it, grants fine location and sets a Brussels
 * GPS fix before start() is called. A spoken phrase is simulated by clicking the microphone and
 * feeding the recognizer's result back. The tests then check the lookup order (favorite, cached
 * coordinates, raw "lat,lng", search) and the shown text and history. They also check the intent
 * each navigation app is started with, read through the activity's shadow.
 */
package gps.voice.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import com.GoogleMapsspeakdrive.R;

import glocalsearch.GlocalSearchServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class VoiceControlFragmentTest extends StartedApp {

	GlocalSearchServer search;

	@Before
	public void startSearchAndGps() throws Exception {
		search = new GlocalSearchServer(new File("stubs/glocalsearch/places.tsv"));
		// Static, so every lookup made after this, including after a later start(), goes to this
		// server's address.
		VoiceControlActivity.mSearchUrl = search.url();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With this fix present, search results are ordered nearest to Brussels first, which is
		// why Antwerp's station heads the list for "central station".
		Location brussels = new Location(LocationManager.GPS_PROVIDER);
		brussels.setLatitude(50.8467);
		brussels.setLongitude(4.3525);
		brussels.setTime(1);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, brussels);
	}

	@After
	public void stopSearch() {
		search.stop();
	}

	/**
	 * After a successful lookup this holds the place name, then a newline, then its address lines.
	 */
	String destinationText() {
		return ((EditText) activity.findViewById(R.id.destination)).getText().toString();
	}

	/** Taps the microphone and answers the recognizer with words; returns the recognizer's intent. */
	Intent say(String words) {
		activity.findViewById(R.id.imageButton2).performClick();
		Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The same start is also recorded as a plain started activity; popping it here leaves that
		// list holding only navigation intents for later checks.
		shadowOf(activity).getNextStartedActivity();
		// Delivers a one-element result list with RESULT_OK, as a recognizer would.
		shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words))));
		return recognizer;
	}

	/**
	 * Navigation fires later, after the countdown, so this polls 100 times at 100 ms (about 10 s)
	 * and returns null if nothing started.
	 */
	Intent waitForNavigation() throws InterruptedException {
		for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void spokenPlaceIsFoundShownAndNavigatedToAfterTheCountdown() throws Exception {
		start();
		Intent recognizer = say("eiffel tower");
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		assertEquals("en-US", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("Eiffel Tower\nChamp de Mars, 5 Avenue Anatole France 75007 Paris, France", destinationText());
		// Right after the result nothing has started yet; navigation waits for the countdown.
		assertNull(shadowOf(activity).peekNextStartedActivity());

		assertEquals("google.navigation:q=48.8584,2.2945", waitForNavigation().getDataString());
		// The entry added to history stores the same two-line text that was shown.
		assertEquals(destinationText(), VoiceControlActivity.mHistory.get(0).get("value1"));
	}

	@Test
	public void lookupTriesFavoriteThenCacheThenCoordinatesThenSearch() {
		start();
		// "Work" resolves to "Red Square", whose coordinates are already cached, so no search is
		// made.
		VoiceControlActivity.mFavoritesHash.put("Work", "Red Square");
		VoiceControlActivity.mCoordinatesHash.put("Red Square", new String[] { "1", "2" });
		EditText shown = new EditText(activity);
		assertArrayEquals(new String[] { "1", "2" },
				VoiceControlFragment.getLatAndLngByPlace(activity, "Work", "en-US", shown));
		// The box shows the spoken word "Work", not the favorite's place name.
		assertEquals("Work", shown.getText().toString());
		// Text of the form "lat,lng" is split into coordinates directly; a null box is accepted.
		assertArrayEquals(new String[] { "3.5", "-4" },
				VoiceControlFragment.getLatAndLngByPlace(activity, "3.5,-4", "en-US", null));

		assertArrayEquals(new String[] { "41.8902", "12.4922" },
				VoiceControlFragment.getLatAndLngByPlace(activity, "colosseum", "en-US", null));
		assertNull(VoiceControlFragment.getLatAndLngByPlace(activity, "atlantis", "en-US", null));
		// Only "Red Square" and "colosseum" are cached; a failed lookup adds nothing.
		assertEquals(2, VoiceControlActivity.mCoordinatesHash.size()); // not atlantis

		// Clearing the fix checks that a search still works without a near point.
		shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertArrayEquals(new String[] { "51.5007", "-0.1246" }, // searched without a fix
				VoiceControlFragment.getLatAndLngByPlace(activity, "big ben", "en-US", null));
	}

	@Test
	public void aPlaceFoundOnceComesFromTheCacheAfterRestart() {
		start();
		VoiceControlFragment.getLatAndLngByPlace(activity, "big ben", "en-US", null);
		// With the server down a search cannot succeed, so the second lookup passing proves the
		// coordinates came from the cache after start() ran again.
		search.stop();
		start();
		assertArrayEquals(new String[] { "51.5007", "-0.1246" },
				VoiceControlFragment.getLatAndLngByPlace(activity, "big ben", "en-US", null));
	}

	@Test
	public void anUnknownPlaceShowsNotFoundAndStartsNothing() {
		start();
		say("atlantis");
		EditText destination = (EditText) activity.findViewById(R.id.destination);
		assertEquals("", destination.getText().toString());
		// The box is left empty and only the hint reports the failure.
		assertEquals("Not found, try again", destination.getHint().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tapDuringCountdownCancelsAndOffersAllOptions() throws Exception {
		start();
		say("central station");
		Thread.sleep(300);
		// A second microphone tap 300 ms into the countdown cancels it.
		activity.findViewById(R.id.imageButton2).performClick();
		// Waits long enough that an uncancelled countdown would have started navigation.
		Thread.sleep(4000);
		assertNull(shadowOf(activity).getNextStartedActivity());

		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = options.getListView();
		// "central station" matches three places in places.tsv.
		assertEquals(3, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("Antwerp Central Station"));
		// A network-detecting thread policy is installed before the item click; the check after it
		// relies on it being unchanged.
		StrictMode.ThreadPolicy detectNetwork = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
		StrictMode.setThreadPolicy(detectNetwork);
		// Item 1 is the second listed place; its coordinates are the ones expected below.
		shadowOf(options).clickOnItem(1);
		assertEquals(detectNetwork.toString(), StrictMode.getThreadPolicy().toString()); // searched off the UI thread
		assertEquals("google.navigation:q=52.3791,4.9003", waitForNavigation().getDataString());
	}

	@Test
	public void recordOnLoadStartsListeningWhenTheVoiceTabOpens() {
		// The default preferences file is named after the package with "_preferences"; it is
		// written before start() so the tab reads it when it opens.
		RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
				.edit().putBoolean("RecordOnLoad", true).commit();
		start();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void tappingAHistoryRowOrAFavoriteNavigatesToIt() {
		start();
		// The favorite's value is itself "lat,lng", so it resolves without a search.
		VoiceControlActivity.mFavorites.add(VoiceControlActivity.row("Gym", "52.1,4.9"));
		VoiceControlActivity.mFavoritesHash.put("Gym", "52.1,4.9");
		// History is kept newest first, so after these two calls it reads louvre, Gym.
		VoiceControlActivity.addToHistory("Gym");
		VoiceControlActivity.addToHistory("louvre");
		ListView history = ((LocationsListFragment) showTab(1)).getListView();
		// Row 0 is louvre; navigating from it puts another louvre at the front, giving louvre,
		// louvre, Gym, so row 2 is then Gym.
		history.performItemClick(history.getChildAt(0), 0, 0);
		assertEquals("google.navigation:q=48.8606,2.3376", shadowOf(activity).getNextStartedActivity().getDataString());
		history.performItemClick(history.getChildAt(2), 2, 2);
		assertEquals("google.navigation:q=52.1,4.9", shadowOf(activity).getNextStartedActivity().getDataString());
		ListView favorites = ((LocationsListFragment) showTab(2)).getListView();
		favorites.performItemClick(favorites.getChildAt(0), 0, 0);
		assertEquals("google.navigation:q=52.1,4.9", shadowOf(activity).getNextStartedActivity().getDataString());
		// The two initial entries plus one per navigation (louvre, Gym, Gym), newest first.
		assertEquals("Gym;Gym;louvre;louvre;Gym;", values(VoiceControlActivity.mHistory));
	}

	/**
	 * Sets both the app name and its URL template from mNavigationApps, as a user choice would.
	 */
	void use(String app) {
		VoiceControlActivity.mSelectedNavigationApp = app;
		VoiceControlActivity.mSelectedNavigationAppURL = VoiceControlActivity.mNavigationApps.get(app);
	}

	@Test
	public void eachNavigationAppGetsItsIntent() {
		start();
		// Extra digits show how each app formats the point; MapQuest and Yandex go through floats
		// and come out as 48.8584, 2.2945.
		String[] eiffel = { "48.85840001", "2.29450001" };
		String[][] expected = { { "Google Maps", "google.navigation:q=48.85840001,2.29450001" },
				{ "Waze", "waze://?ll=48.85840001,2.29450001&navigate=yes" },
				{ "Sygic", "com.sygic.aura://coordinate|2.29450001|48.85840001|drive" },
				{ "Navfree", "navfree://navigate?lon=2.29450001&lat=48.85840001" },
				{ "Navmii", "navmii://navigate?lon=2.29450001&lat=48.85840001" },
				{ "M8/Telmap", "m8://navigate?lat=48.858400&lon=2.2945000" },
				{ "MapQuest", "mapquest://navigate?q=Eiffel%20Tower&ll=48.8584%2C2.2945" },
				{ "Yandex.Navigator", null }, { "Yandex.Maps", null } };
		for (String[] app : expected) {
			use(app[0]);
			VoiceControlFragment.runNavigationApp(activity, eiffel, "Eiffel Tower");
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(app[0], app[1], intent.getDataString());
			// Yandex apps get no data URI; the point travels as float extras.
			if (app[0].startsWith("Yandex")) {
				assertEquals(48.8584f, intent.getFloatExtra("lat_to", 0), 0);
				assertEquals(2.2945f, intent.getFloatExtra("lon_to", 0), 0);
				assertTrue(intent.getAction().endsWith(".action.BUILD_ROUTE_ON_MAP"));
			}
		}
		use("M8/Telmap");
		VoiceControlFragment.runNavigationApp(activity, eiffel, "Eiffel Tower");
		assertEquals("remote.ACTION_REMOTE_COMMAND", shadowOf(activity).getNextStartedActivity().getAction());

		use("Waze");
		// Without coordinates the app is sent the destination text as a query.
		VoiceControlFragment.runNavigationApp(activity, null, "atlantis");
		assertEquals("waze://?q=atlantis", shadowOf(activity).getNextStartedActivity().getDataString());
		// A template with %s gets the destination text put in place of %s, not the coordinates.
		VoiceControlActivity.mSelectedNavigationAppURL = "geo:0,0?q=%s";
		VoiceControlFragment.runNavigationApp(activity, eiffel, "Eiffel Tower");
		assertEquals("geo:0,0?q=Eiffel Tower", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
