package com.tridium.lonHoneywellXfl800;

import com.tridium.lonHoneywellXfl800.enums.BAoType;
import com.tridium.lonHoneywellXfl800.enums.BSafetyPos;

import javax.baja.lonworks.enums.BLonElementType;
import javax.baja.lonworks.londata.BLonBoolean;
import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.lonworks.londata.BLonFloat;
import javax.baja.lonworks.londata.BLonInteger;
import javax.baja.lonworks.londata.LonFacetsUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BAoConfig extends from BXfl800 config. The purpose of this class
 * is to hold the property elements of the AO (AO/AI/DI) configuration
 * property. This class also returns the select order to be used in
 * determining the active properties of the AO.
 *
 */
public final class BAoConfig extends BXfl800Config {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "aoType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>aoType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getAoType
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setAoType
   */
  public static final Property aoType = newProperty
  (
    0,
    BLonEnum.make(BAoType.ao_0to10v_0to20ma),
    LonFacetsUtil.makeFacets(BLonElementType.e8,null)
  );
  
  /**
   * Get the <code>aoType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#aoType
   */
  public final BLonEnum getAoType()
  {
    // aoType is the selector returned by getActiveLonEnumProperty and interpreted by
    // getActiveDisplayProperties.
    return (BLonEnum)get(aoType);
  }
  
  /**
   * Set the <code>aoType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#aoType
   */
  public final void setAoType(BLonEnum ble)
  {
    set(aoType,ble,null);
  }

////////////////////////////////////////////////////////////////
// Property "directReverse"
////////////////////////////////////////////////////////////////
  
  public static final Property directReverse = newProperty
  (
    0,
    BLonBoolean.FALSE,
    BFacets.make
    (
      LonFacetsUtil.makeFacets(BLonElementType.bb,1,7,1,null),
      BFacets.make("falseText",BString.make("%lexicon(lonHoneywellXfl800:direct)%"),
        "trueText",BString.make("%lexicon(lonHoneywellXfl800:reverse)%"))
    )
  );
  
  /**
   * Get the <code>directReverse</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#directReverse
   */
  public final BLonBoolean getDirectReverse()
  {
    return (BLonBoolean)get(directReverse);
  }
  
  /**
   * Set the <code>directReverse</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#directReverse
   */
  public final void setDirectReverse(BLonBoolean blb)
  {
    set(directReverse,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "safetyPos"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>safetyPos</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSafetyPos
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSafetyPos
   */
  public static final Property safetyPos = newProperty
  (
    0,
    BLonEnum.make(BSafetyPos.remain),
    LonFacetsUtil.makeFacets(BLonElementType.eb,1,5,2,null)
  );
  
  /**
   * Get the <code>safetyPos</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#safetyPos
   */
  public final BLonEnum getSafetyPos()
  {
    // The default safetyPos is the remain entry of the safety position enum.
    return (BLonEnum)get(safetyPos);
  }
  
  /**
   * Set the <code>safetyPos</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#safetyPos
   */
  public final void setSafetyPos(BLonEnum ble)
  {
    set(safetyPos,ble,null);
  }

////////////////////////////////////////////////////////////////
// Property "reserved"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getReserved
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setReserved
   */
  public static final Property reserved = newProperty
  (
    4,
    BLonFloat.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.ub,1,0,5,null))
  );
  
  /**
   * Get the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#reserved
   */
  public final BLonFloat getReserved()
  {
    return (BLonFloat)get(reserved);
  }
  
