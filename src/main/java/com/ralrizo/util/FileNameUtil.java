package com.ralrizo.util;

import java.io.File;
import java.io.IOException;

/**
 * Miscellaneous support methods for dealing with file names and paths.
 */
public class FileNameUtil
{
  // No construction
  private FileNameUtil()
  {
  }

  /**
   * "Increments" a file name and returns the result for use as a renamed file.
   * For example, "sample.zip" becomes "sample(1).zip". If the filename already
   * is incremented, the number is incremented once more. For example,
   * "sample(1).zip" becomes "sample(2).zip".
   */
  public static String incrementName(String name)
  {
    // name must be non-empty; an empty name reads cinfo[-1] and throws
    // ArrayIndexOutOfBoundsException.
    int count = 0;
    char cinfo[] = name.toCharArray();
    StringBuilder works = new StringBuilder();

    // The first step is to find the extension. Scan until
    // we reach the front of the name or a slash (indicating a new file),
    // remembering the last period seen. If no period is found,
    // periodPosition stays -1.
    int periodPosition = -1;
    int i = cinfo.length - 1;
    // Index 0 is never tested, so a leading period is no extension: ".profile" becomes
    // ".profile(1)". Scanning from the end keeps only the last period, so "a.tar.gz" becomes
    // "a.tar(1).gz". The scan stops at a separator, so periods in directory names are ignored.
    for (; i > 0; --i)
    {
      if (cinfo[i] == '/')
      {
        break;
      }
      if (cinfo[i] == File.separatorChar)
      {
        break;
      }
      if (cinfo[i] == '.')
      {
        // Is right before the extension
        if (periodPosition == -1)
        {
          periodPosition = i;
        }
      }
    }

    int extPosition;
    if (periodPosition == -1)
    {
      extPosition = cinfo.length - 1;
    }
    else
    {
      extPosition = periodPosition - 1; // go to position just before period
    }

    // Determine whether or not string already has counter on it.
    if (cinfo[extPosition] == ')')
    {
      // Walk back over digits. The counter is replaced only when they follow '(': "sample(9).zip"
      // becomes "sample(10).zip" and "a().zip" becomes "a(1).zip", while "f(x).zip" becomes
      // "f(x)(1).zip".
      for (i = extPosition; i > 0; --i)
      {
        if (cinfo[i - 1] < '0' || cinfo[i - 1] > '9')
        {
          break;
        }
      }
      if (cinfo[i - 1] == '(')
      {
        // extPosition moves to the '(' so the old counter is left out of the copied base.
        for (extPosition = i - 1; cinfo[i] >= '0' && cinfo[i] <= '9'; ++i)
        {
          count = (count * 10) + (cinfo[i] - '0');
        }
      }
      else
      {
        ++extPosition;
      }
    }
    else
    {
      ++extPosition;
    }


    // At this point, extPosition points to just after the end of the file base.
    ++count;
    works.append(cinfo, 0, extPosition);
    works.append('(');
    works.append(Integer.toString(count));
    works.append(')');
    if (periodPosition != -1)
    {
      works.append(cinfo, periodPosition, cinfo.length - periodPosition);
    }
    // works now has the incremented file name
    return works.toString();
  }

  /**
   * Returns true if a path is a full (absolute) path.
   */
  public static boolean isFullPath(String path)
  {
    int lpath = path.length();

    // Handle non-DOS paths
    if (File.separatorChar != '\\')
    {
      // The length must exceed 1, so "/" alone is not reported as full.
      if (lpath > 1 && path.charAt(0) == '/')
      {
        return true;
      }
      return false;
    }

    // Here either slash counts. A second character of ':' also counts if a third character
    // follows, so "C:" alone is false.
    if (lpath > 1 && (path.charAt(0) == '\\' || path.charAt(0) == '/'))
    {
      return true;
    }
    return (lpath > 2 && path.charAt(1) == ':');
  }


