package javax.baja.alarm.ext.fault;

import java.util.Map;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

/**
 * Out-of-range fault algorithm for numeric points, run as a small state machine held in current.
 * Entering a state sets the hidden inHighState and inLowState flags, so the last alarm side
 * survives a restart.
 */
public class BOutOfRangeFaultAlgorithm extends BFaultAlgorithm {



  ///////////////////////////////////////////////////////////////
  // Property "highLimit"
  ///////////////////////////////////////////////////////////////
  
  /**
   * High alarm limit for the out-of-range alarm.
   * 
   */
  public static final Property highLimit = newProperty(0, 0, null);
  
  /**
   * Get the {@code highLimit} property.
   * High alarm limit for the out-of-range alarm.
   * 
   */
  public double getHighLimit() { return getDouble(highLimit); }
  
  /**
   * Set the {@code highLimit} property.
   * High alarm limit for the out-of-range alarm.
   * 
   */
  public void setHighLimit(double v) { setDouble(highLimit, v, null); }



  ///////////////////////////////////////////////////////////////
  // Property "lowLimit"
  ///////////////////////////////////////////////////////////////
  
  /**
   * Low alarm limit for the out-of-range alarm.
   * 
   */
  public static final Property lowLimit = newProperty(0, 0, null);
  
  /**
   * Get the {@code lowLimit} property.
   * Low alarm limit for the out-of-range alarm.
   * 
   */
  public double getLowLimit() { return getDouble(lowLimit); }
  
  /**
   * Set the {@code lowLimit} property.
   * Low alarm limit for the out-of-range alarm.
   * 
   */
  public void setLowLimit(double v) { setDouble(lowLimit, v, null); }


  
  ///////////////////////////////////////////////////////////////
  // Property "deadband"
  ///////////////////////////////////////////////////////////////
  
  /**
   * The deadband used for the out-of-range alarm.
   * 
   */
  public static final Property deadband = newProperty(0, 0, BFacets.make("min", BFloat.make(0.0F)));
  
  /**
   * Get the {@code deadband} property.
   * The deadband used for the out-of-range alarm.
   * 
   */
  public double getDeadband() { return getDouble(deadband); }
  
  /**
   * Set the {@code deadband} property.
   * The deadband used for the out-of-range alarm.
   * 
   */
  public void setDeadband(double v) { setDouble(deadband, v, null); }  



  ///////////////////////////////////////////////////////////////
  // Property "highLimitText"
  ///////////////////////////////////////////////////////////////
  
