/*
 * A component usable as a mix-in that shows the standard site icon and takes its display name from
 * the module lexicon key stationInformation, resolved for the caller's context.
 */
package com.tridium.exporttags.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Station information mix-in.
 */
public final class BStationInformation extends BComponent implements BIMixIn
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationInformation.class);

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("site.png");

  public String getDisplayNameInParent(Context cx) {
    return Lexicon.make(TYPE.getModule(), cx).get("stationInformation");
  }

}
