package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.enums.BCondenserAlmActionEnum;
import com.tridium.ak255.enums.BCondenserAlmDurEnum;
import com.tridium.ak255.enums.BUnitsTypeEnum;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * One configurable alarm limit, with a threshold value and a duration, decoded from device XML.
 * Edits are written back through the parent as a BIAlarmLimitParent.
 */
public class BAk255AlarmLimit extends BComponent
{

//region Property "action"

  /**
   * Slot for the {@code action} property.
   * @see #getAction
   * @see #setAction
   */
  public static final Property action = newProperty(5, BCondenserAlmActionEnum.disabled, null);
  
  /**
   * Get the {@code action} property.
   * @see #action
   */
  public BCondenserAlmActionEnum getAction() { return (BCondenserAlmActionEnum)get(action); }
  
  /**
   * Set the {@code action} property.
   * @see #action
   */
  public void setAction(BCondenserAlmActionEnum v) { set(action, v, null); }

//endregion Property "action"

//region Property "routingAction"

  /**
   * Slot for the {@code routingAction} property.
   * @see #getRoutingAction
   * @see #setRoutingAction
   */
  public static final Property routingAction = newProperty(5, 1, BFacets.makeInt(1, 15));
  
  /**
   * Get the {@code routingAction} property.
   * @see #routingAction
   */
  public int getRoutingAction() { return getInt(routingAction); }
  
  /**
   * Set the {@code routingAction} property.
   * @see #routingAction
   */
  public void setRoutingAction(int v) { setInt(routingAction, v, null); }

//endregion Property "routingAction"

//region Property "units"

  /**
   * Slot for the {@code units} property.
   * @see #getUnits
   * @see #setUnits
   */
  public static final Property units = newProperty(5, BUnit.NULL, null);
  
  /**
   * Get the {@code units} property.
   * @see #units
   */
  public BUnit getUnits() { return (BUnit)get(units); }
  
  /**
   * Set the {@code units} property.
   * @see #units
   */
  public void setUnits(BUnit v) { set(units, v, null); }

//endregion Property "units"

//region Property "value"

  /**
   * Slot for the {@code value} property.
   * @see #getValue
   * @see #setValue
   */
  public static final Property value = newProperty(1, 0.0f, null);
  
  /**
   * Get the {@code value} property.
   * @see #value
   */
  public float getValue() { return getFloat(value); }
  
  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(float v) { setFloat(value, v, null); }

//endregion Property "value"

//region Property "duration"

  /**
   * Slot for the {@code duration} property.
   * @see #getDuration
   * @see #setDuration
   */
  public static final Property duration = newProperty(1, 0, null);
  
  /**
   * Get the {@code duration} property.
   * @see #duration
   */
  public int getDuration() { return getInt(duration); }
  
  /**
   * Set the {@code duration} property.
   * @see #duration
   */
  public void setDuration(int v) { setInt(duration, v, null); }

//endregion Property "duration"

//region Property "durationUnits"

  /**
   * Slot for the {@code durationUnits} property.
   * @see #getDurationUnits
   * @see #setDurationUnits
   */
  public static final Property durationUnits = newProperty(5, BCondenserAlmDurEnum.sec, null);
  
  /**
   * Get the {@code durationUnits} property.
   * @see #durationUnits
   */
  public BCondenserAlmDurEnum getDurationUnits() { return (BCondenserAlmDurEnum)get(durationUnits); }
  
  /**
   * Set the {@code durationUnits} property.
   * @see #durationUnits
   */
  public void setDurationUnits(BCondenserAlmDurEnum v) { set(durationUnits, v, null); }

//endregion Property "durationUnits"

//region Action "modifyLimit"

  /**
   * Slot for the {@code modifyLimit} action.
   * @see #modifyLimit(BFloat limitValue)
   */
  public static final Action modifyLimit = newAction(16, BFloat.make(0.0f), null);
  
  /**
   * Invoke the {@code modifyLimit} action.
   * @see #modifyLimit
   */
  public void modifyLimit(BFloat limitValue) { invoke(modifyLimit, limitValue, null); }

//endregion Action "modifyLimit"

//region Action "modifyDuration"

  /**
   * Slot for the {@code modifyDuration} action.
   * @see #modifyDuration(BInteger durationValue)
   */
  public static final Action modifyDuration = newAction(16, BInteger.make(0), null);
  
