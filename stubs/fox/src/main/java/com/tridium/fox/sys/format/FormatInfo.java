// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.format;

/**
 * FormatInfo names a format to run at the station: the ord of the format (a BFormat property)
 * and the ord of the object it runs on.
 */
public class FormatInfo
{
  public FormatInfo(String formatOrd, String targetOrd)
  {
    this.formatOrd = formatOrd;
    this.targetOrd = targetOrd;
  }

  public final String formatOrd;
  public final String targetOrd;
}
