/*
 * Declares loading of images by file name and lookup of icon images by integer id. The constants
 * are the ids passed to getIconImage: a first group of non-contiguous ids with gaps, a second
 * block running from 301 to 316, and ICON_SEPARATOR set to -1 apart from the rest.
 */
package com.tridium.eas.ui;

import java.awt.Image;

/**
 * ResourceManager defines access to program-defined resources
 * such as images.
 */
public interface ResourceManager
{
  /**
   * Takes a file name and returns the matching Image.
   */
  public Image loadImage(String file);

  /**
   * Expects one of the ICON constants declared below as iconId.
   */
  public Image getIconImage(int iconId);
  
  /**
   * Negative, unlike every other id here, so it cannot clash with an image id.
   */
  public static final int ICON_SEPARATOR = -1; 
  public static final int STATION_ICON = 1;
  public static final int STATIC_GROUP_ICON = 4;
  public static final int SITE_ICON = 7;
  public static final int DATA_POINT_ICON = 10;
  public static final int PROPERTY_ICON = 13;
  public static final int SHORTCUT_ICON = 14; 
  public static final int DELETE_ICON = 16; 
  public static final int RELOAD_ICON = 17; 
  public static final int SAVE_ICON = 18;
  public static final int TREE_ICON = 19;
  public static final int ZOOM_OUT_ICON = 20;
  public static final int GRID_ICON = 21;
  public static final int TABLE_ICON = 22;
  public static final int HOME_ICON = 23;
  public static final int METER_ICON = 26;
  public static final int FUNCTION_ICON = 27;
  public static final int PRINT_ICON = 28;
  public static final int NEW_ICON = 29;
  public static final int HELP_ICON = 30;  
  public static final int PARTITION_ICON = 41;
  public static final int USER_ICON = 42;

  /**
   * The second id block starts at 301 and runs without gaps through 316.
   */
  public static final int COMBO_FEE_ICON                   = 301;
  public static final int DEMAND_CHARGE_ICON               = 302;
  public static final int FLAT_FEE_ICON                    = 303;
  public static final int FLAT_FEE_PER_UNIT_ICON           = 304;
  public static final int RATCHET_ICON                     = 305;
  public static final int RATE_ICON                        = 306;
  public static final int RATE_SCHEDULE_ICON               = 307;
  public static final int COMPOSITE_RATE_SCHEDULE_ICON     = 308;
  public static final int INTERSECTION_RATE_SCHEDULE_ICON  = 309;
  public static final int UNION_RATE_SCHEDULE_ICON         = 310;
  public static final int FILTER_ICON                      = 311;
  public static final int START_TIME_ICON                  = 312;
  public static final int END_TIME_ICON                    = 313;
  public static final int ARROW_UP_ICON                    = 314;
  public static final int ARROW_DOWN_ICON                  = 315;
  public static final int HISTORICAL_RATCHET_ICON          = 316;
}
