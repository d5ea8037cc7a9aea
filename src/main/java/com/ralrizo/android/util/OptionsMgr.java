package com.ralrizo.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import com.ralrizo.android.HomeActivity;
import com.ralrizo.android.R;
import com.ralrizo.android.RecentArchivesMgr;
import com.ralrizo.android.SettingsActivity;

/**
 * Handles the options for the options menu.
 *
 */
public abstract class OptionsMgr {

	/**
	 * Performs a specific operation based on the menu option that was selected.
	 * <p>
	 * The operations are handled as follows.
	 * <ul>
	 *      <li><b>Home:</b> returns to the <tt>HomeActivity</tt> activity and finishes the current one.</li>
	 *      <li><b>Clear Recent Archives:</b> displays a confirmation dialog to verify that 
	 *      the user wishes to remove all the recently viewed archives from the recently archives list.</li>
	 *      <li><b>Settings:</b> displays the <tt>SettingsActivity</tt> activity.</li>
	 * </ul>
	 *
	 * @param	act the activity that launched the menu. 
	 * @param	item the menu item that was selected.
	 * @return	true, indicating that the menu selection has been dealt with.
	 */
	public static boolean onOptionsItemSelected(final Activity act, final MenuItem item) {
		// Every branch, including the unknown-id default, ends by returning true, so callers
		// always see the item as handled.
		switch (item.getItemId()) {
			case R.id.settings: {
				Intent intent = new Intent(act, SettingsActivity.class);
				act.startActivity(intent);
				break;
			}

			case R.id.ra_remove_all: {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// setCancelable(false) stops the back key and outside taps from dismissing the
				// dialog, so it closes only through one of its two buttons.
				builder.setMessage(act.getString(R.string.ha_clear_recent_archives_dlg_msg))
					.setCancelable(false)
					.setPositiveButton(act.getString(R.string.ha_clear_recent_archives_confirm_button),
				                new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										// The list is cleared only on the confirm button, and
										// before the dialog is dismissed.
										RecentArchivesMgr.clear(act.getApplicationContext());
										dialog.dismiss();
									}

				                }
				    )
					.setNegativeButton(act.getString(R.string.ha_clear_recent_archives_cancel_button),
				                new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}

				                }
				    );
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}

			case R.id.home: {
				Intent intent = new Intent(act, HomeActivity.class);
				// With CLEAR_TOP, activities above an existing HomeActivity in the task are
				// finished rather than another copy being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.startActivity(intent);
				// Finishing the current activity keeps it off the back stack once home is shown.
				act.finish();
				break;
			}

			default: {
				// An unrecognized id is treated as an internal error and shown as a warning.
				DisplayUtils.displayWarning(act, act.getString(R.string.global_internal_err_dlg_msg));
				break;
			}
		}

		return true;
	}

}
