/*
 * Frozen Baja enum whose ordinals are the numeric ffmpeg log levels. The scale runs from QUIET
 * (-8) through PANIC (0) up to DEBUG (48), in steps of 8. Both factory methods look values up
 * through the range shared by all constants, using quiet only as the access point. DEFAULT is
 * quiet.
 */
package org.gardenor.ffmpeg.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFfmpegLogLevel
 *
 * Constants in ffmpeg.log.h
 */

public final class BFfmpegLogLevel extends BFrozenEnum
{

  /**
   * The ordinals are the level numbers themselves, not positions, so they can be passed straight
   * through as ffmpeg level values.
   */
  public static final int QUIET = -8;
  public static final int PANIC = 0;
  public static final int FATAL = 8;
  public static final int ERROR = 16;
  public static final int WARNING = 24;
  public static final int INFO = 32;
  public static final int VERBOSE = 40;
  public static final int DEBUG = 48;

  public static final BFfmpegLogLevel quiet = new BFfmpegLogLevel(QUIET);
  public static final BFfmpegLogLevel panic = new BFfmpegLogLevel(PANIC);
  public static final BFfmpegLogLevel fatal = new BFfmpegLogLevel(FATAL);
  public static final BFfmpegLogLevel error = new BFfmpegLogLevel(ERROR);
  public static final BFfmpegLogLevel warning = new BFfmpegLogLevel(WARNING);
  public static final BFfmpegLogLevel info = new BFfmpegLogLevel(INFO);
  public static final BFfmpegLogLevel verbose = new BFfmpegLogLevel(VERBOSE);
  public static final BFfmpegLogLevel debug = new BFfmpegLogLevel(DEBUG);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFfmpegLogLevel.class);

////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////

/**
 * Make a BFfmpegLogLevel for the specified ordinal.
 */
  public static final BFfmpegLogLevel make(int ordinal)
  {
    // Finds the constant by level number. For example, make(24) returns warning and make(-8)
    // returns quiet.
    return (BFfmpegLogLevel)quiet.getRange().get(ordinal, false);
  }

  /**
   * Make a BFfmpegLogLevel for the specified tag.
   */
  public static final BFfmpegLogLevel make(String tag)
  {
    // Finds the constant by its tag string instead of its number.
    return (BFfmpegLogLevel)quiet.getRange().get(tag);
  }


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BFfmpegLogLevel(int ordinal) { super(ordinal); }


  /**
   * Set to quiet, so the default level is ordinal -8.
   */
  public static final BFfmpegLogLevel DEFAULT = quiet;

  }
