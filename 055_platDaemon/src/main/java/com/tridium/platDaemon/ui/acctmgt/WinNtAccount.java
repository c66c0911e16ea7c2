/*
 * Represents an account as a name plus an optional SID, storing an empty SID as null. Equality
 * uses SIDs when both accounts have one and names otherwise, while ordering always uses the name.
 */
package com.tridium.platDaemon.ui.acctmgt;

import javax.baja.nre.util.TextUtil;

public class WinNtAccount
  implements Comparable
{
  public WinNtAccount(String name, String sid)
  {
    this.name = name;
    if ((sid == null) || (sid.length() == 0))
      this.sid = null;
    else
      this.sid = sid;
  }

  public String name;

  public String sid;

  public String encode()
  {
    StringBuffer b = new StringBuffer(name);
    b.append(',');
    if (sid != null)
      b.append(sid);
    return b.toString();
  }

  public static WinNtAccount decode(String s)
  {
    // Returns null unless the split gives exactly two parts, so a name containing a comma cannot
    // be decoded.
    String[] a = TextUtil.split(s, ',');
    if (a.length != 2)
      return null;
    return new WinNtAccount(a[0], a[1]);
  }

  public int compareTo(Object o)
  {
    WinNtAccount a = (WinNtAccount)o;
    return name.compareTo(a.name);
  }

  /**
   * For example, "BUILTIN\\Users" without a SID equals BUILTIN_USERS_GROUP by name, but two
   * accounts with the same name and different SIDs are unequal.
   */
  public boolean equals(Object o)
  {
    if ((o == null) || (!(o instanceof WinNtAccount)))
      return false;
    WinNtAccount a = (WinNtAccount)o;
    if ((a.sid == null) || (sid == null))
      return name.equals(a.name);
    return sid.equals(a.sid);
  }

  public String toString() { return name; }

  public static final WinNtAccount BUILTIN_USERS_GROUP = 
    new WinNtAccount("BUILTIN\\Users", "S-1-5-32-545");

  public static final WinNtAccount BUILTIN_ADMINISTRATORS_GROUP = 
    new WinNtAccount("BUILTIN\\Administrators", "S-1-5-32-544");
}
