/*
 * Runs the app's one activity: onCreate loads saved settings and both lists from shared
 * preferences into static fields, builds the list adapters over those same list objects, adds four
 * tabs and, on a fresh start, applies the checked on-load device options. The static helpers
 * change the history and favorites lists and then call saveLists, which writes both lists back as
 * JSON and tells both adapters to redraw. prefs, bar and the adapters are set in onCreate, so
 * helpers that save or read the selected tab need an activity to have been created first.
 * selectedList reads the action bar's current tab to decide which list a row position belongs to.
 */
package gps.voice.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the tabs and all the state that the fragments share. List rows are maps keyed "value1"
 * and "value2": a history row holds its destination in value1, a favorite its name in value1 and
 * its destination in value2.
 */
public class VoiceControlActivity extends SherlockFragmentActivity {

	/** The ad-free edition that upgrade() opens in the store. */
	static final String PRO_PACKAGE = "com.GoogleMapsspeakdrive.pro";
	/**
	 * Intent extra key that createShortcut writes and onCreate reads.
	 */
	static final String EXTRA_DESTINATION = "destination";

	/**
	 * Replaced by each new activity in onCreate; selectedList and the tests read the current tab
	 * through it.
	 */
	static ActionBar bar;
	/**
	 * Tab positions follow the addTab order in onCreate, with the voice tab at 0; here only
	 * mFavoritesTabNumber is read, by selectedList.
	 */
	static int mHistoryTabNumber = 1;
	static int mFavoritesTabNumber = 2;
	static int mConfigTabNumber = 3;

	/** The local-search service that VoiceControlFragment.getLatAndLngByPlace asks. */
	static String mSearchUrl = "https://www.google.com/uds/GlocalSearch";
	/**
	 * Set in onCreate before loadFromPrefs; every load and save in this class goes through it.
	 */
	static SharedPreferences prefs;
	static boolean mShowADs = true;
	/**
	 * The on-load flags come from keys named like the fields without the leading m, and
	 * applyOnLoadOptions reads them.
	 */
	static boolean mEnableGpsOnLoad;
	static boolean mEnableDataOnLoad;
	static boolean mEnableBluetoothOnLoad;
	static boolean mEnableRotationOnLoad;
	static boolean mMaxVolumeOnLoad;
	static boolean mMaxBrightnessOnLoad;
	static boolean mDisableWifiOnLoad;
	static boolean mRecordOnLoad;
	/**
	 * The URL is looked up from the name in loadFromPrefs, so it is null if the saved name is not
	 * a key of mNavigationApps.
	 */
	static String mSelectedNavigationApp;
	static String mSelectedNavigationAppURL;
	/**
	 * The code is what is saved; the display name is found from it by reverse lookup in
	 * loadFromPrefs.
	 */
	static String mSelectedLanguage;
	static String mSelectedLanguageName;

	/** Display name to URL template, its %s filled in the order getNavigationUrl gives. */
	static final HashMap<String, String> mNavigationApps = new HashMap<String, String>();
	/** Display name to the recognizer's language code. */
	static final HashMap<String, String> mLanguages = new HashMap<String, String>();
	static {
		mNavigationApps.put("Google Maps", "google.navigation:q=%s,%s");
		mNavigationApps.put("Waze", "waze://?ll=%s,%s&navigate=yes");
		mNavigationApps.put("Sygic", "com.sygic.aura://coordinate|%s|%s|drive");
		mNavigationApps.put("Navfree", "navfree://navigate?lon=%s&lat=%s");
		mNavigationApps.put("Navmii", "navmii://navigate?lon=%s&lat=%s");
		mNavigationApps.put("M8/Telmap", "m8://navigate?lat=%s&lon=%s");
		mNavigationApps.put("MapQuest", "mapquest://navigate?ll=%s,%s");
		mNavigationApps.put("Yandex.Navigator", "yandexnavi://build_route_on_map?lat_to=%s&lon_to=%s");
		mNavigationApps.put("Yandex.Maps", "yandexmaps://build_route_on_map?lat_to=%s&lon_to=%s");
		mLanguages.put("English", "en-US");
		mLanguages.put("Deutsch", "de-DE");
		mLanguages.put("Español", "es-ES");
		mLanguages.put("Français", "fr-FR");
		mLanguages.put("Italiano", "it-IT");
		mLanguages.put("Русский", "ru-RU");
	}

