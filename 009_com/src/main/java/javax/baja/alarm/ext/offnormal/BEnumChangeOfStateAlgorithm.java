package javax.baja.alarm.ext.offnormal;

import java.util.Map;

import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The alarmValues property is a collection of Enum 
 * values that indicate alarm states of a source object.  If the 
 * enum value is a member of this set then the the isNormal
 * condition returns false.  If the enum value is not a member of
 * the collection, e.g. a normal value, then isNormal returns true.
 * <p/>Examples of state transitions:
 * <ul>    
 *    <li>Consider a manufacturing process which warns a technician 
 *       when a valve opens.</li>
 *    <li>Consider a boiler which warns us when it is about to exceed 
 *         a given temperature.</li>
 * </ul>
 *
 */
public class BEnumChangeOfStateAlgorithm
  extends BTwoStateAlgorithm
{
/*-
  class BEnumChangeOfStateAlgorithm
  {
    property  alarmValues  : BEnumRange
       default={BEnumRange.DEFAULT}
       facets {fieldEditor=alarm:EnumAlarmRangeFE}
      "These are a set of presentationOrdinal values that are transitioned to the inalarm state.  Other enum values are considered normal."
  }
-*/

/*-begin-design-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm(988503386)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "alarmValues"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarmValues</code> property.
   * These are a set of presentationOrdinal values that are transitioned to the inalarm state.  Other enum values are considered normal.
   * @see javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm#getAlarmValues
   * @see javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm#setAlarmValues
   */
  public static final Property alarmValues = newProperty(0, BEnumRange.DEFAULT,
    BFacets.make("fieldEditor",BString.make("alarm:EnumAlarmRangeFE")));   
    
  /**
   * Get the <code>alarmValues</code> property.
   * These are a set of presentationOrdinal values that are transitioned to the inalarm state.  Other enum values are considered normal.
   * @see javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm#alarmValues
   */
  public BEnumRange getAlarmValues() { return (BEnumRange)get(alarmValues); }
    
  /**
   * Set the <code>alarmValues</code> property.
   * These are a set of presentationOrdinal values that are transitioned to the inalarm state.  Other enum values are considered normal.
   * @see javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm#alarmValues
   */
  public void setAlarmValues(BEnumRange v) { set(alarmValues, v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumChangeOfStateAlgorithm.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
/*-end-design-*/
  
////////////////////////////////////////////////////////////////
//Overrides
////////////////////////////////////////////////////////////////

  public boolean isGrandparentLegal(BComponent Grandparent) { return Grandparent instanceof BEnumPoint; }

  /**
   * The point facets are merged with the slot's own facets, so the range editor sees the point's
   * enum range and still keeps the fieldEditor facet set on alarmValues.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if( slot==alarmValues ) return BFacets.make(
      getPointFacets(),
      super.getSlotFacets(slot)
    );
    return super.getSlotFacets(slot);
  }

  public void changed(Property property, Context context)
  {
    // The superclass handles the change first; the point is re-evaluated only while the component
    // is running.
    super.changed(property,context);
    if(!isRunning()) return;
    // A change to alarmValues takes effect on the current value right away.
    executePoint();
  }  
  
  /**Allows subclasses to indicate if the value is within normal limits.  
  The value is normal unless its ordinal is one of the alarmValues ordinals.
  */
  protected boolean isNormal(BStatusValue value)
  {
    // The cast relies on isGrandparentLegal allowing only a BEnumPoint as grandparent.
    BStatusEnum object = (BStatusEnum) value;
    // Only the ordinal is compared, never the tag, so renaming a tag in the range does not change
    // which values alarm.
    int val = object.getValue().getOrdinal();
    
    // Returns false if the ordinal of the source value is one of the alarm ordinals.
    int[] alarmOrdinals = getAlarmValues().getOrdinals();
    // Linear scan; an empty alarm range means no value ever alarms. Duplicate ordinals do no harm.
    for(int loop=0; loop < alarmOrdinals.length; loop++ )
      if( val==alarmOrdinals[loop] ) return false;
    // Unlike the Boolean algorithm, a null status is not checked here, so the stored ordinal still
    // decides the result.
    return true;   
  }
  
  /**
   * Records additional fields about the state of the source object.
   */
  public void writeAlarmData(BStatusValue value, Map alarmData)
  {
    // Records additional fields about the state of the source object.
    alarmData.put( "status", BString.make( value.getStatus().toString(null) ) );    
    // The raw ordinal is stored so that alarm consumers can match it against alarmValues.
    alarmData.put( "numericValue", BInteger.make( ((BStatusEnum) value).getValue().getOrdinal() ) );
  }


}
