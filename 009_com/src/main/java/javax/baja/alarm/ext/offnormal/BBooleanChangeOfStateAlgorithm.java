package javax.baja.alarm.ext.offnormal;

import java.util.Map;

import javax.baja.control.BBooleanPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The alarmValue is the source's value that indicates an 
 * alarm condition.  It is a configurable Boolean value which can be 
 * either true or false.  If the source value equals the alarmValue,
 * the value is not normal; a source with a null status is always
 * treated as normal.  An example of the use of this algorithm 
 * would be reporting when a contact closes indicating a fire.  An 
 * alarmValue of true would indicate the alarm state.
 *
 */
public class BBooleanChangeOfStateAlgorithm
  extends BTwoStateAlgorithm
{
/*-
  class BBooleanChangeOfStateAlgorithm
  {
    property boolean alarmValue  default={true} 
      Boolean value of a source that indicates an alarm condition.
    
  }
-*/

/*-begin-design-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm(4260174373)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "alarmValue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarmValue</code> property.
   * Boolean value of a source that indicates an alarm condition.
   * @see javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm#getAlarmValue
   * @see javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm#setAlarmValue
   */
  public static final Property alarmValue = newProperty(0, true,null);   
    
  /**
   * Get the <code>alarmValue</code> property.
   * Boolean value of a source that indicates an alarm condition.
   * @see javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm#alarmValue
   */
  public boolean getAlarmValue() { return getBoolean(alarmValue); }
    
  /**
   * Set the <code>alarmValue</code> property.
   * Boolean value of a source that indicates an alarm condition.
   * @see javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm#alarmValue
   */
  public void setAlarmValue(boolean v) { setBoolean(alarmValue, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanChangeOfStateAlgorithm.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
/*-end-design-*/

////////////////////////////////////////////////////////////////
//Overrides
////////////////////////////////////////////////////////////////

  public boolean isGrandparentLegal(BComponent Grandparent) { return Grandparent instanceof BBooleanPoint; }

  /**
   * The alarmValue slot takes the parent point's facets, so it is shown and edited with the same
   * true and false text as the point itself.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if( slot==alarmValue ) return getPointFacets();
    return super.getSlotFacets(slot);
  }

  public void changed(Property property, Context context)
  {
    // The superclass handles the change first; re-evaluation only happens once the component is
    // running, so edits made while loading or stopped never fire an evaluation.
    super.changed(property,context);
    if(!isRunning()) return;
    // Any property edit, including alarmValue, re-runs the check at once instead of waiting for
    // the next source change.
    executePoint();
  } 
  
  /** Allows subclasses to indicate if the value is within normal 
   limits.  
   *  A null status is normal; otherwise the Boolean value is xored to the alarmValue and
   * the result returned. 
  */
  protected boolean isNormal(BStatusValue value)
  {
    // The cast relies on isGrandparentLegal allowing only a BBooleanPoint, so the value is always
    // a BStatusBoolean here.
    BStatusBoolean v = (BStatusBoolean) value;
    if( v.getStatus().isNull() ) return true;
    // XOR is true when the two differ: with alarmValue true, a true value gives false (offnormal)
    // and a false value gives true (normal).
    return v.getValue() ^ getAlarmValue();
  }    

  public void writeAlarmData(BStatusValue value, Map alarmData)
  {
    // Records additional fields about the state of the source object.
    alarmData.put( "status", BString.make( value.getStatus().toString(null) ) );
    // The ordinal of the value as an enum is stored, so alarm records give a number for a Boolean
    // source just as they do for an enum source.
    alarmData.put( "numericValue", BInteger.make( ((BStatusBoolean) value).getEnum().getOrdinal() ) );
  } 

 //endregion Overrides
}