  /**
   * High limit text used when generating out-of-range alarm to suplement
   * a static alarm message.
   * 
   */
  public static final Property highLimitText = newProperty(0, BFormat.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Get the {@code highLimitText} property.
   * High limit text used when generating out-of-range alarm to suplement
   * a static alarm message.
   * 
   */
  public BFormat getHighLimitText() { return (BFormat)get(highLimitText); }
  
  /**
   * Set the {@code highLimitText} property.
   * High limit text used when generating out-of-range alarm to suplement
   * a static alarm message.
   * 
   */
  public void setHighLimitText(BFormat v) { set(highLimitText, v, null); }  



  ///////////////////////////////////////////////////////////////
  // Property "lowLimitText"
  ///////////////////////////////////////////////////////////////
  
  /**
   * Low limit text used when generating out-of-range alarm to suplement
   * a static alarm message.
   * 
   */
  public static final Property lowLimitText = newProperty(0, BFormat.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Get the {@code lowLimitText} property.
   * Low limit text used when generating out-of-range alarm to suplement
   * a static alarm message.
   * 
   */
  public BFormat getLowLimitText() { return (BFormat)get(lowLimitText); }
  
  /**
   * Set the {@code lowLimitText} property.
   * Low limit text used when generating out-of-range alarm to suplement
   * a static alarm message.
   * 
   */
  public void setLowLimitText(BFormat v) { set(lowLimitText, v, null); }



  ///////////////////////////////////////////////////////////////
  // Property "limitEnable"
  ///////////////////////////////////////////////////////////////
  // Enable high/low out-of-range alarm limits
  public static final Property limitEnable = newProperty(0, new BLimitEnable(), null);
  
  /**
   * Get the {@code limitEnable} property.
   * {@link BLimitEnable} used to enable or
   * disable out-of-range limit checking.
   * 
   */
  public BLimitEnable getLimitEnable() { return (BLimitEnable)get(limitEnable); }
  
  /**
   * Set the {@code limitEnable} property.
   * {@link BLimitEnable} used to enable or
   * disable out-of-range limit checking.
   * 
   */
  public void setLimitEnable(BLimitEnable v) { set(limitEnable, v, null); }


  
  ///////////////////////////////////////////////////////////////
  // Property "inHighState"
  ///////////////////////////////////////////////////////////////
  // Indicates algorithm is in high alarm state
  
  public static final Property inHighState = newProperty(Flags.HIDDEN, false, null);
  
  /**
   * Get the {@code inHighState} property.
   * Indicates algorithm is in high alarm state
   * 
   */
  public boolean getInHighState() { return getBoolean(inHighState); }
  
  /**
   * Set the {@code inHighState} property.
   * Indicates algorithm is in high alarm state
   * 
   */
  public void setInHighState(boolean v) { setBoolean(inHighState, v, null); }



  ///////////////////////////////////////////////////////////////
  // Property "inLowState"
  ///////////////////////////////////////////////////////////////
  // Indicates algorithm is in low alarm state
  public static final Property inLowState = newProperty(Flags.HIDDEN, false, null);
  
  /**
   * Get the {@code inLowState} property.
   * Indicates algorithm is in low alarm state
   * 
   */
  public boolean getInLowState() { return getBoolean(inLowState); }
  
  /**
   * Set the {@code inLowState} property.
   * Indicates algorithm is in low alarm state
   * 
   */
  public void setInLowState(boolean v) { setBoolean(inLowState, v, null); }


  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutOfRangeFaultAlgorithm.class);

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////
  private final boolean isHighLimitEnabled()
  {
    return getLimitEnable().isHighLimitEnabled();
  }

  private final boolean isLowLimitEnabled()
  {
    return getLimitEnable().isLowLimitEnabled();
  }

  @Override
  public void started()
  {
    // On restart the machine is rebuilt from the stored flags only while the parent extension is
    // still in fault; otherwise current stays in NormalState from construction.
    if (((BAlarmSourceExt)getParent()).getAlarmState() == BAlarmState.fault)
    {
      if (getInHighState()) current = new HighAlarmState();
      else if (getInLowState()) current = new LowAlarmState();
    }
  }
    
    
  @Override
  public boolean isGrandparentLegal(BComponent parent)
  {
    return parent instanceof BNumericPoint;
  }

  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot == highLimit
      || slot == lowLimit) return getPointFacets();
    
    if (slot == deadband) 
    {
      BFacets facets = getPointFacets();
      BUnit units = (BUnit)(facets.getFacet("units"));
      if (units != null) 
      {
        // Deadband is a span, not an absolute reading, so it takes the differential unit. For a
        // temperature in degrees, the deadband is shown as a temperature difference.
        facets = BFacets.make(facets, "units", units.getDifferentialUnit());
      }
      // The point facets with the swapped unit come first, and the superclass facets for deadband,
      // such as its min of 0, are merged after them.
      return BFacets.make(facets, super.getSlotFacets(deadband));
    }
    