	/**
	 * The adapters keep these very list objects, so the lists are changed in place (clear, add,
	 * remove, swap) and the fields are final.
	 */
	static final ArrayList<Map<String, String>> mHistory = new ArrayList<Map<String, String>>();
	static final ArrayList<Map<String, String>> mFavorites = new ArrayList<Map<String, String>>();
	/**
	 * Favorite name to destination, rebuilt from mFavorites on load; if two favorites share a
	 * name, the later row's destination wins.
	 */
	static final HashMap<String, String> mFavoritesHash = new HashMap<String, String>();
	/**
	 * Place text to a two-element array of latitude and longitude strings, read from the
	 * "coordinatesHash" preference.
	 */
	static final HashMap<String, String[]> mCoordinatesHash = new HashMap<String, String[]>();
	static SimpleAdapter mHistoryAdapter;
	static SimpleAdapter mFavoritesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs must be set before loadFromPrefs, which reads all its values through it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadFromPrefs();
		mHistoryAdapter = listAdapter(mHistory);
		mFavoritesAdapter = listAdapter(mFavorites);

		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The order of these calls fixes the tab positions that mHistoryTabNumber,
		// mFavoritesTabNumber and mConfigTabNumber assume.
		addTab("Voice", new VoiceControlFragment());
		addTab("History", new LocationsListFragment(mHistoryAdapter));
		addTab("Favorites", new LocationsListFragment(mFavoritesAdapter));
		addTab("Settings", new ConfigFragment());

