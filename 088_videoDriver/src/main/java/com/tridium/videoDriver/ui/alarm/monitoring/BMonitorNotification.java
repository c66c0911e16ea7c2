package com.tridium.videoDriver.ui.alarm.monitoring;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/**
 * BMonitorNotification is the custom notification for this mixin.
 *
 */
public abstract class BMonitorNotification extends BNotification
{


    /**
     * The no-argument constructor is needed so that BMonitor can create instances through
     * Type.getInstance().
     */
    public BMonitorNotification()
    {
    }

/*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

  //region Property "monitorOrd"

  /**
   * Slot for the {@code monitorOrd} property.
   * @see #getMonitorOrd
   * @see #setMonitorOrd
   */
  public static final Property monitorOrd = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code monitorOrd} property.
   * @see #monitorOrd
   */
  public BOrd getMonitorOrd() { return (BOrd)get(monitorOrd); }

  /**
   * Set the {@code monitorOrd} property.
   * @see #monitorOrd
   */
  public void setMonitorOrd(BOrd v) { set(monitorOrd, v, null); }

  //endregion Property "monitorOrd"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the type system; BMonitor checks subtypes against this TYPE before
   * casting.
   */
  public static final Type TYPE = Sys.loadType(BMonitorNotification.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

/**
     * Adds the agent of this notification's notification handler type to the agents
     * of the base class.
     *
     * @param c           - Context from which the user's session is obtainable.
     * @return            - The AgentList including all agents supported by this implementation,
     *                      as well as any from the base class.
     */
    public AgentList getAgents(Context c)
    {
        // The base class agents are kept and the handler agent is appended, so the handler is
        // offered together with them.
        AgentList list = super.getAgents(c);
        // Each subclass must return a handler type that has agent info registered for it.
        list.add(getNotificationHandlerType().getTypeInfo().getAgentInfo());
        return list;
    }

    /**
     * Returns the type of the Notification Handler you want to use in tandem with this notification.
     */
    protected abstract Type getNotificationHandlerType();

    /**
     * Returns the monitor type that is associated with this notification.
     */
    protected abstract Type getMonitorType();
}
