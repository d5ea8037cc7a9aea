package com.ralrizo.android;

import com.ralrizo.archive.ArchiveEntry;

import java.util.Collection;
import java.util.Hashtable;

/**
 * A helper class for organizing the entries of a zip archive. ArchiveDir
 * instances represent directories and, optionally, the file entries within
 * them. Empty directories can be probed for by calling
 * {@link ArchiveItem#getEntry()} on any ArchiveItem returned by
 * {@link #getItem(String)} and {@link #getItem(String[])}.
 */
public class ArchiveDir {

  /**
   * The items within this directory.
   */
  private Hashtable<String, ArchiveItem> items = new Hashtable<String, ArchiveItem>();

  /**
   * The name of this directory.
   */
  private String name;

  /**
   * Instantiates a new "empty" ArchiveDir
   */
  public ArchiveDir(String name) {
    this.name = name;
  }

  /**
   * Get the name of this directory.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Adds the provided <code>ArchiveItem</code> to the directory. If an item
   * with the same name exists already, it is only replaced when the provided
   * item has an archive entry.
   */
  public void add(ArchiveItem item) {
    ArchiveItem foundItem = this.items.get(item.getName());
    if (foundItem == null || item.getEntry() != null) {
      this.items.put(item.getName(), item);
    }
  }


  /**
   * Parses the given entry and adds the item it represents to the correct
   * location within the ArchiveDir structure. As necessary, empty directories
   * will be created for folders that do not have an ArchiveEntry equivalent
   * within the current archive.
   *
   * @param parent The "/" directory of the archive being parsed.
   * @param entry
   */
  public static void parseAndAdd(ArchiveDir parent, ArchiveEntry entry) {
    // split drops trailing empty strings, so a directory entry "a/b/" gives {"a", "b"} and its own
    // name is the last element.
    String[] elements = entry.getName().split("/");
    ArchiveDir subdir = parent; // Start from root and work down the structure.
    // For example: this zip entry may be 'a/b/c/d.txt', providing the names of
    // the parent directories so that any that do not exist can be created.
    String parentDir = "";
    // Only the folder elements are walked here. For 'a/b/c/d.txt' this visits "a", "b" and "c";
    // the last element is handled after the loop.
    for (int i = 0; i < elements.length - 1; i++) {
      // parentDir is the path of the elements before i. For 'a/b/c/d.txt' it is "" at i=0, "a" at
      // i=1 and "a/b" at i=2.
      if (i > 0) {
        if (i > 1) {
          parentDir += "/";
        }
        parentDir += elements[i - 1];
      }
      ArchiveDir newDir;
      ArchiveItem existingItem = subdir.getItem(elements[i]);
      // A folder may already exist because an earlier entry created it, so it is reused and not
      // duplicated.
      if (existingItem != null) {
        newDir = subdir.getItem(elements[i]).getDir();
      } else {
        newDir = new ArchiveDir(elements[i]);
        subdir.add(new ArchiveItem(elements[i], parentDir, newDir, null));
      }
      subdir = newDir;
    }

    // The loop leaves parentDir one level short ("a/b" for 'a/b/c/d.txt'), so the full parent path
    // "a/b/c" is computed again here.
    parentDir = getParentPath(elements);
    ArchiveItem newItem = subdir.getItem(elements[elements.length - 1]);
    // The item may already exist as a folder created for an earlier, deeper entry. Attaching the
    // entry keeps the children already collected under it.
    if (newItem != null) {
      newItem.setEntry(entry);
    } else {
      subdir.add(new ArchiveItem(elements[elements.length - 1], parentDir,
        entry, entry.isDirectory()));
    }
  }

  /**
   * Joins all but the last of the given path elements with "/".
   *
   * @param dirs An array of directory names
   */
  private static String getParentPath(String[] dirs) {
    String path = "";
    // {"a", "b", "c"} gives "a/b"; a single element gives "".
    if (dirs.length > 1) {
      path += dirs[0];
      for (int i = 1; i < dirs.length - 1; i++) {
        path += "/" + dirs[i];
      }
    }
    return path;
  }

  /**
   * Returns the requested ArchiveItem. The path "/" yields an item for this
   * directory itself.
   *
   * @param filename one or more "/"-separated strings which identifies the file
   *                 to lookup within the archive.
   */
  public ArchiveItem getItem(String filename) {
    ArchiveItem item = null;
    // "/".split("/") yields an empty array, which would return null, so the root is wrapped in a
    // new item instead. That item is never stored in items.
    if (filename.compareTo("/") == 0) {
      item = new ArchiveItem("/", null, this, null);
    } else {
      item = getItem(filename.split("/"));
    }
    return item;
  }

  /**
   * Returns the requested ArchiveItem. The lookup descends through the path
   * elements and stops at the first element that is missing or is not a
   * directory, returning the item found there.
   */
  public ArchiveItem getItem(String[] filenames) {
    ArchiveItem item = null;
    ArchiveDir thisDir = this;

    // The result can be an item for only part of the path. For "a/f/x", where f has no dir, the
    // item for f is returned.
    for (String dirStr : filenames) {
      item = thisDir.items.get(dirStr);
      if (item != null && item.getDir() != null) {
        thisDir = item.getDir();
      } else {
        break;
      }
    }
    return item;
  }

  /**
   * Returns a collection of all ArchiveItems within this archive dir.
   */
  public Collection<ArchiveItem> getItems() {
    // values() is a live view of the table, so later add() calls show up in it.
    return this.items.values();
  }

  /**
   * Returns the requested collection of ArchiveItems, if the filename provided
   * explicitly matches a directory in this ArchiveDir. Returns null if the
   * provided filename is not part of this ArchiveDir (for example, if called on
   * the root dir of the zip and the provided string is 'x/y/z/z.txt').
   */
  public Collection<ArchiveItem> getItems(String filename) {
    Collection<ArchiveItem> collection = null;
    if (filename.equalsIgnoreCase("/")) {
      collection = this.items.values();
    } else {
      ArchiveItem item = this.getItem(filename);
      // Null is returned for missing paths and for paths that end at a non-directory item.
      if (item != null && item.isDir()) {
        collection = item.getDir().items.values();
      }
    }
    return collection;
  }
}
