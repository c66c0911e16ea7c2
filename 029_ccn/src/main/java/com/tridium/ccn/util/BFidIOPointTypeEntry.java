package com.tridium.ccn.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds one row describing a FID I/O point type. All fields are plain properties, so an entry
 * built by the constructor can still be edited afterward through its setters.
 */
public class BFidIOPointTypeEntry extends BComponent
{
  public BFidIOPointTypeEntry()
  {
  }

  /**
   * Each argument is copied into its own property in declaration order; the limits stay strings
   * exactly as given, with no numeric check.
   */
  public BFidIOPointTypeEntry(int devt, int cstype, String desc, int dft,
                              int units, String euc, String lowlim,
                              String highlim)
  {
    // Setters run on a fresh component, so no slot has a value other than its default before this
    // point.
    setDevicetype(devt);
    setCtrlSensType(cstype);
    setDescription(desc);
    setDispFormat(dft);
    setUnits(units);
    setEUC(euc);
    // Low and high limits are never compared here; a low limit above the high limit is stored as
    // given.
    setLowLim(lowlim);
    setHiLim(highlim);
  }

  /*-
  class BFidIOPointTypeEntry
  {
  properties
  {
    devicetype:   int         default {[0]}
    ctrlSensType: int         default {[0]}
    description:  String      default {[""]}
    dispFormat:   int         default {[0]}
    units:        int         default {[0]}
    eUC:          String      default {[""]}
    lowLim:       String      default {[""]}
    hiLim:        String      default {[""]}
  }

  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "devicetype"

  /** Slot for the devicetype property. */
  public static final Property devicetype = newProperty(0, 0, null);

  public int getDevicetype() { return getInt(devicetype); }

  public void setDevicetype(int v) { setInt(devicetype, v, null); }

  //endregion Property "devicetype"

  //region Property "ctrlSensType"

  /** Slot for the ctrlSensType property. */
  public static final Property ctrlSensType = newProperty(0, 0, null);

  public int getCtrlSensType() { return getInt(ctrlSensType); }

  public void setCtrlSensType(int v) { setInt(ctrlSensType, v, null); }

  //endregion Property "ctrlSensType"

  //region Property "description"

  /** Slot for the description property. */
  public static final Property description = newProperty(0, "", null);

  public String getDescription() { return getString(description); }

  public void setDescription(String v) { setString(description, v, null); }

  //endregion Property "description"

  //region Property "dispFormat"

  /** Slot for the dispFormat property. */
  public static final Property dispFormat = newProperty(0, 0, null);

  public int getDispFormat() { return getInt(dispFormat); }

  public void setDispFormat(int v) { setInt(dispFormat, v, null); }

  //endregion Property "dispFormat"

  //region Property "units"

  /** Slot for the units property. */
  public static final Property units = newProperty(0, 0, null);

  public int getUnits() { return getInt(units); }

  public void setUnits(int v) { setInt(units, v, null); }

  //endregion Property "units"

  //region Property "eUC"

  /** Slot for the eUC property. */
  public static final Property eUC = newProperty(0, "", null);

  public String getEUC() { return getString(eUC); }

  public void setEUC(String v) { setString(eUC, v, null); }

  //endregion Property "eUC"

  //region Property "lowLim"

  /** Slot for the lowLim property. */
  public static final Property lowLim = newProperty(0, "", null);

  public String getLowLim() { return getString(lowLim); }

  public void setLowLim(String v) { setString(lowLim, v, null); }

  //endregion Property "lowLim"

  //region Property "hiLim"

  /** Slot for the hiLim property. */
  public static final Property hiLim = newProperty(0, "", null);

  public String getHiLim() { return getString(hiLim); }

  public void setHiLim(String v) { setString(hiLim, v, null); }

  //endregion Property "hiLim"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFidIOPointTypeEntry.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
