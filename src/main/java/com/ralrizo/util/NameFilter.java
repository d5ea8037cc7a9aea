package com.ralrizo.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class containing a list of wildcard patterns used to match filenames and paths.
 */
public class NameFilter
{

  /** Matches the name against name patterns and the path against path patterns. */
  public static final int MATCH_NORMAL = 0;

  /** Matches the whole path against all patterns. */
  public static final int MATCH_PATH = 1;

  /**
   * Each list stays null until a pattern of its kind is added, and every reader checks for null;
   * with no patterns every isMatch returns false.
   */
  protected List<char[]> listName = null; // Exact name match
  protected List<char[]> listPath = null; // Path match, n partial path (any directory depth)
  protected List<char[]> listFull = null; // Path match, full path (from root drive)

  /** Adds a pattern. */
  public void addPattern(String psname)
  {

    // On Windows, patterns are lower-cased and backslashes become '/', matching what isMatch does
    // to names, so matching there ignores case. This must run before the '/' test below, or
    // dir\*.txt would be taken as a bare name.
    if (File.separatorChar == '\\')
    {
      psname = psname.toLowerCase().replace('\\', '/');
    }

    // Determine whether pattern applies to file name, partial path, or full path.
    if (psname.indexOf('/') == -1)
    {
      // A pattern without '/' is tested against names. One with '/' is tested against paths:
      // full-path ones, per FileNameUtil.isFullPath, go to listFull, and the rest to listPath.
      if (listName == null)
      {
        listName = new ArrayList<char[]>();
      }

      listName.add(psname.toCharArray());
    }
    else if (FileNameUtil.isFullPath(psname))
    {
      if (listFull == null)
      {
        listFull = new ArrayList<char[]>();
      }

      listFull.add(psname.toCharArray());
    }
    else
    {
      if (listPath == null)
      {
        listPath = new ArrayList<char[]>();
      }

      listPath.add(psname.toCharArray());
    }
  }

  /**
   * Replaces the patterns of this filter with those of an existing filter.
   *
   * @param filt
   *          the filter to copy the patterns from.
   */
  public void copy(NameFilter filt)
  {

    // The lists are new, so later addPattern calls on either filter leave the other unchanged, but
    // the char arrays themselves are shared.
    listName = null;
    listPath = null;
    listFull = null;

    if (filt.listName != null)
    {
      listName = new ArrayList<char[]>(filt.listName.size());
      listName.addAll(filt.listName);
    }

    if (filt.listPath != null)
    {
      listPath = new ArrayList<char[]>(filt.listPath.size());
      listPath.addAll(filt.listPath);
    }

    if (filt.listFull != null)
    {
      listFull = new ArrayList<char[]>(filt.listFull.size());
      listFull.addAll(filt.listFull);
    }
  }

  /**
   * Returns the pattern at the given index.
   *
   * @param aindex
   *          the index of the pattern to return.
   * @return the pattern at the given index
   * @throws IndexOutOfBoundsException
   *           if the index is not within the bounds of this filter.
   */
  public String getPattern(final int aindex) throws IndexOutOfBoundsException
  {
    // Indices run across the lists in category order, name then partial path then full path, not
    // in insertion order. After addPattern("a/b") and addPattern("x"), index 0 is "x". The text
    // returned is the stored form, lower-cased on Windows.
    int index = aindex;

    if (listName != null)
    {
      if (index < listName.size())
      {
        return String.valueOf(listName.get(index));
      }
      index -= listName.size();
    }

    if (listPath != null)
    {
      if (index < listPath.size())
      {
        return String.valueOf(listPath.get(index));
      }
      index -= listPath.size();
    }

    if (listFull != null)
    {
      if (index < listFull.size())
      {
        return String.valueOf(listFull.get(index));
      }
      index -= listFull.size();
    }

    // No such index in this filter.
    throw new IndexOutOfBoundsException();
  }

  /**
   * Gets the number of patterns that are within this filter.
   *
   * @return the number of patterns that are within this filter.
   */
  public int getPatternCount()
  {
    int count = 0;

    if (listName != null)
    {
      count += listName.size();
    }
    if (listPath != null)
    {
      count += listPath.size();
    }
    if (listFull != null)
    {
      count += listFull.size();
    }

    return count;
  }

