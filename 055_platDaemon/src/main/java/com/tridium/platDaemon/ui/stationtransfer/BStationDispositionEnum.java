package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationDispositionEnum is what a station copy does with a target station of the name: delete it first (clean), or write over its files of the same names.
 */
public final class BStationDispositionEnum
  extends BFrozenEnum
{
  /**
   * The ordinals are the enum's values, so renumbering them changes what stored values mean.
   */
  public static final int CLEAN = 0;
  public static final int REPLACE_DUPLICATES = 1;

  public static final BStationDispositionEnum clean = new BStationDispositionEnum(CLEAN);
  public static final BStationDispositionEnum replaceDuplicates = new BStationDispositionEnum(REPLACE_DUPLICATES);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationDispositionEnum.class);

  public static BStationDispositionEnum make(int ordinal) { return (BStationDispositionEnum)clean.getRange().get(ordinal, false); }
  public static BStationDispositionEnum make(String tag) { return (BStationDispositionEnum)clean.getRange().get(tag); }

  /**
   * By default the target station is deleted before the copy.
   */
  public static final BStationDispositionEnum DEFAULT = clean;

  private BStationDispositionEnum(int ordinal) { super(ordinal); }
}
