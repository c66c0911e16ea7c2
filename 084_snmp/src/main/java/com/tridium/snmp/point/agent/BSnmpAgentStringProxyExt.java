package com.tridium.snmp.point.agent;

import com.tridium.snmp.datatypes.BSnmpAgentStringDefaultValue;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * String SNMP agent proxy. It holds a string default that is pushed into settable points at start.
 */
public class BSnmpAgentStringProxyExt
  extends BSnmpAgentProxyExt
{

  /*
  This is a String proxy extension that houses the SNMP point data.  The
  defaultValue property is only valid and visible if this point is a settable
  point. The resetPointToDefault action is only invokable if this point is a
  settable point.
  */

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property defaultValue = newProperty(0, new BSnmpAgentStringDefaultValue(), null);

  public BSnmpAgentStringDefaultValue getDefaultValue() { return (BSnmpAgentStringDefaultValue)get(defaultValue); }
  public void setDefaultValue(BSnmpAgentStringDefaultValue v) { set(defaultValue, v, null); }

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
   public static final Type TYPE = Sys.loadType(BSnmpAgentStringProxyExt.class);

////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // Writable points only get the flags; settable points are reset to the stored default string.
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
    readOk(new BStatusString(getDefaultValue().getDefaultValue()));
  }

  // Called by the network's poll process this method returns an SNMP agent
  // point's value as an SnmpVar to the agent network which processes it
  // into a GET request.
  public SnmpVar getValue()
  {
    // This reads the value of the parent's out status string, so a GET shows the result after
    // doExecute.
    return SnmpUtil.getSnmpVar(((BStringPoint)getParentPoint()).getOutStatusString().getValue(), getVariableType());
  }

  // Called by the SNMP agent network's packet decoder this method will run
  // a decoder to determine if the SNMP variable being passed in is
  // compatible with the point.  If the variable is not compatible this will
  // throw an exception.
  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // The result is discarded; only an exception rejects the SET. It must match the decoding in
    // setValue.
    SnmpUtil.getString(var);
  }

  // Called by the SNMP agent network's packet processor this method is
  // responsible for moving an SNMP SET request SnmpVar to the associated
  // point.

  public SnmpVar setValue(SnmpVar var)
  {
    try
    {
      String v = SnmpUtil.getString(var);
      // The read value is set before doExecute so that dependent logic sees the new string.
      readOk(new BStatusString(v));

      // Set the point's default value to the set value
      if(getDefaultValue().getAutoSet())
        getDefaultValue().setDefaultValue(v);

      // Call out to the parent point to tick it process any logic that
      // is dependent on point value.
      getParentPoint().doExecute();

      // Respond to the SNMP SET request with the current value of the point.
      return getValue();
    }
    catch (Exception e)
    {
      // If the SnmpVar being passed in cannot be translated into this point's
      // data type mark the point in fail.
      readFail(e.getMessage());
    }
    // Reached only after readFail; null means that nothing was applied.
    return null;
  }

}