    return super.getSlotFacets(slot);
  }
  
  @Override
  public BAlarmState checkFault(BStatusValue value)
  {
    double numericValue = ((BStatusNumeric)value).getValue();
    return evaluate(numericValue);
  }

  /**
   * Each check first resyncs current with the parent's alarm state: a fault resumes the stored
   * high or low side, and anything else restarts from NormalState. If the parent is in fault but
   * neither flag is set, the current state is kept as it is.
   */
  private final BAlarmState evaluate(double numericValue)
  {
    // The cast assumes the parent is always a BAlarmSourceExt.
    if (((BAlarmSourceExt)getParent()).getAlarmState() == BAlarmState.fault)
    {
      if (getInHighState()) current = new HighAlarmState();
      else if (getInLowState()) current = new LowAlarmState();
    }
    else
    {
      current = new NormalState();
    }
    // A null return means no change in alarm state; fault or normal reports a transition.
    return current.evaluate(numericValue);
  }

  public void writeAlarmData(BStatusValue value, Map map)
  {
    BFacets facets = getPointFacets();
    map.put("status", BString.make(value.getStatus().toString(null)));
    map.put("deadband", BString.make(BDouble.toString(getDeadband(), facets)));
    // Limit text and limits are written only while in a high or low state, and the opposite limit
    // is included only when it is enabled.
    if (current instanceof HighAlarmState)
    {
      // msgText is added only when the text was changed from the default format.
      if (!getHighLimitText().equals(BFormat.DEFAULT)) 
      {
        map.put("msgText", BString.make(getHighLimitText().getFormat()));
      }
      
      map.put("highLimit", BString.make(BDouble.toString(getHighLimit(), facets)));
      if (isLowLimitEnabled()) map.put("lowLimit", BString.make(BDouble.toString(getLowLimit(), facets)));
    }
    else if (current instanceof LowAlarmState)
    {
      if (!getLowLimitText().equals(BFormat.DEFAULT)) 
      {
        map.put("msgText", BString.make(getLowLimitText().getFormat()));
      }
      
      if (isHighLimitEnabled()) map.put("highLimit", BString.make(BDouble.toString(getHighLimit(), facets)));
      map.put("lowLimit", BString.make(BDouble.toString(getLowLimit(), facets)));
    }
  }
    
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    
    // Property edits re-run the point only while running, so limit changes take effect at once
    // without executing during load.
    if (!isRunning()) return;
    
    executePoint();
  }  

  private abstract class OutOfRangeState
  {
    public abstract String tag();
    public abstract BAlarmState evaluate(double p);
  }

  /**
   * Replacing current runs the new state's constructor, if it has one, and that rewrites the
   * persisted high and low flags.
   */
  void transition(OutOfRangeState newState)
  {
    current = newState;
  }
  private class HighAlarmState
    extends OutOfRangeState
  {
    public HighAlarmState()
    {
      setInHighState(true);
      setInLowState(false);
    }

    public String tag()
    {
      return "HighAlarmState";
    }

    public BAlarmState evaluate(double presentValue)
    {
      // Hysteresis: high clears only once the value drops below highLimit minus deadband. With
      // highLimit 100 and deadband 5, a value of 96 stays in high and 94 returns to normal.
      if (presentValue >= getHighLimit() - getDeadband()) return null;

      // A value that jumps straight under an enabled low limit moves to low and still reports
      // fault.
      if ((presentValue < getLowLimit()) && isLowLimitEnabled())
      {
        transition(new LowAlarmState());
        return BAlarmState.fault;
      }

      if (presentValue < getHighLimit() - getDeadband())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }

      return null;
    }

  }
    
  private class LowAlarmState
    extends OutOfRangeState
  {
    public LowAlarmState()
    {
      setInHighState(false);
      setInLowState(true);
    }

    public String tag()
    {
      return "LowAlarmState";
    }

    public BAlarmState evaluate(double presentValue)
    {
      // Low clears only above lowLimit plus deadband. With lowLimit 10 and deadband 2, a value of
      // 11 stays in low and 13 returns to normal.
      if (presentValue <= getLowLimit() + getDeadband()) return null;

      if ((presentValue > getHighLimit()) && isHighLimitEnabled())
      {
        transition(new HighAlarmState());
        return BAlarmState.fault;
      }

      if (presentValue > getLowLimit() + getDeadband())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }

      return null;
    }
  }
    
  private class NormalState
    extends OutOfRangeState
  {
    public NormalState()
    {
      setInHighState(false);
      setInLowState(false);
    }

    public String tag()
    {
      return "Normal";
    }

    public BAlarmState evaluate(double presentValue)
    {
      // The low check comes before the in-band test, so a low limit set above the high limit still
      // gives low priority.
      if ((presentValue < getLowLimit()) && isLowLimitEnabled())
      {
        transition(new LowAlarmState());
        return BAlarmState.fault;
      }

      // A value exactly on a limit is in band; faults need a value strictly beyond a limit.
      if ((presentValue >= getLowLimit()) && (presentValue <= getHighLimit())) return null;

      // A value past a disabled limit falls through to null and stays normal.
      if ((presentValue > getHighLimit()) && isHighLimitEnabled())
      {
        transition(new HighAlarmState());
        return BAlarmState.fault;
      }

      return null;
    }
  }

  private class ValidateReturnFromHighState
    extends OutOfRangeState
  {
    public String tag()
    {
      return "ValidateReturnFromHighState";
    }

    public BAlarmState evaluate(double presentValue)
    {
      if ((presentValue > getHighLimit() - getDeadband()) && isHighLimitEnabled())
      {
        transition(new HighAlarmState());
        return BAlarmState.fault;
      }

      if ((presentValue < getLowLimit()) && isLowLimitEnabled())
      {
        transition(new LowAlarmState());
        return BAlarmState.fault;
      }

      if (presentValue < getHighLimit() - getDeadband())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }

      return null;
    }

  }
    
  private class ValidateHighAlarmState
    extends OutOfRangeState
  {
    public String tag()
    {
      return "ValidateHighAlarmState";
    }

    public BAlarmState evaluate(double presentValue)
    {
      if ((presentValue < getLowLimit()) && isLowLimitEnabled())
      {
        transition(new LowAlarmState());
        return BAlarmState.fault;
      }

      if ((presentValue > getHighLimit()) && isHighLimitEnabled())
      {
        transition(new HighAlarmState());
        return BAlarmState.fault;
      }

      if (presentValue <= getHighLimit())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }

      return null;
    }
  }
    
  private class ValidateReturnFromLowState
    extends OutOfRangeState
  {
    public String tag()
    {
      return "ValidateReturnFromLowState";
    }

    public BAlarmState evaluate(double presentValue)
    {
      if ((presentValue <= getLowLimit() + getDeadband()) && isLowLimitEnabled())
      {
        // This branch changes state without returning fault, so it reports no alarm change.
        transition(new LowAlarmState());
      }
      else {

        if ((presentValue > getHighLimit()) && isHighLimitEnabled())
        {
          transition(new HighAlarmState());
          return BAlarmState.fault;
        }

        if (presentValue > getLowLimit() + getDeadband())
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
      }

      return null;
    }
  }

  private class ValidateLowAlarmState
    extends OutOfRangeState
  {
    public String tag()
    {
      return "ValidateLowAlarmState";
    }

    public BAlarmState evaluate(double presentValue)
    {
      if ((presentValue < getLowLimit()) && isLowLimitEnabled())
      {
        transition(new LowAlarmState());
        return BAlarmState.fault;
      }

      if ((presentValue > getHighLimit()) && isHighLimitEnabled())
      {
        transition(new HighAlarmState());
        return BAlarmState.fault;
      }

      if (presentValue >= getLowLimit())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }

      return null;
    }
  }



////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    // Every instance starts in NormalState, which also clears both persisted flags when it is
    // constructed.
    current = new NormalState();
  }

  OutOfRangeState current;

  public BOutOfRangeFaultAlgorithm()
  {
    initialize();
  }

}
