package com.tridium.platform.daemon;

import java.util.ArrayList;
import java.util.List;

import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;

/**
 * DaemonTimeUtil reads the time zones that a platform daemon's host has.
 */
public final class DaemonTimeUtil
{
  /** The time zones the host offers (those the runtime knows), as the daemon lists them. */
  public static BTimeZone[] getLocalTimeZones(BDaemonSession session)
    throws Exception
  {
    XElem x = session.sendMessage("time?sendTimeZones=true");
    List acc = new ArrayList();
    // A null answer gives an empty list rather than failing.
    XElem[] tz = x == null ? new XElem[0] : x.elems("timeZone");
    for (int i=0; i<tz.length; ++i)
    {
      BTimeZone z = BTimeZone.getTimeZone(tz[i].get("id"));
      // Ids this runtime does not know are left out, so the result can be shorter than the
      // daemon's list.
      if (z != null && !z.isNull()) acc.add(z);
    }
    return (BTimeZone[])acc.toArray(new BTimeZone[acc.size()]);
  }

  private DaemonTimeUtil() {}
}
