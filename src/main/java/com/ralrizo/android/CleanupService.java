package com.ralrizo.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.ralrizo.android.exception.CleanupException;
import com.ralrizo.android.util.DisplayUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * This is a service class responsible for the clean up of the temp files
 * that the application used during its execution.
 */
public class CleanupService extends Service {
  private static final String TAG = CleanupService.class.getName();

  /**
   * Request codes above this value are reserved for the cleanup requests.
   */
  public static int LOWEST_CLEANUP_ID = 5000;
  /**
   * Ids start one above LOWEST_CLEANUP_ID (5001 with the default), so every queued id passes the
   * greater-than check in handleCleanup().
   */
  private static int NEXT_CLEANUP_ID = LOWEST_CLEANUP_ID + 1;

  /**
   * Stacks of folders to cleanup (delete).
   */
  private static Hashtable<Integer, File> cleanupStack = new Hashtable<Integer, File>();

  @Override
  public IBinder onBind(final Intent intent) {
    // not used
    return null;
  }

  /**
   * Recursively delete the file passed in parameter.
   * 
   * @param file
   * @throws CleanupException
   */
  public static void recursiveDelete(final File file) throws CleanupException {
    // A missing file is logged but is not an error, so deleting twice does not throw.
    if (!file.exists()) {
      Log.w(TAG, "File does not exists: " + file.getPath());
      return;
    } else if (file.isDirectory()) {
      // Children are deleted first because File.delete() fails on a non-empty directory. The first
      // child that cannot be deleted throws and stops the walk.
      for (final File c : file.listFiles()) {
        recursiveDelete(c);
      }
    }

    // Returns normally only when the file itself was deleted.
    if (!file.delete()) {
      final String message = "Failed to recursiveDelete file: " + file.getPath();
      Log.w(TAG, message);
      throw new CleanupException(message);
    } else {
      Log.i(TAG, "Deleted " + file.getPath());
    }
  }

  /**
   * The whole parent directory of the file is queued, not the file alone.
   */
  public static synchronized int queueTempFile(final File file) {
    return queueDir(file.getParentFile());
  }

  /**
   * Each call returns a new id, even for a directory that is already queued.
   */
  public static synchronized int queueDir(final File dir) {
    final int qId = CleanupService.NEXT_CLEANUP_ID;
    cleanupStack.put(qId, dir);
    NEXT_CLEANUP_ID += 1;
    return qId;
  }

  /**
   * Delete the directory associated with the id passed in parameter.
   * 
   * @param cleanupId - id of the directory to delete
   */
  public static synchronized void delete(final Integer cleanupId) throws CleanupException {
    final File file = cleanupStack.get(cleanupId);
    // An id that is not queued (e.g. after the app's process was restarted) has nothing to delete.
    if (file != null) {
      recursiveDelete(file);
    }
    // The entry is removed only after the deletion succeeds. If recursiveDelete() throws, the id
    // stays queued and can be tried again.
    cleanupStack.remove(cleanupId);
  }

  public static int size() {
    return cleanupStack.size();
  }
  
  /**
   * Handle the cleanup if needed depending on the specified requestCode.
   * TODO add more parameters as this will be the entry point to handle general activity
   * activity result
   * 
   * @param frag - fragment doing the call, used to display the error message
   * @param requestCode
   * @param resultCode
   * @param data
   */
  public static void handleCleanup(final Fragment frag, final int requestCode, final int resultCode, final Intent data) {
    // Request codes at or below LOWEST_CLEANUP_ID are not cleanup requests and are ignored.
    if (requestCode > LOWEST_CLEANUP_ID) {
      try {
        delete(requestCode);
      }
      catch (CleanupException e) {
        DisplayUtils.displayWarning(frag.getActivity(), frag.getString(R.string.axf_cleanup_err_msg));
      }
    }
  }
}
