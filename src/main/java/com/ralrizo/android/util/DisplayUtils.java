/*
 * Sends alert, info and delete-confirmation dialogs through one static Handler, so any thread can
 * ask for a dialog while the Handler's looper thread builds and shows it. It also launches the
 * file-selection activity for folder and private-key picking, asks for new directory names, and
 * chooses a screen orientation from the screen size. The public display methods store the target
 * Activity in lastActivity and the delete listener in lastDeleteResultListener, pack the request
 * into a Message bundle and post it. handleMessage then reads the message type and calls the
 * matching doDisplay method. Modal requests from a background thread block on synchObj until the
 * dialog's button notifies it.
 */
package com.ralrizo.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrizo.android.FileDeleteResultListener;
import com.ralrizo.android.FileSelectionActivity;
import com.ralrizo.android.FileSystemChangeEvt;
import com.ralrizo.android.FileSystemChangeListener;
import com.ralrizo.android.R;
import com.ralrizo.android.RecentArchivesMgr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Common display methods
 */
public class DisplayUtils {
    /**
     * Bundle keys that carry a dialog request from displayMessage or displayDeleteFile to
     * handleMessage; the senders and the switch must use the same keys.
     */
    private static final String DLG_MESSAGE = "dlgMessage";
    private static final String DLG_TITLE = "dlgTitle";
    private static final String KILL_ACTIVITY_ON_CONFIRM = "killOnConfirm";
    private static final String FIELD_MSG_TYPE = "msgType";
    private static final String TAG = "DisplayUtils";
    private static final String FILE_TO_DELETE = "fileToDelete";
    /**
     * Message type codes stored under FIELD_MSG_TYPE; handleMessage acts on the warning, info and
     * delete codes, and any other value falls to the default branch and is dropped.
     */
    private static final int MSG_TYPE_EXTRACT_PROGRESS = 101;
    private static final int MSG_TYPE_DISPLAY_WARNING = 102;
    private static final int MSG_TYPE_DISPLAY_INFO = 103;
    private static final int MSG_TYPE_DELETE_FILE = 104;
    /**
     * Renders month/day/year with 12-hour time and an AM/PM marker; SimpleDateFormat holds mutable
     * state, so callers that share this instance across threads must not format concurrently.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM/dd/yyyy h:mm a");

    /**
     * Activity that receives the next dialog; every display call overwrites it, so a queued
     * message appears on whichever Activity was set most recently, not necessarily the one that
     * posted it.
     */
    private static Activity lastActivity;

    /**
     * Monitor that pairs a modal caller's wait in displayMessage with the notify in the dialog
     * button handler.
     */
    private final static Object synchObj = new Object();
    /**
     * Receives the outcome of the current delete dialog; each displayDeleteFile call replaces it,
     * and every outcome callback skips it when it is null.
     */
    private static FileDeleteResultListener lastDeleteResultListener = null;

