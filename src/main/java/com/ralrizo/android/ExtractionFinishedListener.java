package com.ralrizo.android;

import com.ralrizo.archive.ArchiveEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * This listener interface is used to notify listeners of
 * the termination of an extraction operation.
 */
public interface ExtractionFinishedListener {
  /**
   * Receives the destination folder and the entry list of the finished extraction.
   */
  public void onExtractFinished(File extractionDest, ArrayList<ArchiveEntry> entries);
}
