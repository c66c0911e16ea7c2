package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * BStationCopierOptions are the user's options of the station copy: the patterns (space
 * separated) of the files and folders that a copy leaves out.
 */
public class BStationCopierOptions
  extends BOptions
{
  /**
   * Default file patterns: *.working and *.bak. Entries are separated by spaces.
   */
  public static final Property filePatternExcludeList = newProperty(0, "*.working *.bak", null);
  public String getFilePatternExcludeList() { return getString(filePatternExcludeList); }
  public void setFilePatternExcludeList(String v) { setString(filePatternExcludeList, v, null); }

  /**
   * Empty by default, so no folder is left out.
   */
  public static final Property directoryPatternExcludeList = newProperty(0, "", null);
  public String getDirectoryPatternExcludeList() { return getString(directoryPatternExcludeList); }
  public void setDirectoryPatternExcludeList(String v) { setString(directoryPatternExcludeList, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationCopierOptions.class);

  public static BStationCopierOptions make()
  {
    // Returns the user's saved options of this type.
    return (BStationCopierOptions)load(TYPE);
  }
}
