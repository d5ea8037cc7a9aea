/*
 * A node of an archive's browsable tree: either a directory, holding an ArchiveDir and possibly an
 * entry, or a file holding an ArchiveEntry, plus its own name and the path of its parent. getPath
 * joins these into a slash-rooted path.
 */
package com.ralrizo.android;

import com.ralrizo.archive.ArchiveEntry;

public class ArchiveItem {
  private ArchiveDir dir;
  private ArchiveEntry entry;
  private boolean isDir;
  private final String name, parentDir;

  /**
   * Always marks the item as a directory, using the given ArchiveDir; entry may be null for a
   * folder with no entry of its own.
   */
  public ArchiveItem(String name, String parentDir, ArchiveDir dir, ArchiveEntry entry) {
    this.parentDir = parentDir;
    this.name = name;
    this.dir = dir;
    this.entry = entry;
    isDir = true;
  }

  public ArchiveItem(String name, String parentDir, ArchiveEntry entry, boolean isDir) {
    this.name = name;
    setEntry(entry);
    setDir(isDir);
    this.parentDir = parentDir;
    // Only directory items get an ArchiveDir, named after the item; file items keep dir null.
    if (isDir)
      this.dir = new ArchiveDir(name);
  }

  public boolean isRoot() {
    // Root means a directory whose ArchiveDir is named "/", so a file item is never root.
    return isDir && dir != null && dir.getName().equals("/");
  }

  public String getParentDir() {
    return parentDir;
  }

  public String getName() {
    return name;
  }

  public ArchiveEntry getEntry() {
    return entry;
  }

  public void setEntry(ArchiveEntry entry) {
    this.entry = entry;
  }

  public ArchiveDir getDir() {
    return dir;
  }

  public void setDir(ArchiveDir dir) {
    this.dir = dir;
  }

  public boolean isDir() {
    return isDir;
  }

  public void setDir(boolean isDir) {
    this.isDir = isDir;
  }

  public String getPath() {
    // Examples: name "/" gives "/"; name "a.txt" with parent null, "" or "/" gives "/a.txt"; with
    // parent "docs" it gives "/docs/a.txt".
    return name.equals("/") ? name : parentDir == null || parentDir.length() <= 0
        || parentDir.equals("/") ? "/" + name : "/" + parentDir + "/" + name;
  }
}
