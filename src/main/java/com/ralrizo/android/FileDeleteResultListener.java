package com.ralrizo.android;

import java.io.File;

/**
 * Callback interface for the delete file operation post-processing.
 * 
 */
public interface FileDeleteResultListener {
  /**
   * The outcome passed with each delete callback. ABORTED is kept apart from the two failure
   * reasons.
   */
  public enum FileDeleteResult {
    SUCCESS,
    FAILED_NO_EXIST,
    FAILED_CANNOT_DELETE,
    ABORTED
  }
  
  public void onFileDeleted(File file, FileDeleteResult result);
}