    /**
     * Exposes the shared Handler so other code can post to the same looper that shows these
     * dialogs.
     */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that first initializes this class, and every dialog is built on that thread.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before any Activity has been recorded are discarded, because
            // every dialog builder below needs lastActivity.
            if (lastActivity != null) {
                Bundle data = msg.getData();
                boolean killOnConfirm = data.getBoolean(KILL_ACTIVITY_ON_CONFIRM);
                String title = data.getString(DLG_TITLE);
                String text = data.getString(DLG_MESSAGE);

                // A bundle without a type reads as 0, which matches no case.
                switch (data.getInt(FIELD_MSG_TYPE)) {
                    case MSG_TYPE_DISPLAY_WARNING:
                        doDisplayWarning(title, text, killOnConfirm);
                        break;

                    case MSG_TYPE_DISPLAY_INFO:
                        doDisplayInfo(title, text, killOnConfirm);
                        break;
                    case MSG_TYPE_DELETE_FILE: {
                        // The File travels in the bundle as a Serializable.
                        File file = (File) data.getSerializable(FILE_TO_DELETE);
                        doDisplayDeleteFile(file);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Orientation request values used only when the API level is at least GINGERBREAD (9); older
     * releases get the fixed ActivityInfo constants instead.
     */
    private static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    private static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;
    private static final int GINGERBREAD = 9;

    /**
     * Displays a warning (alert) to the user
     *
     * @param activity - Parent Activity
     * @param msg
     */
    public static void displayWarning(Activity activity, String msg) {

        displayWarning(activity, msg, false, false);
    }

    /**
     * Same as the four-argument form but never modal.
     */
    public static void displayWarning(Activity activity, String dlgMsg, boolean killOnConfirm) {
        displayWarning(activity, dlgMsg, killOnConfirm, false);
    }

    /**
     * The title is read from resources here, on the caller's thread; only building and showing the
     * dialog is deferred to the handler.
     */
    public static void displayWarning(Activity activity, String dlgMsg, boolean killOnConfirm, boolean isModal) {
        String title = activity.getString(R.string.display_utils_warning_dlg_title);
        displayMessage(activity, MSG_TYPE_DISPLAY_WARNING, title, dlgMsg, killOnConfirm, isModal);
    }

    /**
     * Displays an informational alert to the user
     *
     * @param activity
     * @param title
     * @param msg
     */
    public static void displayInfo(Activity activity, String title, String msg) {
        displayMessage(activity, MSG_TYPE_DISPLAY_INFO, title, msg, false, false);
    }

    /**
     * Stores the Activity, packs the type, title, text and kill flag into the message bundle and
     * posts it; it blocks only for modal requests made off the main thread.
     */
    private static void displayMessage(Activity activity, int msgType, String title, String dlgMsg,
                                       boolean killOnConfirm, boolean isModal) {
        // Set before posting so that handleMessage sees this Activity.
        lastActivity = activity;
        Message msg = new Message();
        msg.getData().putInt(FIELD_MSG_TYPE, msgType);
        msg.getData().putString(DLG_TITLE, title);
        msg.getData().putString(DLG_MESSAGE, dlgMsg);
        msg.getData().putBoolean(KILL_ACTIVITY_ON_CONFIRM, killOnConfirm);

        // Blocking is skipped on the main thread: a wait there would stall that thread's looper,
        // so a handler running on it could never show the dialog whose button ends the wait.
        if (isModal && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            synchronized (synchObj) {
                // Posting while holding synchObj means the button's notify, which also needs the
                // lock, cannot run until wait has released it, so the wake-up cannot be lost.
                handler.sendMessage(msg);

                try {
                    // Returns when a dialog button handler calls notify; notify wakes only one
                    // waiter, so each confirmation releases at most one blocked caller.
                    synchObj.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the dialog stays on screen and the caller
                    // continues.
                    Log.w(TAG, e);
                }
            }
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Warnings carry the warning icon, while doDisplayInfo passes null so info dialogs show no
     * icon.
     */
    private static void doDisplayWarning(String title, String msg, boolean killOnConfirm) {
        Drawable warningIcon = lastActivity.getResources().getDrawable(R.drawable.warning);
        String buttonLabel = lastActivity.getString(R.string.display_utils_warning_dlg_dismiss_button_label);
        doDisplayMessage(title, warningIcon, msg, buttonLabel, killOnConfirm);
    }

    private static void doDisplayInfo(String title, String msg, boolean killOnConfirm) {
        String buttonLabel = lastActivity.getString(R.string.display_utils_warning_dlg_dismiss_button_label);
        doDisplayMessage(title, null, msg, buttonLabel, killOnConfirm);
    }

    /**
     * Displays a "confirm file delete" dialog
     *
     * @param file - File to delete
     */
    private static void doDisplayDeleteFile(final File file) {

        // A missing file skips the confirmation dialog: the user gets a warning and the listener
        // gets FAILED_NO_EXIST straight away.
        if (!file.exists()) {
            Log.w(TAG, "File deletion failed because file does not exist: " + file.getPath());
            // This warning goes through displayMessage, so it is queued as a new message rather
            // than shown inside this call.
            displayWarning(lastActivity, lastActivity.getString(R.string.global_file_does_not_exist_msg));
            if (lastDeleteResultListener != null) {
                lastDeleteResultListener.onFileDeleted(file,
                        FileDeleteResultListener.FileDeleteResult.FAILED_NO_EXIST);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(lastActivity);
            builder.setTitle(lastActivity.getString(R.string.display_utils_file_delete_dlg_title));
            // The dialog is not cancelable, so the user must press confirm or cancel to close it.
            builder.setMessage(lastActivity.getString(R.string.display_utils_file_delete_dlg_msg) + " "
                    + file.getPath()).setCancelable(false).setPositiveButton(
                    lastActivity.getString(R.string.display_utils_file_delete_dlg_confirm_button_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The file is deleted only in this confirm handler.
                            boolean success = file.delete();

                            // Also remove this file from the recent archives list.
                            try {
                                // Runs whether or not the delete succeeded; a failure to update
                                // the recent list is only logged and does not change the reported
                                // result.
                                RecentArchivesMgr.removeEntry(lastActivity, file);
                            } catch (IOException ioe) {
                                Log.w(TAG, ioe);
                            }

                            FileDeleteResultListener.FileDeleteResult result;

                            if (success) {
                                Log.i(TAG, "File deletion confirmed by user: " + file.getPath());
                                result = FileDeleteResultListener.FileDeleteResult.SUCCESS;
                            } else {
                                Log.w(TAG, "File deletion failed: " + file.getPath());
                                // On failure the user is warned and the listener receives
                                // FAILED_CANNOT_DELETE.
                                displayWarning(lastActivity,
                                        lastActivity.getString(R.string.global_file_delete_failed_msg));
                                result = FileDeleteResultListener.FileDeleteResult.FAILED_CANNOT_DELETE;
                            }

                            // The listener gets SUCCESS or FAILED_CANNOT_DELETE here, after the
                            // recent-list update.
                            if (lastDeleteResultListener != null) {
                                lastDeleteResultListener.onFileDeleted(file, result);
                            }
                        }
                    }).setNegativeButton(
                    lastActivity.getString(R.string.display_utils_file_delete_dlg_cancel_button_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "File deletion canceled by user.");
                            // With a listener set, it learns of the abort as ABORTED; without one
                            // the abort is only logged.
                            if (lastDeleteResultListener != null) {
                                lastDeleteResultListener.onFileDeleted(file,
                                        FileDeleteResultListener.FileDeleteResult.ABORTED);
                                dialog.cancel();
                            } else {
                                Log.w(
                                        TAG,
                                        "Attempted to fire FileDeleteResultListener.onFileDeleted but no listener has been registered.");
                            }

                        }
                    });
            builder.show();
        }

    }

    private static void doDisplayMessage(String title, Drawable icon, String dlgMsg, String buttonLabel,
                                         final boolean killOnConfirm) {
        // Created first and then configured, with a single button set through the two-argument
        // setButton overload.
        AlertDialog ad = new AlertDialog.Builder(lastActivity).create();

        ad.setTitle(title);

        if (icon != null) {
            ad.setIcon(icon);
        }

        ad.setMessage(dlgMsg);

        // Not cancelable, so the button is the only way out, which keeps the notify below from
        // being skipped for a modal caller.
        ad.setCancelable(false);
        ad.setButton(buttonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Release a caller waiting in displayMessage for a modal dialog
                synchronized (synchObj) {
                    // Notifies even when nobody is waiting, which has no effect; the lock must be
                    // held to call notify.
                    synchObj.notify();
                }

                // Finishes whichever Activity is in lastActivity at click time, which a later
                // display call may have replaced.
                if (killOnConfirm) {
                    lastActivity.finish();
                }
            }
        });

        ad.show();
    }

    /**
     * Set the screen orientation to either portrait or landscape based on DisplayUtils.usingLandscape().
     *
     * @param activity
     * @return boolean - True if orientation has been changed by this method
     */
    public static boolean setAndFreezeOrientation(Activity activity) {
        // Requests landscape or portrait from usingLandscape, then compares that target with the
        // current configuration orientation; it returns true only when the two differ.
        boolean changed = true;

        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int newOrientation;

        // For example, a large-screen device currently in portrait requests landscape,
        // newOrientation becomes ORIENTATION_LANDSCAPE, and the method returns true.
        if (DisplayUtils.usingLandscape(activity)) {
            // From API 9 the sensor variants keep the chosen axis while letting the device flip
            // between its two directions; older releases lock to one fixed direction.
            if (Build.VERSION.SDK_INT >= GINGERBREAD) {
                activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                newOrientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                newOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        } else {
            if (Build.VERSION.SDK_INT >= GINGERBREAD) {
                activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                newOrientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                newOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }

        Log.d(TAG, "Current orientation: " + currentOrientation);
        Log.d(TAG, "New orientation: " + newOrientation);

        // A normal-size phone already in portrait lands here and returns false.
        if (currentOrientation == newOrientation) {
            changed = false;
        }

        return changed;
    }

    /**
     * Works out whether to go landscape or not.
     *
     * @return landscape or not (bool)
     */
    public static boolean usingLandscape(Activity act) {
        Configuration config = act.getResources().getConfiguration();
        // Starts true, so XLARGE, UNDEFINED or any size not tested below counts as big and gets
        // landscape; only SMALL and NORMAL choose portrait.
        boolean bigScreen = true;
        // The mask isolates the size bits of screenLayout from its other flags.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            bigScreen = true;
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            bigScreen = false;
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            bigScreen = false;
        }
        return bigScreen;
    }

    /**
     * Call the default PKZIP 'Extract to' folder selection screen.
     *
     * @param frag - The hosting Fragment
     */
    public static void displayExtractTo(Fragment frag) {
        // Reuses displayFolderSelect with the extract-to button label and panel title, so the
        // result returns as ARC_FOLDER_SELECTION.
        String select_txt = frag.getString(R.string.display_utils_extract_to_dlg_confirm_button_label);
        String rhs_title = frag.getString(R.string.display_utils_extract_to_rhs_panel_title);
        DisplayUtils.displayFolderSelect(frag, rhs_title, select_txt);

    }

    /**
     * Display the file delete dialog.
     *
     * @param frag     - The hosting Fragment
     * @param file     - The file to be deleted
     * @param listener - The FileDeleteResultListener to be notified of success/failure and to perform any
     *                 post-deletion cleanup
     */
    public static void displayDeleteFile(Fragment frag, File file, FileDeleteResultListener listener) {
        // Unlike displayMessage, a delete request is never modal; the outcome comes back later
        // through the listener.
        Message msg = new Message();
        msg.getData().putInt(FIELD_MSG_TYPE, MSG_TYPE_DELETE_FILE);
        msg.getData().putSerializable(FILE_TO_DELETE, file);
        // getActivity() returns null for a detached fragment, and handleMessage then drops the
        // request.
        lastActivity = frag.getActivity();
        // Replaces any earlier listener, so only the latest request's listener hears of outcomes.
        lastDeleteResultListener = listener;

        handler.sendMessage(msg);

    }

    /**
     * Launches the PKZIP folder select screen, which forces the user to go to a folder. Result is returned to
     * onActivityResult().
     *
     * @param frag
     * @param infoPanelTitle - Title of the information panel on the right
     * @param selectBtnTxt
     */
    public static void displayFolderSelect(Fragment frag, String infoPanelTitle, String selectBtnTxt) {
        // The result arrives in frag's onActivityResult tagged ARC_FOLDER_SELECTION; these extra
        // keys must match the ones FileSelectionActivity reads.
        Intent intent = new Intent(frag.getActivity(), FileSelectionActivity.class);
        intent.putExtra("selBttnTxt", selectBtnTxt);
        intent.putExtra("allowedExtensions", "");
        intent.putExtra("infoPanelTitle", infoPanelTitle);
        intent.putExtra("folderSelectEnabled", true);

        frag.startActivityForResult(intent, Defs.ARC_FOLDER_SELECTION);
    }

    /**
     * Launches the PKZIP private key select screen, which forces the user to go to an appropriate file. Result is
     * returned to onActivityResult().
     *
     * @param frag
     */
    public static void displayPrivateKeySelect(Fragment frag) {
        Intent intent = new Intent(frag.getActivity(), FileSelectionActivity.class);
        String select_txt = frag.getString(R.string.display_utils_pk_select_confirm_button_label);
        intent.putExtra("selBttnTxt", select_txt);
        String infoPanelTitle = frag.getString(R.string.display_utils_pk_import_rhs_panel_title);
        intent.putExtra("infoPanelTitle", infoPanelTitle);
        // A comma-separated extension list that limits the chooser to files ending in pfx or p12.
        intent.putExtra("allowedExtensions", "pfx,p12");
        intent.putExtra("folderCreationDisabled", true);
        // The result arrives in frag's onActivityResult tagged ARC_PRIVATE_KEY_SELECTION.
        frag.startActivityForResult(intent, Defs.ARC_PRIVATE_KEY_SELECTION);
    }

    /**
     * Displays a dialog box to allow the user to create a new Dir in the parent Dir.
     *
     * @param act       - Parent Activity
     * @param listener  - FileSystemChangeListener, notified when the dir creation task is complete
     * @param parentDir - Filepath
     */
    public static void displayNewDir(final Activity act, final FileSystemChangeListener listener,
                                     final String parentDir) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.fsf_new_dir_dlg_title));
        builder.setMessage(act.getString(R.string.fsf_new_dir_dlg_msg));