  /**
   * Returns true if a file matches a criteria.
   *
   * @param file
   *          the file to check for a match.
   * @param matchType
   *          the type of match to perform.
   * @return <code>true</code> if the file matches, <code>false</code> otherwise.
   */
  public boolean isMatch(File file, final int matchType)
  {
    // MATCH_NORMAL tests name patterns against the last element only, while MATCH_PATH tests them
    // against the whole path. Lists are tried in the order name, partial path, full path, stopping
    // at the first hit.
    char[] name = null, path = null;

    // Get the name to check based upon criteria.
    switch (matchType)
    {
      case MATCH_NORMAL:
        // Partial-path patterns see file.getPath() as given, which may be relative. FileMatch must
        // match that whole string.
        if (File.separatorChar == '\\')
        {
          name = file.getName().toLowerCase().toCharArray();
          path = file.getPath().toLowerCase().replace('\\', '/').toCharArray();
        }
        else
        {
          name = file.getName().toCharArray();
          path = file.getPath().toCharArray();
        }
        break;
      case MATCH_PATH:
        if (File.separatorChar == '\\')
        {
          name = path = file.getPath().toLowerCase().replace('\\', '/').toCharArray();
        }
        else
        {
          name = path = file.getPath().toCharArray();
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid matchType: " + matchType);
    }

    boolean match = false;

    // First try and do a match on the name.
    if (listName != null)
    {
      for (char[] patt : listName)
      {
        if (FileMatch.isMatch(patt, name))
        {
          match = true;
          break;
        }
      }
    }

    // Try doing a partial-path match.
    if (!match && listPath != null)
    {
      for (char[] patt : listPath)
      {
        if (FileMatch.isMatch(patt, path))
        {
          match = true;
          break;
        }
      }
    }

    // Try doing a full-path match
    if (!match && listFull != null)
    {
      // Resolved only after the other checks fail, since getCanonicalPath may access the file
      // system. If it throws, the absolute path is used instead.
      String spath = null;

      try
      {
        spath = file.getCanonicalPath();
      }
      catch (IOException e)
      {
        spath = file.getAbsolutePath();
      }

      if (File.separatorChar == '\\')
      {
        spath = spath.toLowerCase().replace('\\', '/');
      }

      path = spath.toCharArray();

      for (char[] patt : listFull)
      {
        if (FileMatch.isMatch(patt, path))
        {
          match = true;
          break;
        }
      }
    }

    return match;
  }

  /**
   * Returns true if a file matches a criteria.
   *
   * @param spec
   *          the file specification to check for a match.
   * @param matchType
   *          the type of match to perform.
   * @return <code>true</code> if the file specification matches, <code>false</code> otherwise.
   */
  public boolean isMatch(final String spec, final int matchType)
  {
    // Unlike the File overload, spec is never resolved, and on Windows it is only lower-cased.
    // Backslashes stay, so only '/' separates the name from the path.
    String ptlc; // lower-cased version
    char[] name = null, path = null;
    boolean ispath = false;
    boolean match = false;

    if (File.separatorChar != '\\')
    {
      ptlc = spec; // No need to worry if we are using UNIX
    }
    else // separator is "\"
    {
      ptlc = spec.toLowerCase();
    }


    // Get the name to check against criteria.
    switch (matchType)
    {
      case MATCH_NORMAL:
      {
        // For example, "src/a.txt" gives name "a.txt" and path "src/a.txt". A spec without '/' is
        // tested against name patterns only.
        int slashPos = ptlc.lastIndexOf('/');
        if (slashPos == -1)
        {
          name = ptlc.toCharArray();
        }
        else
        {
          name = ptlc.substring(slashPos + 1).toCharArray();
          path = ptlc.toCharArray();
          ispath = FileNameUtil.isFullPath(ptlc);
        }
        break;
      }
      case MATCH_PATH:
        if (ptlc.lastIndexOf('/') == -1)
        {
          name = ptlc.toCharArray();
        }
        else
        {
          name = path = ptlc.toCharArray();
          ispath = FileNameUtil.isFullPath(ptlc);
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid matchType: " + matchType);
    }

    // First try and do a match on the name.
    if (name != null && listName != null)
    {
      for (char[] patt : listName)
      {
        if (FileMatch.isMatch(patt, name))
        {
          match = true;
          break;
        }
      }
    }

    // Try doing a partial or full-path match.
    if (!match && path != null)
    {
      // A full spec is tested only against full-path patterns, and a relative one only against
      // partial-path patterns.
      if (ispath == true && listFull != null)
      {
        for (char[] patt : listFull)
        {
          if (FileMatch.isMatch(patt, path))
          {
            return true;
          }
        }
      } // Doing a partial-path match
      else if (ispath == false && listPath != null)
      {
        for (char[] patt : listPath)
        {
          if (FileMatch.isMatch(patt, path))
          {
            return true;
          }
        }
      }
    }

    return match;
  }

  /**
   * Clears the NameFilter of its patterns.
   */
  public void reset()
  {
    // After reset, getPatternCount returns 0 and nothing matches.
    listName = null;
    listPath = null;
    listFull = null;
  }

}