  /**
   * Invoke the {@code modifyDuration} action.
   * @see #modifyDuration
   */
  public void modifyDuration(BInteger durationValue) { invoke(modifyDuration, durationValue, null); }

//endregion Action "modifyDuration"

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255AlarmLimit.class);

//endregion Type

/**
 * Method called when getting the facets for a slot.  Here we are overriding
 * so that the precision can be set based on the unit type.
 */  
public BFacets getSlotFacets(Slot slot)
{
  if( slot.equals( value ) || slot.equals( modifyLimit ))
  {
    // The value and the modifyLimit argument use the configured units with 2 decimal places.
    return BFacets.makeNumeric(getUnits(),2);
  }  
  
  if( slot.equals( duration ) || slot.equals( modifyDuration ))
  {
    // Ordinals 0 to 2 map to second, minute and hour. Any other ordinal falls through to the
    // default facets.
    switch( getDurationUnits().getOrdinal())
    {
      case 0:  return BFacets.makeInt(BUnit.getUnit("second"));
      case 1:  return BFacets.makeInt(BUnit.getUnit("minute"));
      case 2:  return BFacets.makeInt(BUnit.getUnit("hour"));
    }    
  }    

  return super.getSlotFacets( slot );
}

/**
 * Modifications to the limit or duration values are sent off in async
 * posts to the network
 */
public IFuture post( Action action, BValue argument, Context cx )
{
  // The parent is cast to BStatusComponent without a check. With no network, the modify actions
  // run through the normal post instead of the async queue.
  Object    root = ((BStatusComponent)getParent()).getNetwork();
  if( root != null && ( action.equals(modifyDuration) || action.equals(modifyLimit) ))
    return ((BAk255Network)root).postAsync( new Invocation( this, action, argument, cx ));

  return super.post( action, argument, cx );
}
        
/**
 * Command sent through the parent to set the limit value.
 */
public void doModifyLimit( BFloat limitValue )
{
  Property prop = getPropertyInParent();
  // The new value is wrapped as a value XML element in a BString. For example, 12.5 becomes
  // "<value>12.5</value>".
  BString  arg  = BString.make( "<value>"+limitValue+"</value>" );
  
  // Any failure in the parent, including a parent that is not a BIAlarmLimitParent, is swallowed,
  // so a failed write leaves no trace here.
  try
  {
    ((BIAlarmLimitParent)getParent()).doModifyAlarmLimit( prop, modifyLimit, arg );
  }
  catch( Exception e )
  {}
}

/**
 * Command sent through the parent to set the duration value.
 */
public void doModifyDuration( BInteger durationValue )
{
  Property prop = getPropertyInParent();
  BString  arg  = BString.make( "<value>"+durationValue+"</value>" );
  
  try
  {
    ((BIAlarmLimitParent)getParent()).doModifyAlarmLimit( prop, modifyDuration, arg );
  }
  catch( Exception e )
  {}
}

public BValue getActionParameterDefault (Action a)
{
   	// The action dialog is pre-filled with the current value or duration.
   	if (a.equals(modifyLimit))
	   return BFloat.make(getValue ());
      if (a.equals(modifyDuration))
  	return BInteger.make(getDuration ());
  	
   return super.getActionParameterDefault (a);
}       

public void decodeLimit( XElem limitElem )
{
  // A missing action_index defaults to 1 and a missing routingAction to 0. The 0 lies below the 1
  // to 15 range in that property's facets.
  setAction( BCondenserAlmActionEnum.make( limitElem.geti( "action_index", 1 )));
  
  setRoutingAction( limitElem.geti( "routingAction", 0 ));
  // The limit is taken from the element's first text child. Text that is not a number throws
  // NumberFormatException, and the properties set above keep their new values.
  setValue( Float.parseFloat( limitElem.text(0).toString()));
  setUnits( BUnitsTypeEnum.getNigaraUnit( limitElem.geti( "units_index", 0 )));
}

public void decodeDuration( XElem durationElem )
{
  // Non-integer text throws before durationUnits is set, so the units keep their earlier value.
  setDuration( Integer.parseInt(durationElem.text(0).toString()));
  
  setDurationUnits( BCondenserAlmDurEnum.make( durationElem.geti( "units_index", 0 )));
}

}