        // Set up the input field
        final EditText input = new EditText(act);
        // Single line, so the enter key raises an editor action instead of inserting a newline.
        input.setSingleLine();

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(act.getString(R.string.fsf_new_dir_dlg_confirm_button_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm takes the same path as the keyboard Done action.
                        onCreateNewFolder(act, input, parentDir, listener);
                    }
                });

        builder.setNegativeButton(act.getString(R.string.fsf_new_dir_dlg_cancel_button_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // The dialog is created before the editor listener is set because that listener must be
        // able to dismiss it.
        final AlertDialog ad = builder.create();

        // Trap the keyboard enter key, treat this the same as the confirm
        // button
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A folder is created only for IME_ACTION_DONE, but the dialog is dismissed on any
                // editor action, so other actions close it without creating anything.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onCreateNewFolder(act, input, parentDir, listener);
                }

                ad.dismiss();
                // Returning false leaves the event to the default editor handling.
                return false;
            }
        });

        ad.show();
    }

    /**
     * Code block executed when the Create New Folder button is pressed.
     *
     * @param act       - Current Activity
     * @param input     - EditText field for new Dir name
     * @param parentDir - Filepath for the parent Dir
     * @param listener  - FileSystemChangeListener used for task completion notification
     */
    private static void onCreateNewFolder(Activity act, EditText input, String parentDir, FileSystemChangeListener listener) {
        // The name must be at least one character; an empty field shows a warning and nothing is
        // created.
        if (input.getText() != null && input.getText().length() >= 1) {
            // The name is appended as typed, so parentDir /sdcard with name a/b gives /sdcard/a/b,
            // which mkdir creates only if /sdcard/a already exists.
            File newDir = new File(parentDir + "/" + input.getText());

            // mkdir returns false for an existing name or a missing parent as well as for lack of
            // permission, and every false result shows the same permission-denied warning.
            if (newDir.mkdir()) {
                // The listener is called only on success, with the new directory as the event's
                // file.
                listener.notify(new FileSystemChangeEvt(FileSystemChangeEvt.EvtType.DIRECTORY_CREATED, newDir));
            } else {
                displayWarning(act, act.getString(R.string.fsf_create_new_dir_failed_permission_denied_msg));
            }

        } else {
            displayWarning(act, act.getString(R.string.fsf_create_new_dir_empty_string_msg));
        }
    }
}
