package com.tridium.ui.theme.custom.nss.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parsing utility for selector strings.
 *
 */
public class NSSPath
{
  /**
   * Used only by removeHead, which fills the fields itself.
   */
  private NSSPath()
  {
  }

  /**
   * Construct from selector string.
   *
   * @param selector the selector string.
   */
  public NSSPath(String selector)
  {
    // Every token but the last becomes a stop and the last becomes the name, so "#x .y label"
    // gives stops [#x, .y] and name "label"; an empty selector leaves no stops and an empty name.
    StringTokenizer st = new StringTokenizer(selector);

    while (st.hasMoreTokens())
    {
      String str = st.nextToken();

      if (st.hasMoreTokens())
        stops.add(str);
      else
        name = str;
    }
  }

  /**
   * Returns a path with the head removed.
   *
   * @return a path with the head removed.
   */
  public NSSPath removeHead()
  {
    // Produces a new path and leaves this one untouched; removing the head of an empty path keeps
    // it empty with the same name.
    List newStops = new ArrayList();

    for (int i = 1; i < stops.size(); i++)
      newStops.add(stops.get(i));

    NSSPath copy = new NSSPath();

    copy.stops = newStops;
    copy.name = name;

    return copy;
  }

  /**
   * Returns the name at the give index.
   *
   * @param i the index.
   * @return the name.
   */
  public String get(int i)
  {
    return (String)stops.get(i);
  }

  /**
   * Returns the head name or the entire name
   * if there is no head.
   *
   * @return the name.
   */
  public String getHead()
  {
    // With no stops the head falls back to the name, so a single-token path yields its name.
    return stops.isEmpty() ? getName() : (String)stops.get(0);
  }

  /**
   * Returns the number of names in the path.
   *
   * @return the number of names in the path.
   */
  public int size()
  {
    // Counts stops only; the trailing name is not included.
    return stops.size();
  }

  /**
   * Returns the selector name.
   *
   * @return the selector name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Converts to string.
   *
   * @return the string representation.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer("");

    for (int i = 0; i < stops.size(); i++)
      buf.append(stops.get(i) + " ");

    buf.append(name);

    return buf.toString();
  }

  private List stops = new ArrayList();
  private String name = "";
}
