package com.ralrizo.android;

/**
 * This is the event class for a directory change.
 * 
 */
public class DirChangedEvt {
  /**
   * The new directory path, stored as passed in.
   */
  private final String newdir;
  
  public DirChangedEvt(final String newdir) {
    this.newdir = newdir;
  }
  
  public String getNewDir() {
    return newdir;
  }
}
