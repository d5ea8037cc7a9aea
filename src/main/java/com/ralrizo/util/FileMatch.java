package com.ralrizo.util;

/**
 * This class consists of static utility methods for performing name matches using DOS-style name matching.
 */
public class FileMatch
{
  private FileMatch()
  {
  }

  /**
   * Compares a file name or path against a pattern. If pattern is null, always returns true.
   *
   * @param pattern
   *          the pattern to match.
   * @param name
   *          the file or path name to compare.
   * @return true if the patterns match, false otherwise.
   * @throws NullPointerException
   *           if a null name is passed in.
   */
  public static boolean isMatch(String pattern, String name)
  {
    if (pattern == null)
    {
      return true;
    }

    return isMatch(pattern.toCharArray(), name.toCharArray());
  }

  /**
   * Compares a file name or path against a pattern. If pattern is null, always return true.
   *
   * This does DOS-style match, which turns out to differ a bit from UNIX-style match. In particular, a DOS-style
   * pattern of "*.*" actually will be translated to match any string that has a period, while even "*" in a UNIX-style
   * pattern will match anything.
   *
   * WARNING: Modifying this code requires great skill in threading operations, great knowledge of Zen, and a thorough
   * understanding of string movement in the Boyer/Moore/Horspool algorithms. Modify with caution!
   *
   * @param pattern
   *          the pattern to match.
   * @param name
   *          the file or path name to compare.
   * @return true if the patterns match, false otherwise.
   */
  public static boolean isMatch(char pattern[], char name[])
  {
    if (pattern == null)
    {
      return true;
    }

    // starPosition is the pattern index just after the latest '*', or -1 before any. isWildcard
    // means unmatched name characters are skipped, and isEscaped means the current pattern
    // character is literal. Comparison is case-sensitive, and '*' also spans '/'.
    int patternPosition = 0;
    int namePosition = 0;
    boolean isEscaped = false;
    boolean isWildcard = false;
    int starPosition = -1;
    int optionalStarPosition = -1;

    while (namePosition < name.length && patternPosition < pattern.length)
    {
      if (!isEscaped && pattern[patternPosition] == '\\') // ESCAPE a normal character
      {
        patternPosition++; // Skip past the escape-'\'
        isEscaped = true; // Escape the next char
        continue;
      }
      if (!isEscaped && pattern[patternPosition] == '*') // WILDCARD for remaining chars
      {
        starPosition = ++patternPosition; // WARNING modifies pattern position
        isWildcard = true; // Go into wildcard mode.
        continue;
      }
      if (!isEscaped && pattern[patternPosition] == '?') // WILDCARD for one char.
      {
        // '?' consumes exactly one name character, so "a?" does not match "a".
        namePosition++;
        patternPosition++;
        continue;
      }
      if (pattern[patternPosition] == name[namePosition]) // Chars are equal
      {
        // For pre-positioning (search optimization based upon Boyer/Moore/Horspool algorithm)
        if (starPosition != -1 && optionalStarPosition == -1 && name[namePosition] == pattern[starPosition])
        {
          optionalStarPosition = namePosition; // This is a pre-position
        }

        namePosition++;
        patternPosition++;
        // Pattern exhausted but name is not: restart matching after the last star.
        if (namePosition != name.length && patternPosition == pattern.length && starPosition != -1)
        {
          patternPosition = starPosition; // recover for wildcard search (AGAIN)
          isEscaped = false;
          isWildcard = true;
          continue;
        }
        isEscaped = false; // Don't escape chars when in wildcard mode.
        isWildcard = false; // Turn off wildcard mode when pattern matches again.
        continue;
      }

      // If already in wildcard mode - don't do anything.
      if (isWildcard)
      {
        namePosition++;
      } // If the optimizing search has already been initialized
      else if (starPosition != -1)
      {
        if (optionalStarPosition != -1) // optimize search
        {
          namePosition = ++optionalStarPosition;
          patternPosition = starPosition + 1;
          isEscaped = false;
          isWildcard = false;
          optionalStarPosition = -1;
          continue;
        }
        // Not optimized initialization
        patternPosition = starPosition;
        isEscaped = false;
        isWildcard = true;
      }
      else
      {
        return false; // non-match has been found
      }
    }

    // Leftover pattern may hold only unescaped stars: "abc*" and "abc**" match "abc", but "abc?"
    // does not.
    for (; patternPosition != pattern.length; patternPosition++)
    {
      if (isEscaped || pattern[patternPosition] != '*')
      {
        return false;
      }
    }

    // Leftover name is accepted only in wildcard mode, so "a*" matches "abc".
    if (namePosition != name.length && !isWildcard)
    {
      return false;
    }

    return true;
  }

}
