/*
 * Runs a contextual action mode for one list. A long press checks the pressed row, shades it light
 * gray and starts the mode if none is open. The mode's menu items act on the checked position
 * through VoiceControlActivity: remove, move up or down, share, toggle favorite, or create a
 * shortcut. The checked position and the shaded row view are the shared state; the move actions
 * shift both to follow the item. Finishing the mode runs onDestroyActionMode, which clears the
 * shading, the choice and activeMode so the next long press starts a fresh mode.
 */
package gps.voice.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.GoogleMapsspeakdrive.R;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ActionModeHelper implements ActionMode.Callback,
		OnItemLongClickListener {

	VoiceControlActivity host;
	ListView modeView;
	/**
	 * Non-null only while a mode started by this helper is open; onDestroyActionMode sets it back
	 * to null.
	 */
	ActionMode activeMode;

	ActionModeHelper(VoiceControlActivity host, ListView modeView) {
		this.host = host;
		this.modeView = modeView;
	}

	/**
	 * The row view currently shaded gray, kept so its shading can be cleared when the selection
	 * moves or the mode ends.
	 */
	View selectedRow = null;

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View row,
			final int position, long id) {

		// Clearing first keeps at most one position checked, which getCheckedItemPosition relies
		// on later.
		modeView.clearChoices();
		modeView.setItemChecked(position, true);

		// An already open mode is reused, so a second long press only moves the selection.
		if (activeMode == null)
			activeMode = host.startActionMode(this);

		if (selectedRow != null)
			selectedRow.setBackgroundColor(Color.TRANSPARENT);
		row.setBackgroundColor(Color.LTGRAY);

		selectedRow = row;

		// Returning true consumes the long press.
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		host.getSupportMenuInflater().inflate(R.menu.context, menu);
		// On the favorites tab the favorites action is hidden.
		if (VoiceControlActivity.bar.getSelectedTab().getPosition() == VoiceControlActivity.mFavoritesTabNumber)
			menu.findItem(R.id.favorites).setVisible(false);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the mode the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		if (item.getItemId() == R.id.remove) {
			VoiceControlActivity.removeFromList(modeView.getCheckedItemPosition());
			activeMode.finish();
		} else if (item.getItemId() == R.id.up) {

			int index = modeView.getCheckedItemPosition();
			// The top item cannot move up. This guard also rejects INVALID_POSITION (-1).
			if (index > 0) {
				VoiceControlActivity.moveUpInList(index);

				if (selectedRow != null)
					selectedRow.setBackgroundColor(Color.TRANSPARENT);
				// getChildAt counts the rows on screen; null when the moved row is off screen.
				selectedRow = modeView.getChildAt(index - 1 - modeView.getFirstVisiblePosition());
				modeView.setItemChecked(index - 1, true);
				if (selectedRow != null)
					selectedRow.setBackgroundColor(Color.LTGRAY);

			}
		} else if (item.getItemId() == R.id.down) {
			int index = modeView.getCheckedItemPosition();
			// The last item cannot move down. For example, with a count of 5, index 4 is skipped.
			if (index < modeView.getCount() - 1) {
				VoiceControlActivity.moveDownInList(index);

				if (selectedRow != null)
					selectedRow.setBackgroundColor(Color.TRANSPARENT);
				selectedRow = modeView.getChildAt(index + 1 - modeView.getFirstVisiblePosition());
				modeView.setItemChecked(index + 1, true);
				if (selectedRow != null)
					selectedRow.setBackgroundColor(Color.LTGRAY);
			}
		} else if (item.getItemId() == R.id.share) {
			host.shareListItem(modeView.getCheckedItemPosition());
			activeMode.finish();
		} else if (item.getItemId() == R.id.favorites) {
			host.toggleFavoriteForListItem(modeView.getCheckedItemPosition());
			activeMode.finish();
		} else if (item.getItemId() == R.id.shortcut) {

			final int position = modeView.getCheckedItemPosition();

			// History items ask for a shortcut name and use "value1" as the destination. Favorites
			// use their stored "value1" as the name and "value2" as the destination.
			if (VoiceControlActivity.bar.getSelectedTab().getPosition() == VoiceControlActivity.mHistoryTabNumber) {

				final EditText input = new EditText(host);

				new AlertDialog.Builder(host)
						.setTitle("Insert shortcut name")
						.setView(input)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String name = input.getText()
												.toString();

										// position was captured as final, so the dialog still
										// reads the right entry after the mode below has finished.
										String destination = VoiceControlActivity.mHistory
												.get(position).get("value1");
										VoiceControlActivity.createShortcut(host, name, destination);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();
			}

			else {
				String name = VoiceControlActivity.mFavorites.get(position).get("value1");
				String destination = VoiceControlActivity.mFavorites.get(position).get("value2");
				VoiceControlActivity.createShortcut(host, name, destination);
			}
			// This runs right after show(), before the dialog is answered.
			activeMode.finish();
		}
		// True is returned for every item, including ones not matched above.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (selectedRow != null)
			selectedRow.setBackgroundColor(Color.TRANSPARENT);
		activeMode = null;
		this.modeView.clearChoices();
		// Relayout redraws the rows after the choices are cleared.
		this.modeView.requestLayout();
	}

}
