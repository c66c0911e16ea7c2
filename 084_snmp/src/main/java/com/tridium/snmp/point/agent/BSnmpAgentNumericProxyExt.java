package com.tridium.snmp.point.agent;

import com.tridium.snmp.datatypes.BSnmpAgentNumericDefaultValue;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Numeric SNMP agent proxy. It holds a double default that is pushed into settable points at
 * start.
 */
public class BSnmpAgentNumericProxyExt extends BSnmpAgentProxyExt
{

  /*
  This is a Numeric proxy extension that houses the SNMP point data.  The
  defaultValue property is only valid and visible if this point is a settable
  point. The resetPointToDefault action is only invokable if this point is a
  settable point.
  */

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property defaultValue = newProperty(0, new BSnmpAgentNumericDefaultValue(), null);

  public BSnmpAgentNumericDefaultValue getDefaultValue() { return (BSnmpAgentNumericDefaultValue)get(defaultValue); }
  public void setDefaultValue(BSnmpAgentNumericDefaultValue v) { set(defaultValue, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static final Action resetPointToDefault = newAction(0, null);

  /**
   * Dispatched through the framework to doResetPointToDefault.
   */
  public void resetPointToDefault() { invoke(resetPointToDefault, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpAgentNumericProxyExt.class);

////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // A writable point only has the flags applied; its value comes through write(), not from the
    // default.
    if(getParentPoint().isWritablePoint())
    {
      // A writable point is not settable over SNMP, so flag the
      // defaultValue property and the resetPointToDefault action.
      this.setFlags(defaultValue, 4);
      this.setFlags(resetPointToDefault, 4);
    }
    else
    {
      // This is a settable point so on startup set the default
      // value.
      doResetPointToDefault();

    }
  }

  public void doResetPointToDefault()
  {
    // This is only invoked if the point is a settable point so set the
    // default value into the point.
    readOk(new BStatusNumeric(getDefaultValue().getDefaultValue()));
  }

  // Called by the network's poll process this method returns an SNMP agent
  // point's value as an SnmpVar to the agent network which processes it
  // into a GET request.
  public SnmpVar getValue()
  {
    // This reads the parent point's numeric output, so a GET after a SET shows the value after
    // doExecute.
    return SnmpUtil.getSnmpVar(((BNumericPoint)getParentPoint()).getNumeric(), getVariableType());
  }

  // Called by the SNMP agent network's packet decoder this method will run
  // a decoder to determine if the SNMP variable being passed in is
  // compatible with the point.  If the variable is not compatible this will
  // throw an exception.
  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // The result is discarded; only an exception rejects the SET. It must decode the same way as
    // setValue.
    SnmpUtil.getNumeric(var);
  }

  // Called by the SNMP agent network's packet processor this method is
  // responsible for moving an SNMP SET request SnmpVar to the associated
  // point.
  public SnmpVar setValue(SnmpVar var)
  {
    try
    {
      // With autoSet, this double becomes the new default, so the value survives a restart.
      double v = SnmpUtil.getNumeric(var);

      // The read value is set before doExecute so that the point logic sees the new input.
      readOk(new BStatusNumeric(v));

      // Set the point's default value to the set value
      if(getDefaultValue().getAutoSet())
        getDefaultValue().setDefaultValue(v);

      // Call out to the parent point to tick it process any logic that
      // is dependent on point value
      getParentPoint().doExecute();

      // Respond to the SNMP SET request with the current value of the point
      return getValue();
    }
    catch (Exception e)
    {
      // If the SnmpVar being passed in cannot be translated into this point's
      // data type mark the point in fail.
      readFail(e.getMessage());
    }
    // Reached only after readFail; null means that no value was applied.
    return null;
  }

}
