package com.ralrizo.android;

import java.io.File;

/**
 * Represents a piece of ui which is tightly coupled with the concept of an archive file (e.g. File Explorer).
 * 
 */
public interface ArchiveSelectionListener {
  /**
   * Called when an archive file is selected.
   */
  void onArchiveSelected(File archiveFile);
}
