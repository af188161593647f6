/*
 * A settings screen binds checkboxes and two spinners to static fields on VoiceControlActivity and
 * to its shared preferences. onCreateView inflates the layout. onActivityCreated then finds the
 * widgets through the activity, sets each one from the current static value and attaches
 * listeners. Each checkbox listener commits its boolean under a preference key and calls
 * loadFromPrefs. Each spinner lists the sorted keys of a map, and choosing one updates static
 * fields and commits a preference. When mConfigTabNumber is 0, the language spinner and the record
 * checkbox are hidden.
 */
package gps.voice.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.GoogleMapsspeakdrive.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

public class ConfigFragment extends SherlockFragment {

	private CheckBox mEnableBluetoothOnLoad;

	private CheckBox mEnableRotationOnLoad;

	private CheckBox mEnableDataOnLoad;

	private CheckBox mEnableGpsOnLoad;

	private CheckBox mMaxVolumeOnLoad;

	private CheckBox mMaxBrightnessOnLoad;

	private CheckBox mDisableWifiOnLoad;

	private CheckBox mRecordOnLoad;

	private Button mCreateShortcut;

	/**
	 * Fills the navigation-app spinner from mNavigationApps. Choosing an app saves its name in
	 * preferences and keeps its mapped URL only in the static field.
	 */
	private void fillSupportedNavigationApps() {
		// Construct the data source
		Spinner s = (Spinner) getActivity()
				.findViewById(R.id.navigationAppsSpinner);

		ArrayList<String> arrayList = new ArrayList<String>(
				VoiceControlActivity.mNavigationApps.keySet());
		// Sorting gives an alphabetical list whatever order the map's key set has, and makes
		// indexOf below match the shown positions.
		Collections.sort(arrayList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, arrayList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		// The saved app name is located by its position in the sorted list.
		s.setSelection(arrayList.indexOf(VoiceControlActivity.mSelectedNavigationApp));

		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				VoiceControlActivity.mSelectedNavigationApp = parent.getItemAtPosition(position)
						.toString();
				VoiceControlActivity.mSelectedNavigationAppURL = VoiceControlActivity.mNavigationApps
						.get(VoiceControlActivity.mSelectedNavigationApp);
				VoiceControlActivity.prefs.edit()
						.putString("SelectedNavigationApp",
								VoiceControlActivity.mSelectedNavigationApp).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Fills the language spinner from mLanguages the same way as the app spinner.
	 */
	private void fillSupportedLanguages() {
		// Construct the data source
		Spinner s = (Spinner) getActivity().findViewById(R.id.languagesSpinner);
		// With mConfigTabNumber 0, the spinner is only hidden, and no adapter or listener is
		// attached.
		if (VoiceControlActivity.mConfigTabNumber == 0) {
			s.setVisibility(View.GONE);
		} else {
			ArrayList<String> arrayList = new ArrayList<String>(
					VoiceControlActivity.mLanguages.keySet());
			Collections.sort(arrayList);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					arrayList);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
			s.setSelection(arrayList.indexOf(VoiceControlActivity.mSelectedLanguageName));

			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					VoiceControlActivity.mSelectedLanguageName = parent.getItemAtPosition(position)
							.toString();

					VoiceControlActivity.mSelectedLanguage = VoiceControlActivity.mLanguages
							.get(VoiceControlActivity.mSelectedLanguageName);
					// Unlike the app spinner, this stores the mapped language value, not the
					// display name.
					VoiceControlActivity.prefs.edit()
							.putString("SelectedLanguage", VoiceControlActivity.mSelectedLanguage)
							.commit();

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.config, container, false);
	}

	/**
	 * Sets the initial state before attaching the listener, so this setChecked call does not write
	 * preferences.
	 */
	private void SetCheckbox(CheckBox cb, final String name,
			final boolean defaultValue) {

		cb.setChecked(defaultValue);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// commit() writes synchronously, so loadFromPrefs on the next line reads the new
				// value.
				VoiceControlActivity.prefs.edit().putBoolean(name, isChecked).commit();
				VoiceControlActivity.loadFromPrefs();
			}
		});

	}

	/**
	 * Menu item ids used by onCreateOptionsMenu and onOptionsItemSelected in this fragment.
	 */
	static final int SHARE_ID = 1;
	static final int UPGRADE_ID = 2;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, UPGRADE_ID, 0, "Upgrade");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(android.R.drawable.ic_menu_upload);
		item = menu.add(0, SHARE_ID, 0, "Share");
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

		default:
			// Ids not handled here go to the base class.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		// The widgets are looked up on the activity, which works because onCreateView's layout is
		// attached by the time this runs.
		mEnableGpsOnLoad = (CheckBox) getActivity().findViewById(
				R.id.enableGpsOnLoad);

		mEnableDataOnLoad = (CheckBox) getActivity().findViewById(
				R.id.enableDataOnLoad);

		mEnableBluetoothOnLoad = (CheckBox) getActivity().findViewById(
				R.id.enableBluetoothOnLoad);

		mEnableRotationOnLoad = (CheckBox) getActivity().findViewById(
				R.id.enableRotationOnLoad);

		mMaxVolumeOnLoad = (CheckBox) getActivity().findViewById(
				R.id.maxVolumeOnLoad);

		mMaxBrightnessOnLoad = (CheckBox) getActivity().findViewById(
				R.id.maxBrightnessOnLoad);

		mDisableWifiOnLoad = (CheckBox) getActivity().findViewById(
				R.id.disableWifiOnLoad);

		mRecordOnLoad = (CheckBox) getActivity().findViewById(R.id.recordOnLoad);

		mCreateShortcut = (Button) getActivity().findViewById(
				R.id.createShortcut);

		mCreateShortcut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A shortcut for the selected navigation app is created with an empty destination.
				VoiceControlActivity.createShortcut(getActivity(),
						VoiceControlActivity.mSelectedNavigationApp, "");
			}
		});

		SetCheckbox(mEnableGpsOnLoad, "EnableGpsOnLoad", VoiceControlActivity.mEnableGpsOnLoad);
		SetCheckbox(mEnableDataOnLoad, "EnableDataOnLoad", VoiceControlActivity.mEnableDataOnLoad);
		SetCheckbox(mEnableBluetoothOnLoad, "EnableBluetoothOnLoad",
				VoiceControlActivity.mEnableBluetoothOnLoad);
		SetCheckbox(mEnableRotationOnLoad, "EnableRotationOnLoad",
				VoiceControlActivity.mEnableRotationOnLoad);
		SetCheckbox(mMaxBrightnessOnLoad, "MaxBrightnessOnLoad",
				VoiceControlActivity.mMaxBrightnessOnLoad);
		SetCheckbox(mMaxVolumeOnLoad, "MaxVolumeOnLoad", VoiceControlActivity.mMaxVolumeOnLoad);

		SetCheckbox(mDisableWifiOnLoad, "DisableWifiOnLoad", VoiceControlActivity.mDisableWifiOnLoad);
		
		// The record checkbox is hidden in the same case as the language spinner and gets no
		// listener.
		if (VoiceControlActivity.mConfigTabNumber == 0) {
			mRecordOnLoad.setVisibility(View.GONE);
		} else {

		SetCheckbox(mRecordOnLoad, "RecordOnLoad", VoiceControlActivity.mRecordOnLoad);
		}

		fillSupportedLanguages();
		// Both spinners are filled after the checkboxes, from the current static selections.
		fillSupportedNavigationApps();
	}

}
