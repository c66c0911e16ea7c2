package com.tridium.videoDriver.ui.alarm.monitoring;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMonitor defines the API that enables monitoring of a logical object. When a value is signaled
 * for a valid monitor source, a notification is raised.
 */
public abstract class BMonitor extends BComponent
    implements BIMixIn
{





    /*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Property "enabled"

  //region Property "sourceToMonitor"

  /**
   * Slot for the {@code sourceToMonitor} property.
   * @see #getSourceToMonitor
   * @see #setSourceToMonitor
   */
  public static final Property sourceToMonitor = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code sourceToMonitor} property.
   * @see #sourceToMonitor
   */
  public BOrd getSourceToMonitor() { return (BOrd)get(sourceToMonitor); }

  /**
   * Set the {@code sourceToMonitor} property.
   * @see #sourceToMonitor
   */
  public void setSourceToMonitor(BOrd v) { set(sourceToMonitor, v, null); }

  //endregion Property "sourceToMonitor"

  //region Property "lastValueSignaled"

  /**
   * Slot for the {@code lastValueSignaled} property.
   * @see #getLastValueSignaled
   * @see #setLastValueSignaled
   */
  public static final Property lastValueSignaled = newProperty(4, new BComponent(), null);

  /**
   * Get the {@code lastValueSignaled} property.
   * @see #lastValueSignaled
   */
  public BValue getLastValueSignaled() { return get(lastValueSignaled); }

  /**
   * Set the {@code lastValueSignaled} property.
   * @see #lastValueSignaled
   */
  public void setLastValueSignaled(BValue v) { set(lastValueSignaled, v, null); }

  //endregion Property "lastValueSignaled"

  //region Action "signalNotification"

  /**
   * Slot for the {@code signalNotification} action.
   * @see #signalNotification()
   */
  public static final Action signalNotification = newAction(4, new BComponent(), null);

  /**
   * Invoke the {@code signalNotification} action.
   * @see #signalNotification
   */
  public void signalNotification(BValue arg) { invoke(signalNotification, arg, null); }

  //endregion Action "signalNotification"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonitor.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Monitor Functions and Properties
//////////////////////////////////////////////////////////////////

    private Log log = Log.getLog("monitor");

    /**
     * Handles the signalNotification action.
     * @param monitorSourceEvent the value that was signaled
     */
    public void doSignalNotification(BValue monitorSourceEvent)
    {
        // A disabled monitor ignores every signal silently: nothing is stored, logged or raised.
        if (getEnabled())
        {
            // The source is resolved again on every signal, so a changed or removed source takes
            // effect without restarting the monitor.
            if (monitorSourceValid())
            {
                // Source is of the correct type, keep a copy of the signaled value.
                this.setLastValueSignaled(monitorSourceEvent.newCopy());

                // Raise a notification for the signaled value.
                raiseNotification();
            }
            else
            {
                // Only the monitor's own type is logged here, not the source ord or the source's
                // actual type.
                log.message("The monitor source type is invalid for use with this monitor (" + getType() + ")");
            }
        }
    }

    /**
     * Returns true if the source to monitor selected represents the right type of object.
     */
    private final boolean monitorSourceValid()
    {
        // Resolving the ord can throw if it points at nothing; only a null ord is turned into
        // null.
        BObject source = getMonitorSource();

        if (source == null)
        {
            return false;
        }
        else
        {
            // The source passes if its type is the expected type or any subtype of it.
            return source.getType().is(this.getMonitorSourceType());
        }
    }

    /**
     * Convenience method that resolves the ord to the source being monitored.
     * @return  - BObject being monitored.  Null if the ord is null.
     */
    public BObject getMonitorSource()
    {
        
        // A null ord means no source is configured and yields null rather than a resolve failure.
        if (getSourceToMonitor().isNull())
        	return null;
        
        // The ord is resolved relative to this monitor, so a relative ord depends on where the
        // mixin is mounted.
        return getSourceToMonitor().get(this);
        
        
    }

    /**
     * Returns the type of Notification that raises a notice to the UI.
     */
    protected abstract Type getNotificationType();

    /**
     * Returns the type that this BMonitor expects as a monitor source.
     */
    protected abstract Type getMonitorSourceType();

    /**
     * Raise a Notification for this Monitor.
     */
    private final void raiseNotification()
    {
        // The subclass picks the concrete notification type, which must be instantiable through
        // its Type.
        Type t = getNotificationType();

        // A notification type outside the BMonitorNotification family is dropped silently, since
        // the cast and setMonitorOrd below need that base class.
        if (!t.is(BMonitorNotification.TYPE))
        {
            return;
        }

        BMonitorNotification n = (BMonitorNotification)t.getInstance();
        // The handle ord lets the receiving handler find this exact monitor again within the
        // station.
        n.setMonitorOrd(getHandleOrd());
        // The notification is raised only after the monitor ord is set, so handlers always see the
        // ord.
        n.raise(true);
    }
}
