/*
 * Holds one learned schedule as a component: its supervisor id, which the learn job fills from the
 * table's slot-path column, and its type string. Both are string properties that default to empty.
 */
package com.tridium.nd.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraScheduleLearnResult is a component used as the items returned
 * in a learn job
 *
 */
public class BNiagaraScheduleLearnResult
  extends BComponent
{
  public BNiagaraScheduleLearnResult()
  {
    super();
  }

////////////////////////////////////////////////////////////////
// Property: supervisorId
////////////////////////////////////////////////////////////////

  public String getSupervisorId() { return getString(supervisorId); }
  /**
   * Set by the learn job with the slot path of the remote schedule, for example "slot:/Sched".
   */
  public void setSupervisorId(String prop) { setString(supervisorId, prop, null); }

////////////////////////////////////////////////////////////////
// Property: typeStr
////////////////////////////////////////////////////////////////

  public String getTypeStr() { return getString(typeStr); }
  public void setTypeStr(String prop) { setString(typeStr, prop, null); }

////////////////////////////////////////////////////////////////
// ServiceExt
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>supervisorId</code> property.
   */
  public static final Property supervisorId = newProperty(0,"",null);

  /**
   * Slot for the <code>typeStr</code> property.
   */
  public static final Property typeStr = newProperty(0,"",null);

  public static final Type TYPE = Sys.loadType(BNiagaraScheduleLearnResult.class);

}
