package javax.baja.util;

import java.util.ArrayList;

/**
 * PatternFilter accepts strings that match a glob pattern: '*' matches
 * any run of characters (also none) and '?' any single character; all
 * other characters match themselves, case sensitively.  Objects other
 * than strings are matched by their toString().
 */
public class PatternFilter
  implements IFilter
{
  /**
   * Filters of the space-separated patterns of the text.
   */
  public static PatternFilter[] parseList(String patterns)
  {
    return parseList(patterns, " ");
  }

  /**
   * Split the text at the separator and make a filter of each non-empty
   * (trimmed) piece.
   */
  public static PatternFilter[] parseList(String patterns, String separator)
  {
    ArrayList<PatternFilter> acc = new ArrayList<PatternFilter>();
    int start = 0;
    // The test is <= so the piece after the last separator is read too; "a  b" gives "a" and "b",
    // and empty pieces are skipped.
    while (start <= patterns.length())
    {
      int i = patterns.indexOf(separator, start);
      if (i < 0) i = patterns.length();
      String p = patterns.substring(start, i).trim();
      if (p.length() > 0) acc.add(new PatternFilter(p));
      start = i + separator.length();
    }
    return acc.toArray(new PatternFilter[acc.size()]);
  }

  public PatternFilter(String pattern)
  {
    if (pattern == null) throw new NullPointerException("pattern");
    this.pattern = pattern;
  }

  public String getPattern()
  {
    return pattern;
  }

  /**
   * True if the pattern holds a '*' or '?'.
   */
  public boolean hasWildChars()
  {
    return pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0;
  }

  public boolean accept(Object obj)
  {
    // null is never accepted.
    if (obj == null) return false;
    return matches(pattern, 0, obj.toString(), 0);
  }

  private static boolean matches(String p, int pi, String s, int si)
  {
    // iterative glob match with backtracking to the last '*'
    int star = -1, mark = 0;
    while (si < s.length())
    {
      if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si)))
      {
        pi++;
        si++;
      }
      else if (pi < p.length() && p.charAt(pi) == '*')
      {
        // Remember where the '*' is and where it began in the text, so that a later mismatch can
        // retry with the '*' taking one more character.
        star = pi++;
        mark = si;
      }
      else if (star >= 0)
      {
        pi = star + 1;
        // For "a*c" against "abc", the '*' first takes nothing, 'c' fails against 'b', and the
        // retry lets '*' take "b".
        si = ++mark;
      }
      else return false;
    }
    while (pi < p.length() && p.charAt(pi) == '*') pi++;
    // Trailing '*'s match the empty rest, so "ab*" accepts "ab".
    return pi == p.length();
  }

  public String toString()
  {
    return pattern;
  }

  private final String pattern;
}
