// Stands in for a part this project does not ship (com.tridium.lonworks.util).
package com.tridium.lonworks.util;

import java.util.ArrayList;

/**
 * String helpers.
 */
public final class LonStringUtil
{
  /** The comma separated items of s, each trimmed. */
  public static String[] getStringArray(String s)
  {
    ArrayList<String> list = new ArrayList<String>();
    for (String item : s.split(",")) list.add(item.trim());
    return list.toArray(new String[list.size()]);
  }

  private LonStringUtil() {}
}
