package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * A version of AlarmClassRouteAlarmInvocation that is considered equal to
 * another one when both target the same component and action and carry
 * alarm records with the same UUID and source state, so queued updates
 * for the same record coalesce into one.
 */
class CoalesceUuidOnlyInvocation extends AlarmClassRouteAlarmInvocation
{

  /**
   * Equality ignores the context and compares instance and action by identity, so invocations for
   * the same record and state merge even when they are posted with different contexts.
   */
  public boolean equals(Object other)
  {
    if (other instanceof CoalesceUuidOnlyInvocation)
    {
      final CoalesceUuidOnlyInvocation that = (CoalesceUuidOnlyInvocation)other;
      // When there is no argument, only the target and action are compared; a null argument on the
      // other side is not checked in that case.
      if (this.argument == null)
        return this.instance == that.instance && this.action == that.action;
      // The record must match on both UUID and source state, so a state transition of the same
      // alarm is queued separately rather than merged.
      return (this.instance == that.instance
        && this.action == that.action
        && ((BAlarmRecord)this.argument).getUuid().equals(((BAlarmRecord)that.argument).getUuid())
        && ((BAlarmRecord)this.argument).getSourceState().equals(((BAlarmRecord)that.argument).getSourceState()));
    }
    return false;
  }


  public CoalesceUuidOnlyInvocation(BComponent instance, Action action, BAlarmRecord argument, Context context)
  {
    super(instance, action, argument, context);
    if (argument != null)
    {
      // Mixing the source state into the hash keeps hashCode consistent with equals, which also
      // compares the source state.
      hashCode ^= argument.getSourceState().hashCode();
    }
  }


}
