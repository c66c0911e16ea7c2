package com.tridium.lonHoneywellXfl800;

import com.tridium.lonHoneywellXfl800.enums.BAiType;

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
import javax.baja.units.BUnit;

/**
 * BAiConfig extends from BXfl800 config. The purpose of this class
 * is to hold the property elements of the AI (AO/AI/DI) configuration
 * property. This class also returns the select order to be used in
 * determining the active properties of the AI.
 *
 */
public final class BAiConfig
       extends BXfl800Config
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "aiType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>aiType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getAiType
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setAiType
   */
  public static final Property aiType = newProperty
  (
    0,
    BLonEnum.make(BAiType.aiNtc20k),
    LonFacetsUtil.makeFacets(BLonElementType.e8,null)
  );
  
  /**
   * Get the <code>aiType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#aiType
   */
  public final BLonEnum getAiType()
  {
    // aiType is the selector that getActiveDisplayProperties reads. Changing it changes which of
    // the arrays below is displayed.
    return (BLonEnum)get(aiType);
  }
  
  /**
   * Set the <code>aiType</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#aiType
   */
  public final void setAiType(BLonEnum ble)
  {
    set(aiType,ble,null);
  }

////////////////////////////////////////////////////////////////
// Property "sensorFail"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>sensorFail</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getSensorFail
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setSensorFail
   */
  public static final Property sensorFail = newProperty
  (
    0,
    BLonBoolean.FALSE,
    BFacets.make
    (
      LonFacetsUtil.makeFacets(BLonElementType.bb,1,7,1,null),
      BFacets.make("falseText",BString.make("%lexicon(lonHoneywellXfl800:remain)%"),
        "trueText",BString.make("%lexicon(lonHoneywellXfl800:invalid)%"))
    )
  );
  
  /**
   * Get the <code>sensorFail</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#sensorFail
   */
  public final BLonBoolean getSensorFail()
  {
    return (BLonBoolean)get(sensorFail);
  }
  
  /**
   * Set the <code>sensorFail</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#sensorFail
   */
  public final void setSensorFail(BLonBoolean blb)
  {
    set(sensorFail,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "noiseFilter"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>noiseFilter</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getNoiseFilter
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setNoiseFilter
   */
  public static final Property noiseFilter = newProperty
  (
    0,
    BLonBoolean.FALSE,
    BFacets.make
    (
      LonFacetsUtil.makeFacets(BLonElementType.bb,1,6,1,null),
      BFacets.make("falseText",BString.make("%lexicon(lonHoneywellXfl800:disabled)%"),
        "trueText",BString.make("%lexicon(lonHoneywellXfl800:enabled)%"))
    )
  );
  
  /**
   * Get the <code>noiseFilter</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#noiseFilter
   */
  public final BLonBoolean getNoiseFilter()
  {
    return (BLonBoolean)get(noiseFilter);
  }
  
  /**
   * Set the <code>noiseFilter</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#noiseFilter
   */
  public final void setNoiseFilter(BLonBoolean blb)
  {
    set(noiseFilter,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "reservedTemp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reservedTemp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getReservedTemp
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setReservedTemp
   */
  public static final Property reservedTemp = newProperty
  (
    4,
    BLonFloat.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.ub,1,0,6,BUnit.getUnit("celsius")))
  );
  
  /**
   * Get the <code>reservedTemp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#reservedTemp
   */
  public final BLonFloat getReservedTemp()
  {
    return (BLonFloat)get(reservedTemp);
  }
  
  /**
   * Set the <code>reservedTemp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#reservedTemp
   */
  public final void setReservedTemp(BLonFloat blf)
  {
    set(reservedTemp,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "tempOffset"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tempOffset</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getTempOffset
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setTempOffset
   */
  public static final Property tempOffset = newProperty
  (
    0,
    BLonFloat.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.s8,-10.0f,10.0f,0.1f,0.0f,2,0,BUnit.getUnit("kelvin")))
  );
  
  /**
   * Get the <code>tempOffset</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#tempOffset
   */
  public final BLonFloat getTempOffset()
  {
    return (BLonFloat)get(tempOffset);
  }
  
  /**
   * Set the <code>tempOffset</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#tempOffset
   */
  public final void setTempOffset(BLonFloat blf)
  {
    set(tempOffset,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "sendOnDeltaTemp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sendOnDeltaTemp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getSendOnDeltaTemp
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setSendOnDeltaTemp
   */
  public static final Property sendOnDeltaTemp = newProperty
  (
    0,
    BLonFloat.make(0.3f),
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.u8,0.0f,25.5f,0.1f,0.0f,3,0,BUnit.getUnit("kelvin")))
  );
  
  /**
   * Get the <code>sendOnDeltaTemp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#sendOnDeltaTemp
   */
  public final BLonFloat getSendOnDeltaTemp()
  {
    return (BLonFloat)get(sendOnDeltaTemp);
  }
  
  /**
   * Set the <code>sendOnDeltaTemp</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#sendOnDeltaTemp
   */
  public final void setSendOnDeltaTemp(BLonFloat blf)
  {
    set(sendOnDeltaTemp,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "reservedVolt"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reservedVolt</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getReservedVolt
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setReservedVolt
   */
  public static final Property reservedVolt = newProperty
  (
    4,
    BLonFloat.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.ub,1,0,7,BUnit.getUnit("volt")))
  );
  
  /**
   * Get the <code>reservedVolt</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#reservedVolt
   */
  public final BLonFloat getReservedVolt()
  {
    return (BLonFloat)get(reservedVolt);
  }
  
  /**
   * Set the <code>reservedVolt</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#reservedVolt
   */
  public final void setReservedVolt(BLonFloat blf)
  {
    set(reservedVolt,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "percentageOffset"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>percentageOffset</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getPercentageOffset
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setPercentageOffset
   */
  public static final Property percentageOffset = newProperty
  (
    0,
    BLonFloat.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.s8,-10.0f,10.0f,0.1f,0.0f,2,0,BUnit.getUnit("percent")))
  );
  
  /**
   * Get the <code>percentageOffset</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#percentageOffset
   */
  public final BLonFloat getPercentageOffset()
  {
    return (BLonFloat)get(percentageOffset);
  }
  
  /**
   * Set the <code>percentageOffset</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#percentageOffset
   */
  public final void setPercentageOffset(BLonFloat blf)
  {
    set(percentageOffset,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "sendOnDeltaPct"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sendOnDeltaPct</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getSendOnDeltaPct
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setSendOnDeltaPct
   */
  public static final Property sendOnDeltaPct = newProperty
  (
    0,
    BLonFloat.make(1.0f),
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.u8,0.0f,25.5f,0.1f,0.0f,3,0,BUnit.getUnit("percent")))
  );
  
  /**
   * Get the <code>sendOnDeltaPct</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#sendOnDeltaPct
   */
  public final BLonFloat getSendOnDeltaPct()
  {
    return (BLonFloat)get(sendOnDeltaPct);
  }
  
  /**
   * Set the <code>sendOnDeltaPct</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#sendOnDeltaPct
   */
  public final void setSendOnDeltaPct(BLonFloat blf)
  {
    set(sendOnDeltaPct,blf,null);
  }

////////////////////////////////////////////////////////////////
// Property "contactProperties"
////////////////////////////////////////////////////////////////

  
  /**
   * Slot for the <code>contactProperties</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getContactProperties
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setContactProperties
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
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#contactProperties
   */
  public final BLonBoolean getContactProperties()
  {
    return (BLonBoolean)get(contactProperties);
  }
  
  /**
   * Set the <code>contactProperties</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#contactProperties
   */
  public final void setContactProperties(BLonBoolean blb)
  {
    set(contactProperties,blb,null);
  }

////////////////////////////////////////////////////////////////
// Property "reserved"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#getReserved
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#setReserved
   */
  public static final Property reserved = newProperty
  (
    4,
    BLonFloat.DEFAULT,
    BFacets.make(LonFacetsUtil.makeFacets(BLonElementType.ub,1,0,7,null))
  );
  
  /**
   * Get the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#reserved
   */
  public final BLonFloat getReserved()
  {
    return (BLonFloat)get(reserved);
  }
  
  /**
   * Set the <code>reserved</code> property.
   * @see com.tridium.lonHoneywellXfl800.BAiConfig#reserved
   */
  public final void setReserved(BLonFloat blf)
  {
    set(reserved,blf,null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  /**
   * The Type is resolved once, when the class loads, and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BAiConfig.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Return the aiType property.
   */
  public final Property getActiveLonEnumProperty() { return aiType; }

  /**
   * Return the order of the properties to display for different activeLonEnums.
   */
  public final Property[] getActiveDisplayProperties(BLonEnum active)
  {
    // The mapping below keys on the enum ordinal, not the tag, so reordering or inserting entries
    // in the type enum silently changes which property set is shown. A null argument fails here
    // with a NullPointerException.
    int pv = active.getEnum().getOrdinal();
    // Any ordinal not listed in the switch keeps the inherited nullProps, so that input type shows
    // none of the element properties.
    Property[] props = nullProps;

    switch(pv)
    {
       // Only ordinal 0 shows the contact-style layout. It shares no property with the temperature
       // and voltage layouts.
       case 0:
         props = aiDigitalPoint;
         break;

       // These ordinals share the temperature layout, which is the only layout that includes
       // noiseFilter.
       case 3:
       case 5:
       case 7:
       case 8:
       case 9:
       case 14:
       case 15:
         props = aiTempProps;
         break;

       // These ordinals share the voltage layout. It reuses sensorFail but swaps the Celsius and
       // kelvin fields for percent-based ones.
       case 1:
       case 2:
       case 13:
         props = aiVoltageProps;
         break;
    }

    return props;
  }

  /**
   * The fixed size of this configuration record, independent of which aiType is active. Adding or
   * moving a packed element without keeping this value in step would misalign the record.
   */
  protected final int getTotalBytes()
  {
    return 12;
  }

  /**
   * Each array lists its properties in display order. Order matters because these arrays are
   * returned directly as the active display set.
   */
  private static final Property[] aiDigitalPoint = new Property[] { contactProperties, reserved };
  /**
   * tempOffset is signed with 0.1 resolution over -10.0 to 10.0, so it spans -100 to 100 raw steps
   * and fits s8. sendOnDeltaTemp is u8 at 0.1, so 25.5 is the 255-step ceiling.
   */
  private static final Property[] aiTempProps =    new Property[] { sensorFail, noiseFilter, reservedTemp, tempOffset, sendOnDeltaTemp };
  /**
   * sensorFail appears in both this array and aiTempProps; a single slot serves both layouts.
   */
  private static final Property[] aiVoltageProps = new Property[] { sensorFail, reservedVolt, percentageOffset, sendOnDeltaPct };
}
