package com.tridium.snmp.point.agent;

import com.tridium.snmp.datatypes.BSnmpAgentStringDefaultValue;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum SNMP agent proxy. The default is stored as a tag string and is resolved against the device
 * facet "range".
 */
public class BSnmpAgentEnumProxyExt
  extends BSnmpAgentProxyExt
{

  /*
  This is a Enum proxy extension that houses the SNMP point data.  The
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
   public static final Type TYPE = Sys.loadType(BSnmpAgentEnumProxyExt.class);

////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();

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
    BEnumRange range = (BEnumRange)getDeviceFacets().getFacet("range");
    String tag = getDefaultValue().getDefaultValue();
    // If the default tag is not in the range, nothing is written and the point keeps its previous
    // value and status. Keep the default in step with the range.
    if(range.isTag(tag))
      readOk(new BStatusEnum(range.get(tag)));
  }

  // Called by the network's poll process this method returns an SNMP agent
  // point's value as an SnmpVar to the agent network which processes it
  // into a GET request.
  public SnmpVar getValue()
  {
    // Unlike the boolean proxy, no facets are passed; only the enum and the variable type decide
    // the encoding.
    return SnmpUtil.getSnmpVar(((BEnumPoint)getParentPoint()).getEnum(), getVariableType());
  }

  // Called by the SNMP agent network's packet decoder this method will run
  // a decoder to determine if the SNMP variable being passed in is
  // compatible with the point.  If the variable is not compatible this will
  // throw an exception.
  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // Validation uses the same range lookup as setValue, so a value accepted here maps to the same
    // enum there.
    BEnumRange range = (BEnumRange)getDeviceFacets().getFacet("range");
    SnmpUtil.getEnum(var, range);
  }

  // Called by the SNMP agent network's packet processor this method is
  // responsible for moving an SNMP SET request SnmpVar to the associated
  // point.
  public SnmpVar setValue(SnmpVar var)
  {
    try
    {
      BEnumRange range = (BEnumRange)getDeviceFacets().getFacet("range");
      // With autoSet, this enum's tag becomes the new default, so the value survives a restart.
      BEnum e = SnmpUtil.getEnum(var, range);
      readOk(new BStatusEnum(e));

      // Set the point's default value to the set value
      if(getDefaultValue().getAutoSet())
        getDefaultValue().setDefaultValue(e.getTag());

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
    // Reached only after readFail has marked the point failed; null means that nothing was
    // applied.
    return null;
  }

}
