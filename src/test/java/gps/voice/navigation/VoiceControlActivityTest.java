/*
 * Covers the activity through its tabs: the tab set, the settings that save at once, the
 * long-press mode on list rows (move, remove, toggle favorite, share, shortcut), the plus icon and
 * the share and upgrade menu items. Each test calls start again to check what survives a restart.
 */
package gps.voice.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.GoogleMapsspeakdrive.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VoiceControlActivityTest extends StartedApp {

	/** Long-presses a row and picks an item of the contextual mode. */
	void longPressAndPick(LocationsListFragment list, int position, int item) {
		ListView view = list.getListView();
		// getChildAt counts only rows on screen, so the position is shifted by the first visible
		// position.
		view.getOnItemLongClickListener().onItemLongClick(view,
				view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
		// Picks the item by its id from the active contextual mode's menu, then idles so posted
		// work runs.
		list.mActionMode.activeMode.getMenu().performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithFourTabsShowingTheVoiceTab() {
		start();
		assertEquals(4, VoiceControlActivity.bar.getTabCount());
		assertTrue(showTab(0) instanceof VoiceControlFragment);
		assertEquals(VoiceControlActivity.mHistoryAdapter, ((LocationsListFragment) showTab(1)).getListAdapter());
		assertEquals(VoiceControlActivity.mFavoritesAdapter, ((LocationsListFragment) showTab(2)).getListAdapter());
		assertTrue(showTab(3) instanceof ConfigFragment);
	}

	@Test
	public void settingsSaveAtOnceAndComeBackAfterRestart() {
		start();
		showTab(3);
		activity.findViewById(R.id.maxVolumeOnLoad).performClick();
		((Spinner) activity.findViewById(R.id.navigationAppsSpinner)).setSelection(5); // sorted names: Sygic is sixth
		((Spinner) activity.findViewById(R.id.languagesSpinner)).setSelection(0); // Deutsch
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VoiceControlActivity.prefs.getBoolean("MaxVolumeOnLoad", false));

		start();
		showTab(3);
		assertTrue(((CheckBox) activity.findViewById(R.id.maxVolumeOnLoad)).isChecked());
		assertEquals("Sygic", VoiceControlActivity.mSelectedNavigationApp);
		assertEquals(VoiceControlActivity.mNavigationApps.get("Sygic"), VoiceControlActivity.mSelectedNavigationAppURL);
		assertEquals("de-DE", VoiceControlActivity.mSelectedLanguage);
		assertEquals("Deutsch", ((Spinner) activity.findViewById(R.id.languagesSpinner)).getSelectedItem());
	}

	@Test
	public void longPressModeMovesAndRemovesRowsThatStayAfterRestart() {
		start();
		VoiceControlActivity.addToHistory("Home");
		VoiceControlActivity.addToHistory("Office");
		VoiceControlActivity.addToHistory("School");
		LocationsListFragment history = (LocationsListFragment) showTab(1);
		longPressAndPick(history, 0, R.id.down);
		// addToHistory inserts at index 0, so the list starts School;Office;Home;, and moving row
		// 0 down swaps it with row 1.
		assertEquals("Office;School;Home;", values(VoiceControlActivity.mHistory));
		// Moving row 2 up swaps Home and School; removing row 0 then drops Office.
		longPressAndPick(history, 2, R.id.up);
		assertEquals("Office;Home;School;", values(VoiceControlActivity.mHistory));
		longPressAndPick(history, 0, R.id.remove);
		assertEquals("Home;School;", values(VoiceControlActivity.mHistory));

		start();
		assertEquals("Home;School;", values(VoiceControlActivity.mHistory));
	}

	@Test
	public void theHighlightFollowsAMovedRowInAScrolledList() {
		start();
		// Each new place goes to the front, so position i holds "Place (29 - i)".
		for (int i = 0; i < 30; i++) {
			VoiceControlActivity.addToHistory("Place " + i);
		}
		LocationsListFragment history = (LocationsListFragment) showTab(1);
		ListView view = history.getListView();
		// Scrolls so position 10 is the first row on screen, child 0.
		view.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 11 moves to 10, so the highlight is on child 0.
		longPressAndPick(history, 11, R.id.up);
		assertEquals(10, view.getCheckedItemPosition());
		assertEquals(Arrays.asList(Color.LTGRAY, 0), Arrays.asList(backgroundColor(view.getChildAt(0)),
				backgroundColor(view.getChildAt(1))));
		longPressAndPick(history, 10, R.id.down);
		assertEquals(Arrays.asList(0, Color.LTGRAY), Arrays.asList(backgroundColor(view.getChildAt(0)),
				backgroundColor(view.getChildAt(1))));
		// Position 10 now holds Place 19 again; moving it up swaps it to 9, just above the visible
		// rows.
		longPressAndPick(history, 10, R.id.up); // onto the row above the screen
		assertEquals(9, view.getCheckedItemPosition());
		assertEquals("Place 19", VoiceControlActivity.mHistory.get(9).get("value1"));
	}

	static int backgroundColor(View row) {
		return row.getBackground() == null ? 0 : ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void longPressModeTogglesAFavoriteAndRemovesIt() {
		start();
		VoiceControlActivity.addToHistory("Home");
		// Toggling a history row makes a favorite named after its own text.
		longPressAndPick((LocationsListFragment) showTab(1), 0, R.id.favorites);
		assertEquals("Home=Home;", values(VoiceControlActivity.mFavorites));
		longPressAndPick((LocationsListFragment) showTab(1), 0, R.id.favorites);
		assertEquals("", values(VoiceControlActivity.mFavorites));

		longPressAndPick((LocationsListFragment) showTab(1), 0, R.id.favorites);
		// After the restart, the favorite and its hash entry come back from preferences.
		start();
		assertEquals("Home", VoiceControlActivity.mFavoritesHash.get("Home"));
		// Removing from the favorites tab also clears the hash and leaves the history row.
		longPressAndPick((LocationsListFragment) showTab(2), 0, R.id.remove);
		assertTrue(VoiceControlActivity.mFavoritesHash.isEmpty());
		assertEquals("Home;", values(VoiceControlActivity.mHistory));
	}

	@Test
	public void longPressModeSharesTheRowsDestination() {
		start();
		VoiceControlActivity.addToHistory("Home");
		// A history row has no value2, so its value1 text is what gets shared.
		longPressAndPick((LocationsListFragment) showTab(1), 0, R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Home", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void longPressModeMakesShortcutsFromHistoryAndFavorites() {
		start();
		VoiceControlActivity.addToHistory("Main Street 5");
		longPressAndPick((LocationsListFragment) showTab(1), 0, R.id.shortcut);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Mum");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		longPressAndPick((LocationsListFragment) showTab(1), 0, R.id.favorites);
		// The favorite made by the toggle has Main Street 5 as both name and destination, so both
		// shortcuts open the same destination.
		longPressAndPick((LocationsListFragment) showTab(2), 0, R.id.shortcut);

		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		assertEquals(2, broadcasts.size());
		for (Intent shortcut : broadcasts) {
			assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
			Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(VoiceControlActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("Main Street 5", open.getStringExtra(VoiceControlActivity.EXTRA_DESTINATION));
		}
		assertEquals(Arrays.asList("Mum", "Main Street 5"), Arrays.asList(
				broadcasts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME),
				broadcasts.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME)));
	}

	@Test
	public void plusIconAddsAFavoriteThatStaysAfterRestart() {
		start();
		showTab(2);
		shadowOf(activity).clickMenuItem(LocationsListFragment.ADD_FAVORITE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("Gym");
		((EditText) fields.getChildAt(1)).setText("Park Lane 3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		start();
		assertEquals("Gym=Park Lane 3;", values(VoiceControlActivity.mFavorites));
		assertEquals("Park Lane 3", VoiceControlActivity.mFavoritesHash.get("Gym"));
	}

	@Test
	public void shareAndUpgradeSendTheirIntents() {
		start();
		shadowOf(activity).clickMenuItem(VoiceControlFragment.SHARE_ID);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with the store link built from the app's own package name.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.GoogleMapsspeakdrive"));

		shadowOf(activity).clickMenuItem(VoiceControlFragment.UPGRADE_ID);
		assertEquals("market://details?id=" + VoiceControlActivity.PRO_PACKAGE,
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