  /**
   * This method trims a path name by removing any parent directory pseudonyms
   * (". and ..). Leading ".." elements that cannot be removed are resolved
   * against the current directory.
   *
   * @param path the path name to trim.
   * @throws IOException if the current directory cannot be resolved.
   */
  public static String trimPath(String path) throws IOException
  {
    // Both '/' and '\' delimit elements on every platform, and the result always uses '/';
    // "a/./b/../c/d" gives "a/c/d". Only elements followed by a delimiter are resolved, and the
    // final element is copied as is, so "a/.." stays "a/..". At most 260 kept elements fit in the
    // offset arrays; more throws ArrayIndexOutOfBoundsException.
    char spathName[] = path.toCharArray();

    StringBuilder output = new StringBuilder(spathName.length);
    int spathRead = 0;
    int startOfSubPathRead = 0;
    int numUpDirs = 0;
    // Offset and length of each path element in the path.
    final int MAX_PATHS = 260;
    int pathOffsets[] = new int[MAX_PATHS];
    int pathLengths[] = new int[MAX_PATHS];
    int pathIndex = 0;

    // Copy path over with . and .. removed. For each path element
    // store to the path[] array the offset of the element on the original
    // and the number of bytes needed to skip in the path to get to
    // the next path element. Thus, in the path
    // a/b/c/d
    // this code generates path offsets as follows:
    // offset
    // 0: a/
    // 2: b/
    // 4: c/
    // 6: d/
    for (int i = 0; i < spathName.length; ++i)
    {
      // Handle normal characters
      if (spathName[i] != '/' && spathName[i] != '\\')
      {
        ++spathRead; // This just keeps track of element length
        continue;
      }

      // We got a delimiter. See if we can process
      // the element (subdir name).

      boolean dontcopy = false;

      // Handle case of leading slash or two
      // (indicates either a full path from the root,
      // UNC path, or two file delimiters in a row
      // (which really has no meaning in the path)--either
      // case should be treated as a single file delimiter.
      if (spathRead == 0)
      {
        // A delimiter at index 0 keeps an empty element, which prints as the leading '/'. Any
        // later empty element is dropped, so "a//b" gives "a/b" and "//host" gives "/host".
        dontcopy = (i != 0);
      }

      // Determine if a directory needs not to be copied. The possible
      // situations are the "." name or the ".." name.
      else // Nonzero length subdir
      {
        if (spathRead == 1 && spathName[startOfSubPathRead] == '.')
        {
          dontcopy = true;
        }
        else if (spathRead == 2 && spathName[startOfSubPathRead] == '.' && spathName[startOfSubPathRead + 1] == '.')
        {
          // Up-dir?
          if (pathIndex > 0)
          {
            // The empty root element stays, so "/../a" gives "/a".
            if (pathLengths[pathIndex - 1] > 0)
            {
              --pathIndex;
            }
            dontcopy = true;
          }
          else
          {
            // No more path elements to pop-off (just add to beginning)
            ++numUpDirs;
            dontcopy = true;
          }
        }
      }

      // Add new path element if this one isn't to be removed.

      if (!dontcopy) // Don't copy
      {
        // Save element for later copying
        pathOffsets[pathIndex] = startOfSubPathRead;
        pathLengths[pathIndex] = spathRead;
        ++pathIndex;
      }

      spathRead = 0;
      startOfSubPathRead = i + 1;
    }

    if (numUpDirs > 0)
    {
      // Each unmatched leading ".." moves up one level from the canonical current directory. Extra
      // ones beyond the file system root are ignored.
      File curDir = new File(".").getCanonicalFile();
      for (; numUpDirs > 0; --numUpDirs)
      {
        File newDir = curDir.getParentFile();
        if (newDir == null)
        {
          break;
        }
        curDir = newDir;
      }

      String curPath = curDir.getPath();
      // Keep the prefix in the same '/' form as the rest of the output.
      if (File.separatorChar == 0x5C)
      {
        curPath = curPath.replace('\\', '/');
      }
      output.append(curPath);
      output.append('/');
    }

    // Copy elements to the output path.
    for (int i = 0; i < pathIndex; ++i)
    {
      output.append(spathName, pathOffsets[i], pathLengths[i]);
      output.append('/');
    }

    // Lastly, output any leftover path information starting
    // back at the beginning of the subdir name.
    if (spathRead > 0)
    {
      output.append(spathName, startOfSubPathRead, spathRead);
    }

    return output.toString();
  }
}