  /**
   * Set the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#reserved
   */
  public final void setReserved(BLonFloat blf)
  {
    set(reserved,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "syncEndSwitch"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>syncEndSwitch</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSyncEndSwitch
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSyncEndSwitch
   */
  public static final Property syncEndSwitch = newProperty
  (
    0,
    BLonBoolean.FALSE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,7,1,null)
  );
  
  /**
   * Get the <code>syncEndSwitch</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncEndSwitch
   */
  public final BLonBoolean getSyncEndSwitch()
  {
    return (BLonBoolean)get(syncEndSwitch);
  }
  
  /**
   * Set the <code>syncEndSwitch</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncEndSwitch
   */
  public final void setSyncEndSwitch(BLonBoolean blb)
  {
    set(syncEndSwitch,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "syncPowerUp"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>syncPowerUp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSyncPowerUp
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSyncPowerUp
   */
  public static final Property syncPowerUp = newProperty
  (
    0,
    BLonBoolean.TRUE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,6,1,null)
  );
  
  /**
   * Get the <code>syncPowerUp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncPowerUp
   */
  public final BLonBoolean getSyncPowerUp()
  {
    // Unlike the other synchronisation flags, syncPowerUp, syncOpenPosn and syncBreak default to
    // TRUE.
    return (BLonBoolean)get(syncPowerUp);
  }
  
  /**
   * Set the <code>syncPowerUp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncPowerUp
   */
  public final void setSyncPowerUp(BLonBoolean blb)
  {
    set(syncPowerUp,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "sync24Hour"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>sync24Hour</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSync24Hour
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSync24Hour
   */
  public static final Property sync24Hour = newProperty
  (
    0,
    BLonBoolean.FALSE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,5,1,null)
  );
  
  /**
   * Get the <code>sync24Hour</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#sync24Hour
   */
  public final BLonBoolean getSync24Hour()
  {
    return (BLonBoolean)get(sync24Hour);
  }
  
  /**
   * Set the <code>sync24Hour</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#sync24Hour
   */
  public final void setSync24Hour(BLonBoolean blb)
  {
    set(sync24Hour,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "syncOpenPosn"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>syncOpenPosn</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSyncOpenPosn
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSyncOpenPosn
   */
  public static final Property syncOpenPosn = newProperty
  (
    0,
    BLonBoolean.TRUE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,4,1,null)
  );
  
  /**
   * Get the <code>syncOpenPosn</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncOpenPosn
   */
  public final BLonBoolean getSyncOpenPosn()
  {
    return (BLonBoolean)get(syncOpenPosn);
  }
  
  /**
   * Set the <code>syncOpenPosn</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncOpenPosn
   */
  public final void setSyncOpenPosn(BLonBoolean blb)
  {
    set(syncOpenPosn,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "syncBreak"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>syncBreak</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSyncBreak
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSyncBreak
   */
  public static final Property syncBreak = newProperty
  (
    0,
    BLonBoolean.TRUE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,3,1,null)
  );
  
  /**
   * Get the <code>syncBreak</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncBreak
   */
  public final BLonBoolean getSyncBreak()
  {
    return (BLonBoolean)get(syncBreak);
  }
  
  /**
   * Set the <code>syncBreak</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncBreak
   */
  public final void setSyncBreak(BLonBoolean blb)
  {
    set(syncBreak,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "syncCloseRpt"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>syncCloseRpt</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getSyncCloseRpt
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setSyncCloseRpt
   */
  public static final Property syncCloseRpt = newProperty
  (
    0,
    BLonBoolean.FALSE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,2,1,null)
  );
  
  /**
   * Get the <code>syncCloseRpt</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncCloseRpt
   */
  public final BLonBoolean getSyncCloseRpt()
  {
    return (BLonBoolean)get(syncCloseRpt);
  }
  
  /**
   * Set the <code>syncCloseRpt</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#syncCloseRpt
   */
  public final void setSyncCloseRpt(BLonBoolean blb)
  {
    set(syncCloseRpt,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "valveExercising"
////////////////////////////////////////////////////////////////
  
  public static final Property valveExercising = newProperty
  (
    0,
    BLonBoolean.FALSE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,1,1,null)
  );
  
  /**
   * Get the <code>valveExercising</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#valveExercising
   */
  public final BLonBoolean getValveExercising()
  {
    return (BLonBoolean)get(valveExercising);
  }
  
  /**
   * Set the <code>valveExercising</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#valveExercising
   */
  public final void setValveExercising(BLonBoolean blb)
  {
    set(valveExercising,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "reserved1"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reserved1</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getReserved1
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setReserved1
   */
  public static final Property reserved1 = newProperty
  (
    4,
    BLonBoolean.FALSE,
    LonFacetsUtil.makeFacets(BLonElementType.bb,2,0,1,null)
  );
  
  /**
   * Get the <code>reserved1</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#reserved1
   */
  public final BLonBoolean getReserved1()
  {
    return (BLonBoolean)get(reserved1);
  }
  
  /**
   * Set the <code>reserved1</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#reserved1
   */
  public final void setReserved1(BLonBoolean blb)
  {
    set(reserved1,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "openRuntime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>openRuntime</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getOpenRuntime
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setOpenRuntime
   */
  public static final Property openRuntime = newProperty
  (
    0,
    BLonInteger.make(90),
    LonFacetsUtil.makeFacets(BLonElementType.u16,10.0f,999.0f,1.0f,0.0f,3,0,BUnit.getUnit("second"))
  );
  
  /**
   * Get the <code>openRuntime</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#openRuntime
   */
  public final BLonInteger getOpenRuntime()
  {
    return (BLonInteger)get(openRuntime);
  }
  
  /**
   * Set the <code>openRuntime</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#openRuntime
   */
  public final void setOpenRuntime(BLonInteger integer)
  {
    set(openRuntime,integer,null);
  }

////////////////////////////////////////////////////////////////
// Property "closeRuntime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>closeRuntime</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#getCloseRuntime
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#setCloseRuntime
   */
  public static final Property closeRuntime = newProperty
  (
    0,
    BLonInteger.make(90),
    LonFacetsUtil.makeFacets(BLonElementType.u16,10.0f,999.0f,1.0f,0.0f,5,0,BUnit.getUnit("second"))
  );
  
  /**
   * Get the <code>closeRuntime</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#closeRuntime
   */
  public final BLonInteger getCloseRuntime()
  {
    return (BLonInteger)get(closeRuntime);
  }
  
  /**
   * Set the <code>closeRuntime</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAoConfig#closeRuntime
   */
  public final void setCloseRuntime(BLonInteger integer)
  {
    set(closeRuntime,integer,null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  /**
   * The Type is resolved once, when the class loads, and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BAoConfig.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Return the aoType property.
   */
  public final Property getActiveLonEnumProperty() { return aoType; }

  /**
   * Return the order of the properties to display for different activeLonEnums.
   */
  public final Property[] getActiveDisplayProperties(BLonEnum active)
  {
    // Selection depends only on the ordinal of the active enum, so the meaning of ordinal 3 is
    // tied to the declaration order of the output type enum. A null argument throws a
    // NullPointerException here.
    int pv = active.getEnum().getOrdinal();

    // Only ordinal 3 gets the extended layout with the synchronisation flags and the run times.
    // Every other ordinal, including any added later, falls through to the three-property layout.
    if (pv == 3)
       return aoFloating;
    else          // All other Output types
       return aoOnOff;
  }

  /**
   * The fixed size of this configuration record, whether the short or the extended layout is
   * shown. Changing the packed elements requires updating this constant.
   */
  protected final int getTotalBytes()
  {
    return 10;
  }

  /**
   * The leading three entries must stay identical to the start of aoFloating, so that switching
   * types does not reorder the fields the two layouts share.
   */
  private static final Property[] aoOnOff = new Property[]
    { directReverse, safetyPos, reserved };

  /**
   * The extended list keeps the packed flags in the order they are declared, followed by the two
   * run times. openRuntime and closeRuntime are u16 values limited to 10 through 999 seconds, with
   * a default of 90.
   */
  private static final Property[] aoFloating = new Property[]
    { directReverse, safetyPos, reserved, syncEndSwitch, syncPowerUp, sync24Hour, syncOpenPosn,
      syncBreak, syncCloseRpt, valveExercising, reserved1, openRuntime, closeRuntime };
}
