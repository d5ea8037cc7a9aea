package com.ralrizo.android;

import java.io.File;

/**
 * This is the event class for any event related to the file explorer
 * fragment. Currently, events can be of two types eg selection and 
 * directory change.
 */
public class FileExplorerEvt {
  /**
   * Both fields are fixed at construction. For DIR_CHANGED the file is the new directory; for
   * SELECTION_CHANGED it is the chosen file.
   */
  private final EvtType type;
  private final File file;

  public FileExplorerEvt(final EvtType type, final File file) {
    this.type = type;
    this.file = file;
  }

  public EvtType getEvtType() {
    return type;
  }

  public File getFile() {
    return file;
  }

  /**
   * The type of event.
   */
  public enum EvtType {
    DIR_CHANGED,
    SELECTION_CHANGED
  }
}