		// A recreated activity (savedInstanceState not null) skips this step, so the options act
		// once per launch and not again on rotation.
		if (savedInstanceState == null) {
			applyOnLoadOptions();
		}
		// A shortcut from createShortcut carries its destination; the settings tab's carries "".
		String destination = getIntent().getStringExtra(EXTRA_DESTINATION);
		// A launcher start carries no extra (null), and the settings tab's shortcut carries an
		// empty string; in both cases no navigation starts.
		if (destination != null && destination.length() > 0) {
			VoiceControlFragment.runNavigationApp(this, null, destination);
		}
	}

	/** Acts once on each "on load" option that the settings tab checked. */
	private void applyOnLoadOptions() {
		// Bluetooth is switched on directly, but only when it is currently off.
		if (mEnableBluetoothOnLoad && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		if (mDisableWifiOnLoad) {
			((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(false);
		}
		if (mMaxVolumeOnLoad) {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Sets the music stream to its own maximum; flags 0 means no volume UI is shown.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		if (mMaxBrightnessOnLoad) {
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			// Brightness changes only for this activity's window, not the system setting.
			attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(attributes);
		}
		if (mEnableRotationOnLoad) {
			// A value of 1 switches on automatic rotation in the system settings.
			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		}
		// An app can't switch GPS or mobile data on, so their settings screens are opened.
		if (mEnableGpsOnLoad && !((LocationManager) getSystemService(LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The location settings screen is started before the data settings screen when both
			// apply.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		// getActiveNetworkInfo gives null when no network is active, which counts here as not
		// connected.
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (mEnableDataOnLoad && (network == null || !network.isConnected())) {
			startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
		}
	}

	/**
	 * value1 fills the first line and value2 the second; history rows have no value2, so their
	 * second line stays empty.
	 */
	private SimpleAdapter listAdapter(List<Map<String, String>> rows) {
		return new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "value1", "value2" }, new int[] { android.R.id.text1, android.R.id.text2 });
	}

	/**
	 * Each tab keeps one fragment instance, and selecting the tab replaces whatever is in the
	 * content view with it, so the unselect and reselect callbacks need no work.
	 */
	private void addTab(String text, final Fragment fragment) {
		bar.addTab(bar.newTab().setText(text).setTabListener(new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.replace(android.R.id.content, fragment);
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	/**
	 * The lists are cleared before refilling, so calling this again does not duplicate rows.
	 */
	static void loadFromPrefs() {
		mEnableGpsOnLoad = prefs.getBoolean("EnableGpsOnLoad", false);
		mEnableDataOnLoad = prefs.getBoolean("EnableDataOnLoad", false);
		mEnableBluetoothOnLoad = prefs.getBoolean("EnableBluetoothOnLoad", false);
		mEnableRotationOnLoad = prefs.getBoolean("EnableRotationOnLoad", false);
		mMaxVolumeOnLoad = prefs.getBoolean("MaxVolumeOnLoad", false);
		mMaxBrightnessOnLoad = prefs.getBoolean("MaxBrightnessOnLoad", false);
		mDisableWifiOnLoad = prefs.getBoolean("DisableWifiOnLoad", false);
		mRecordOnLoad = prefs.getBoolean("RecordOnLoad", false);
		mSelectedNavigationApp = prefs.getString("SelectedNavigationApp", "Google Maps");
		mSelectedNavigationAppURL = mNavigationApps.get(mSelectedNavigationApp);
		mSelectedLanguage = prefs.getString("SelectedLanguage", "en-US");
		// Codes in mLanguages are distinct, so at most one entry matches.
		for (Map.Entry<String, String> language : mLanguages.entrySet()) {
			if (language.getValue().equals(mSelectedLanguage)) {
				mSelectedLanguageName = language.getKey();
			}
		}

		// Clearing in place keeps the adapters bound to the same lists.
		mHistory.clear();
		mFavorites.clear();
		mFavoritesHash.clear();
		mCoordinatesHash.clear();
		// A malformed entry throws and stops the rest: lists filled before it keep their rows, and
		// later ones stay empty or partly filled.
		try {
			readRows(prefs.getString("history", "[]"), mHistory);
			readRows(prefs.getString("favorites", "[]"), mFavorites);
			for (Map<String, String> favorite : mFavorites) {
				mFavoritesHash.put(favorite.get("value1"), favorite.get("value2"));
			}
			JSONObject coordinates = new JSONObject(prefs.getString("coordinatesHash", "{}"));
			for (Iterator<String> places = coordinates.keys(); places.hasNext();) {
				String place = places.next();
				JSONArray latAndLng = coordinates.getJSONArray(place);
				// Each saved place needs an array of at least two entries; a shorter one throws
				// JSONException into the catch below.
				mCoordinatesHash.put(place, new String[] { latAndLng.getString(0), latAndLng.getString(1) });
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * value1 is required in each saved object (getString throws without it), while value2 is
	 * optional and its absence yields a row with one key.
	 */
	private static void readRows(String json, List<Map<String, String>> rows) throws JSONException {
		JSONArray saved = new JSONArray(json);
		for (int i = 0; i < saved.length(); i++) {
			JSONObject row = saved.getJSONObject(i);
			rows.add(row(row.getString("value1"), row.optString("value2", null)));
		}
	}

	/**
	 * value2 is left out when null, so history rows hold only value1; equals on these maps
	 * compares exactly the keys present, which toggleFavoriteForListItem relies on.
	 */
	static Map<String, String> row(String value1, String value2) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("value1", value1);
		if (value2 != null) {
			row.put("value2", value2);
		}
		return row;
	}

	/** Saves both lists and redraws them. */
	static void saveLists() {
		// Both lists are written on every change, even if only one changed; commit writes
		// synchronously.
		prefs.edit().putString("history", new JSONArray(mHistory).toString())
				.putString("favorites", new JSONArray(mFavorites).toString()).commit();
		// Needs the adapters from onCreate; each adapter redraws from the list it was built over.
		mHistoryAdapter.notifyDataSetChanged();
		mFavoritesAdapter.notifyDataSetChanged();
	}

	/**
	 * loadFromPrefs reads the place coordinates back from the "coordinatesHash" key.
	 */
	static void saveCoordinatesToPrefs(String key, Map<String, String[]> coordinates) {
		prefs.edit().putString(key, new JSONObject(coordinates).toString()).commit();
	}

	/**
	 * The newest destination goes to index 0; a repeated destination adds another row rather than
	 * moving the old one.
	 */
	static void addToHistory(String destination) {
		mHistory.add(0, row(destination, null));
		saveLists();
	}

	private static ArrayList<Map<String, String>> selectedList() {
		// The favorites tab (position 2) selects mFavorites; any other tab, including voice and
		// settings, selects mHistory.
		return bar.getSelectedTab().getPosition() == mFavoritesTabNumber ? mFavorites : mHistory;
	}

	static void removeFromList(int position) {
		ArrayList<Map<String, String>> list = selectedList();
		Map<String, String> row = list.remove(position);
		if (list == mFavorites) {
			// Removing a favorite also drops its name from mFavoritesHash; removing a history row
			// leaves favorites untouched.
			mFavoritesHash.remove(row.get("value1"));
		}
		saveLists();
	}

	static void moveUpInList(int position) {
		// position must be at least 1; with 0, Collections.swap throws IndexOutOfBoundsException.
		Collections.swap(selectedList(), position, position - 1);
		saveLists();
	}

	static void moveDownInList(int position) {
		// position must be at most size minus 2, or Collections.swap throws
		// IndexOutOfBoundsException.
		Collections.swap(selectedList(), position, position + 1);
		saveLists();
	}

	/**
	 * Adding a name that already exists gives a second row but only one entry in mFavoritesHash,
	 * which then holds the newer destination.
	 */
	private static void putFavorite(String name, String destination) {
		mFavorites.add(row(name, destination));
		mFavoritesHash.put(name, destination);
		saveLists();
	}

	static void addFavorite(VoiceControlActivity activity) {
		final EditText name = new EditText(activity);
		name.setHint("Name");
		final EditText destination = new EditText(activity);
		destination.setHint("Destination");
		LinearLayout fields = new LinearLayout(activity);
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.addView(name);
		fields.addView(destination);
		// The fields are read only when Ok is pressed; empty text is accepted as it stands.
		new AlertDialog.Builder(activity).setTitle("Add Favorite").setView(fields)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						putFavorite(name.getText().toString(), destination.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** A history row becomes a favorite under its own text, or stops being one. */
	void toggleFavoriteForListItem(int position) {
		// The history text serves as the favorite's name. Example: history "Home" with no favorite
		// becomes Home=Home; toggling again removes the destination from the hash, builds the row
		// {value1=Home, value2=Home}, and List.remove drops the first stored row equal to it.
		String destination = mHistory.get(position).get("value1");
		if (mFavoritesHash.containsKey(destination)) {
			mFavorites.remove(row(destination, mFavoritesHash.remove(destination)));
			saveLists();
		} else {
			putFavorite(destination, destination);
		}
	}

	void shareListItem(int position) {
		Map<String, String> row = selectedList().get(position);
		// A favorite shares its destination from value2; a history row has no value2, so its
		// value1 text is shared.
		send(this, row.containsKey("value2") ? row.get("value2") : row.get("value1"), "Share destination");
	}

	private static void send(Activity activity, String text, String title) {
		// The send intent is wrapped in a chooser titled by title, so the user picks the app that
		// receives the text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	static void share(Activity activity) {
		// The store link uses the running app's own package name.
		send(activity, "Navigate by voice: https://play.google.com/store/apps/details?id="
				+ activity.getPackageName(), "Share");
	}

	static void upgrade(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE)));
	}

	/** Asks the launcher for a shortcut named name that opens this activity with destination. */
	static void createShortcut(Context context, String name, String destination) {
		// An explicit intent for this activity; onCreate reads EXTRA_DESTINATION from it when the
		// shortcut is tapped.
		Intent open = new Intent(context, VoiceControlActivity.class);
		open.setAction(Intent.ACTION_MAIN);
		open.putExtra(EXTRA_DESTINATION, destination);
		// The launcher reads the target intent, the label and the icon from this broadcast; the
		// icon is a platform drawable.
		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, android.R.drawable.ic_btn_speak_now));
		context.sendBroadcast(install);
	}
}
