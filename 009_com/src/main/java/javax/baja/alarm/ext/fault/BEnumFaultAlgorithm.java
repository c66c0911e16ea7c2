package javax.baja.alarm.ext.fault;

import java.util.Map;

import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Fault algorithm for enum points: a value is normal only when its ordinal is one of the
 * validValues ordinals, and any other ordinal is a fault.
 */
public class BEnumFaultAlgorithm extends BTwoStateFaultAlgorithm {

  ///////////////////////////////////////////////////////////////
  // Property "validValues"
  ///////////////////////////////////////////////////////////////
  
  /**
   * Valid values.
   * 
   */
  public static final Property validValues = newProperty(0, BEnumRange.make(new String[] { "INITIAL_VALUE" }), BFacets.make("fieldEditor", BString.make("alarm:EnumAlarmRangeFE")));
  
  /**
   * Get the {@code validValues} property.
   * Valid values.
   * 
   */
  public BEnumRange getValidValues() { return (BEnumRange)get(validValues); }
  
  /**
   * Set the {@code validValues} property.
   * Valid values.
   * 
   */
  public void setValidValues(BEnumRange v) { set(validValues, v, null); }

  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumFaultAlgorithm.class);
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  @Override
  public boolean isGrandparentLegal(BComponent parent)
  {
    return parent instanceof BEnumPoint;
  }
  
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // The point's facets are merged ahead of the superclass facets, so the point's range and other
    // facets are what the field editor shows for validValues.
    if (slot == validValues)
      return BFacets.make(getPointFacets(), super.getSlotFacets(slot));

    return super.getSlotFacets(slot);
  }

  @Override
  public void started()
  {
    /*
     * If the validValues property still holds its initial placeholder,
     * initialize it from the range facet of the point.
     */
    if (getValidValues().equals(BEnumRange.make(new String[] { "INITIAL_VALUE" })))
    {
      // The point's range facet is copied as-is; if the point has no range facet, validValues
      // keeps its placeholder.
      BEnumRange value = (BEnumRange)getPointFacets().get("range");
      if (value != null)
        setValidValues(value);
    }
  }

  /**
   * Returns true if the specified enumValue is an element of the 
   * validValues range.
   */
  protected boolean isNormal(BStatusValue value)
  {
    // The value must be a BStatusEnum, since the grandparent is limited to enum points; any other
    // status value makes the cast throw.
    int enumValue = ((BStatusEnum)value).getValue().getOrdinal();
    BEnumRange alarmRangeValues = getValidValues();
    int[] ordinals = alarmRangeValues.getOrdinals();
    // A linear scan: an empty range has no ordinals, so every value then counts as a fault.
    for (int i=0; i<ordinals.length; ++i)
    {
      if (enumValue == ordinals[i]) return true;
    }
    return false;
  }

  /**
   * Write the status and the numeric value of the source.
   */
  public void writeAlarmData(BStatusValue value, Map map)
  {
    map.put("status", BString.make(value.getStatus().toString(null)));
    // The ordinal is written under "numericValue" so alarm data carries a number rather than the
    // enum tag.
    map.put("numericValue", BInteger.make(((BStatusEnum)value).getValue().getOrdinal()));
  }

  public BEnumFaultAlgorithm()
  {
    super();
  }
}
