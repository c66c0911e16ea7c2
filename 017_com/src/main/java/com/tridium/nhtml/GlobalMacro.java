/*
 * Prints a station-wide value chosen by id: the station name, the station display name, or, for
 * any other id, the id text itself.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;

/**
 * GlobalMacro writes a station-wide value, or the id itself if unknown.
 */
public class GlobalMacro
  extends MacroElem
{
  public GlobalMacro(String id)
  {
    this.id = id;
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
  {
    // Only the display name is looked up with the target as context.
    if (id.equals("stationName"))
      out.print(Sys.getStation().getStationName());
    else if (id.equals("stationDisplayName"))
      out.print(Sys.getStation().getStationDisplayName(target));
    else
      out.print(id);
    return target;
  }

  private String id;
}
