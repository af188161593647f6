/*
 * A list screen shows history or favorites, depending on the selected tab, through a SimpleAdapter
 * given to the constructor. onStart makes a new ActionModeHelper for long presses and shows a hint
 * toast chosen by tab and emptiness. onStop finishes any open action mode. A short press works out
 * a destination string from the item's map; if it parses as two comma-separated numbers, they are
 * passed as coordinates to runNavigationApp.
 */
package gps.voice.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Map;

public class LocationsListFragment extends SherlockListFragment {

	SimpleAdapter mAdapter;
	ActionModeHelper mActionMode;

	public LocationsListFragment(SimpleAdapter adapter) {
		mAdapter = adapter;

	}

	/**
	 * With this constructor mAdapter stays null.
	 */
	public LocationsListFragment() {

	}

	static final int SHARE_ID = 1;
	static final int UPGRADE_ID = 2;
	static final int ADD_FAVORITE = 3;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// "Add Favorite" appears only on the favorites tab. "Share" is added on every tab.
		if (VoiceControlActivity.bar.getSelectedTab().getPosition() == VoiceControlActivity.mFavoritesTabNumber) {
			MenuItem item = menu.add(0, ADD_FAVORITE, 0, "Add Favorite");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(android.R.drawable.ic_menu_add);
		}

		MenuItem item = menu.add(0, SHARE_ID, 0, "Share");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(android.R.drawable.ic_menu_share);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SHARE_ID:
			VoiceControlActivity.share(getActivity());
			return true;
		case UPGRADE_ID:
			VoiceControlActivity.upgrade(getActivity());
			return true;
		case ADD_FAVORITE:
			VoiceControlActivity.addFavorite((VoiceControlActivity) getActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The adapter is set before the base class builds the list view.
		setListAdapter(mAdapter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ends an open action mode when the fragment stops, so the mode does not stay open after
		// leaving this list.
		if (mActionMode != null && mActionMode.activeMode != null) {
			mActionMode.activeMode.finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		getListView().setLongClickable(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A new helper replaces the previous one on each start, and onStop uses the newest one.
		mActionMode = new ActionModeHelper((VoiceControlActivity) getActivity(),
				getListView());
		getListView().setOnItemLongClickListener(mActionMode);

		// The hint depends on whether the list is empty and, if so, which tab is showing.
		if (getListView().getCount() == 0) {
			if (VoiceControlActivity.bar.getSelectedTab().getPosition() == VoiceControlActivity.mHistoryTabNumber) {
				Toast.makeText(
						getActivity(),
						"History is automatically filled with your destinations",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						getActivity(),
						"Favorites can be added from the history tab (long press an item) or manually via the plus icon",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					getActivity(),
					"Short press an item for navigation, Long press an item for options",
					Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Each adapter item is a map of strings keyed "value1", "value2".
		Map<String, String> item = (Map<String, String>) mAdapter.getItem(position);

		// Favorites navigate to "value2". History uses "value1", replaced by the mFavoritesHash
		// value when that key is present.
		String dest= item.get("value2");
		
		if (VoiceControlActivity.bar.getSelectedTab().getPosition() == VoiceControlActivity.mHistoryTabNumber) {

			dest= item.get("value1");
			
				if (VoiceControlActivity.mFavoritesHash.containsKey(dest))
					dest =  VoiceControlActivity.mFavoritesHash.get(dest);
		}
		
		String[] latAndLng = null;
		
		
		// For example, "48.1,11.5" splits into two numbers, so coordinates are kept and dest
		// becomes the item's "value1" label. "Main St, Town" splits in two but is not numeric, so
		// latAndLng is null and dest stays the text.
		latAndLng = dest.split(",");
		if (latAndLng.length != 2
				|| !(VoiceControlFragment.isDouble(latAndLng[0]) && VoiceControlFragment.isDouble(latAndLng[1]))) {
			latAndLng = null;
		} else {
			dest= item.get("value1");
		}
		
		// latAndLng is either two numeric strings or null.
		VoiceControlFragment.runNavigationApp(getActivity(), latAndLng,dest);
		 
	}

}
