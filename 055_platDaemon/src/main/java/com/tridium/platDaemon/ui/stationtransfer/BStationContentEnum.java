package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationContentEnum is what of a station a copy takes: all its files, its database (config.bog) only, or the folders chosen.
 */
public final class BStationContentEnum
  extends BFrozenEnum
{
  /**
   * The ordinals are the enum's values, so reordering or renumbering them changes what they mean.
   */
  public static final int EVERYTHING = 0;
  public static final int CONFIG_ONLY = 1;
  public static final int SELECTED_DIRECTORIES = 2;

  public static final BStationContentEnum everything = new BStationContentEnum(EVERYTHING);
  public static final BStationContentEnum configOnly = new BStationContentEnum(CONFIG_ONLY);
  public static final BStationContentEnum selectedDirectories = new BStationContentEnum(SELECTED_DIRECTORIES);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationContentEnum.class);

  /**
   * Looks up by ordinal or by tag in the enum's range.
   */
  public static BStationContentEnum make(int ordinal) { return (BStationContentEnum)everything.getRange().get(ordinal, false); }
  public static BStationContentEnum make(String tag) { return (BStationContentEnum)everything.getRange().get(tag); }

  /**
   * By default a copy takes all of the station's files.
   */
  public static final BStationContentEnum DEFAULT = everything;

  private BStationContentEnum(int ordinal) { super(ordinal); }
}
