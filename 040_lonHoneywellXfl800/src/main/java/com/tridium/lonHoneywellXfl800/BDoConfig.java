/*
 * Describes the digital output configuration record as LonWorks data properties and tells the base
 * class which of them to serialize and which to display. The doType enum is written and read
 * first. After it come directReverse, safetyPos and reserved, in that order, and the base class
 * pads the output to ten bytes. Which properties are displayed depends on the current doType
 * value, but the serialized set does not.
 */
package com.tridium.lonHoneywellXfl800;

import com.tridium.lonHoneywellXfl800.enums.BDoType;
import com.tridium.lonHoneywellXfl800.enums.BSafetyPos;

import javax.baja.lonworks.enums.BLonElementType;
import javax.baja.lonworks.londata.BLonBoolean;
import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.lonworks.londata.BLonFloat;
import javax.baja.lonworks.londata.LonFacetsUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Digital output configuration of the Xfl800 device.
 *
 * @noinspection MagicNumber, MissingJavaDoc, AccessingNonPublicFieldOfAnotherObject, AutoBoxing
 */
public final class BDoConfig extends BXfl800Config
{
///////////////////////////////////////////////////////////////////
// Define Properties
///////////////////////////////////////////////////////////////////

  public static final Property doType = newProperty(0, BLonEnum.make(BDoType.doOnOff), LonFacetsUtil.makeFacets(BLonElementType.e8,null));
  public final BLonEnum getDoType() { return (BLonEnum)get(doType); }
  public final void setDoType(BLonEnum v) { set(doType,v,null); }


  /**
   * Boolean flag whose false and true display texts come from the module lexicon entries for
   * direct and reverse.
   */
  public static final Property directReverse = newProperty(0, BLonBoolean.FALSE,BFacets.make(
                       LonFacetsUtil.makeFacets(BLonElementType.bb,1,7,1,null),
                       BFacets.make("falseText", BString.make("%lexicon(lonHoneywellXfl800:direct)%"),
                                     "trueText", BString.make("%lexicon(lonHoneywellXfl800:reverse)%"))));
  public final BLonBoolean getDirectReverse() { return (BLonBoolean)get(directReverse); }
  public final void setDirectReverse(BLonBoolean v) { set(directReverse,v,null); }

  public static final Property safetyPos = newProperty(0, BLonEnum.make(BSafetyPos.remain), LonFacetsUtil.makeFacets(BLonElementType.eb,1,5,2,null));
  public final BLonEnum getSafetyPos() { return (BLonEnum)get(safetyPos); }
  public final void setSafetyPos(BLonEnum v) { set(safetyPos,v,null); }

  /**
   * Serialized after safetyPos but never listed for display, so it keeps its place in the record
   * without being shown.
   */
  public static final Property reserved = newProperty(4, BLonFloat.DEFAULT, BFacets.make(
                       LonFacetsUtil.makeFacets(BLonElementType.ub,1,0,5,null)));
  public final BLonFloat getReserved() { return (BLonFloat)get(reserved); }
  public final void setReserved(BLonFloat v) { set(reserved,v,null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDoConfig.class);

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  public final Property getActiveLonEnumProperty() { return doType; }
  public final Property[] getActiveDisplayProperties(BLonEnum ble)
  {
    // Only the on/off output type, ordinal 2, displays directReverse and safetyPos. Any other
    // ordinal, such as DO_NUL at -1, gets the empty array.
    if(ble.getEnum().getOrdinal() == BDoType.DO_ON_OFF)
      return doDisplayOnOff;
    else
      return nullProps;
  }

  protected final Property[] getActiveProperties()
  {
    // Overrides the base lookup so the serialized layout stays at all three properties whatever
    // doType holds.
    return doProps;
  }

  protected final int getTotalBytes()
  {
    // Target length for the base class: output shorter than ten bytes is filled with zero bytes up
    // to ten.
    return 10;
  }

  private static final Property[] doDisplayOnOff = { directReverse, safetyPos};
  private static final Property[] doProps = { directReverse, safetyPos, reserved};

}
