package com.tridium.lonHoneywellXfl800;

import com.tridium.lonHoneywellXfl800.enums.BDiType;

import javax.baja.lonworks.enums.BLonElementType;
import javax.baja.lonworks.londata.BLonBoolean;
import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.lonworks.londata.BLonInteger;
import javax.baja.lonworks.londata.LonFacetsUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDiConfig extends from BXfl800 config. The purpose of this class
 * is to hold the property elements of the DI (AO/AI/DI) configuration
 * property. This class also returns the select order to be used in
 * determining the active properties of the DI.
 *
 */
public final class BDiConfig
       extends BXfl800Config
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "diType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>diType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getDiType
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setDiType
   */
  public static final Property diType = newProperty
  (
    0,
    BLonEnum.make(BDiType.diFastDi),
    LonFacetsUtil.makeFacets(BLonElementType.e8, null)
  );
  
  /**
   * Get the <code>diType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#diType
   */
  public final BLonEnum getDiType()
  {
    return (BLonEnum)get(diType);
  }
  
  /**
   * Set the <code>diType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#diType
   */
  public final void setDiType(BLonEnum ble)
  {
    set(diType,ble,null);
  }

////////////////////////////////////////////////////////////////
// Property "reservedTot"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reservedTot</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getReservedTot
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setReservedTot
   */
  public static final Property reservedTot = newProperty
  (
    4,
    BLonInteger.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.u8,1))
  );
  
  /**
   * Get the <code>reservedTot</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#reservedTot
   */
  public final BLonInteger getReservedTot()
  {
    return (BLonInteger)get(reservedTot);
  }
  
  /**
   * Set the <code>reservedTot</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#reservedTot
   */
  public final void setReservedTot(BLonInteger integer)
  {
    set(reservedTot,integer,null);
  }

////////////////////////////////////////////////////////////////
// Property "sendOnDeltaTot"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sendOnDeltaTot</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getSendOnDeltaTot
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setSendOnDeltaTot
   */
  public static final Property sendOnDeltaTot = newProperty
  (
    0,
    BLonInteger.make(5),
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.u8,0.0f,255.0f,1.0f,0.0f,2,0,null))
  );
  
  /**
   * Get the <code>sendOnDeltaTot</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#sendOnDeltaTot
   */
  public final BLonInteger getSendOnDeltaTot()
  {
    return (BLonInteger)get(sendOnDeltaTot);
  }
  
  /**
   * Set the <code>sendOnDeltaTot</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#sendOnDeltaTot
   */
  public final void setSendOnDeltaTot(BLonInteger integer)
  {
    set(sendOnDeltaTot,integer,null);
  }

////////////////////////////////////////////////////////////////
// Property "contactProperties"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>contactProperties</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getContactProperties
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setContactProperties
   */
  public static final Property contactProperties = newProperty
  (
    0,
    BLonBoolean.FALSE,
    BFacets.make
    (
      LonFacetsUtil.makeFacets(BLonElementType.bb,1,7,1,null),
      BFacets.make("falseText",BString.make("%lexicon(lonHoneywellXfl800:no)%"),
        "trueText",BString.make("%lexicon(lonHoneywellXfl800:nc)%"))
    )
  );
  
  /**
   * Get the <code>contactProperties</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#contactProperties
   */
  public final BLonBoolean getContactProperties()
  {
    // contactProperties is shown only for the discrete layout selected by ordinal 0.
    return (BLonBoolean)get(contactProperties);
  }
  
  /**
   * Set the <code>contactProperties</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#contactProperties
   */
  public final void setContactProperties(BLonBoolean blb)
  {
    set(contactProperties,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "reservedDi"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reservedDi</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getReservedDi
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setReservedDi
   */
  public static final Property reservedDi = newProperty
  (
    4,
    BLonInteger.DEFAULT,
    LonFacetsUtil.makeFacets(BLonElementType.ub,1,0,7,null)
  );
  
  /**
   * Get the <code>reservedDi</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#reservedDi
   */
  public final BLonInteger getReservedDi()
  {
    return (BLonInteger)get(reservedDi);
  }
  
  /**
   * Set the <code>reservedDi</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#reservedDi
   */
  public final void setReservedDi(BLonInteger integer)
  {
    set(reservedDi,integer,null);
  }

////////////////////////////////////////////////////////////////
// Property "diLed"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>diLed</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getDiLed
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setDiLed
   */
  public static final Property diLed = newProperty
  (
    0,
    BLonBoolean.TRUE,
    BFacets.make
    (
      LonFacetsUtil.makeFacets(BLonElementType.bb,3,7,1,null),
      BFacets.make("falseText",BString.make("%lexicon(lonHoneywellXfl800:redGreen)%"),
        "trueText",BString.make("%lexicon(lonHoneywellXfl800:offYellow)%"))
    )
  );
  
  /**
   * Get the <code>diLed</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#diLed
   */
  public final BLonBoolean getDiLed()
  {
    // diLed defaults to TRUE, which corresponds to the offYellow lexicon text.
    return (BLonBoolean)get(diLed);
  }
  
  /**
   * Set the <code>diLed</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#diLed
   */
  public final void setDiLed(BLonBoolean blb)
  {
    set(diLed,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "reserved"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#getReserved
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#setReserved
   */
  public static final Property reserved = newProperty
  (
    4,
    BLonInteger.DEFAULT,
    LonFacetsUtil.makeFacets(BLonElementType.ub,3,0,7,null)
  );
  
  /**
   * Get the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#reserved
   */
  public final BLonInteger getReserved()
  {
    return (BLonInteger)get(reserved);
  }
  
  /**
   * Set the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BDiConfig#reserved
   */
  public final void setReserved(BLonInteger integer)
  {
    set(reserved,integer,null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  /**
   * The Type is resolved once, when the class loads, and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BDiConfig.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Return the diType property.
   */
  public final Property getActiveLonEnumProperty() { return diType; }

  /**
   * Return the order of the properties to display for different activeLonEnums.
   */
  public final Property[] getActiveDisplayProperties(BLonEnum active)
  {
    // Selection depends on the enum ordinal, so the order of the input type enum determines which
    // layout is shown. A null argument throws a NullPointerException here.
    int pv = active.getEnum().getOrdinal();
    // Ordinals other than 0 and 1 show none of the element properties.
    Property[] props = nullProps;  // Default

    // Ordinal 0 uses the contact layout and ordinal 1 uses the totalizer layout. Both layouts end
    // with diLed and reserved.
    if (pv == 0)
      props = diDiscrete;
    else if (pv == 1)
      props = diTotalize;

    return props;
  }

  /**
   * The fixed size of this configuration record for both DI layouts. Changing the packed elements
   * requires updating this constant.
   */
  protected final int getTotalBytes()
  {
    return 4;
  }

  /**
   * Array order is display order. sendOnDeltaTot is u8 with whole-number steps, so its range 0 to
   * 255 covers the full byte. Its default is 5.
   */
  private static final Property[] diTotalize =  new Property[] { reservedTot, sendOnDeltaTot, diLed, reserved };
  /**
   * Only this array and diTotalize differ in their first two entries; the shared tail must keep
   * the same order in both.
   */
  private static final Property[] diDiscrete =  new Property[] { contactProperties, reservedDi, diLed, reserved };
}
