package com.tridium.snmp.point.agent;

import com.tridium.snmp.datatypes.BSnmpAgentBooleanDefaultValue;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Boolean SNMP agent proxy. A point whose parent is not writable is settable over SNMP, and it
 * starts from defaultValue.
 */
public class BSnmpAgentBooleanProxyExt extends BSnmpAgentProxyExt
{

  /*
  This is a Boolean proxy extension that houses the SNMP point data.  The
  defaultValue property is only valid and visible if this point is a settable
  point. The resetPointToDefault action is only invokable if this point is a
  settable point.
  */

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property defaultValue = newProperty(0, new BSnmpAgentBooleanDefaultValue(), null);

  public BSnmpAgentBooleanDefaultValue getDefaultValue() { return (BSnmpAgentBooleanDefaultValue)get(defaultValue); }
  public void setDefaultValue(BSnmpAgentBooleanDefaultValue v) { set(defaultValue, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static final Action resetPointToDefault = newAction(0, null);

  /**
   * Goes through invoke so that the framework dispatches to doResetPointToDefault.
   */
  public void resetPointToDefault() { invoke(resetPointToDefault, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpAgentBooleanProxyExt.class);

////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();

    // A settable point is loaded from defaultValue on every start. After a restart it shows the
    // default, or the last SET if autoSet copied it there.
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
    readOk(new BStatusBoolean(getDefaultValue().getDefaultValue()));
  }

  // Called by the network's poll process this method returns an SNMP agent
  // point's value as an SnmpVar to the agent network which processes it
  // into a GET request.
  public SnmpVar getValue()
  {
    // This reads the parent point's own boolean, not the proxy read value, so a GET reflects any
    // point logic run after a SET. Device facets are passed into the encoding here.
    return SnmpUtil.getSnmpVar(((BBooleanPoint)getParentPoint()).getBoolean(), getVariableType(), getDeviceFacets());
  }

  // Called by the SNMP agent network's packet decoder this method will run
  // a decoder to determine if the SNMP variable being passed in is
  // compatible with the point.  If the variable is not compatible this will
  // throw an exception.
  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // The decoded value is discarded; only a thrown exception matters. This decode must stay the
    // same as the one in setValue, or a checked SET could still fail when applied.
    SnmpUtil.getBoolean(var, getDeviceFacets());
  }

  // Called by the SNMP agent network's packet processor this method is
  // responsible for moving an incoming SNMP SET request SnmpVar to the
  // associated point.
  public SnmpVar setValue(SnmpVar var)
  {
    try
    {
      // The same facets as tryDecodeForSet are used, so a value that passed that check decodes the
      // same way here.
      boolean v = SnmpUtil.getBoolean(var, getDeviceFacets());
      readOk(new BStatusBoolean(v));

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
    // Reached only after readFail. A null return tells the caller that no value was applied.
    return null;
  }

}
