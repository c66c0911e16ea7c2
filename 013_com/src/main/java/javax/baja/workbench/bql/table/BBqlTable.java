package javax.baja.workbench.bql.table;

import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;

/**
 * BBqlTable is a table whose contents are the result of a
 * bql query, optionally reloaded at an update interval.
 *
 */
public class BBqlTable
  extends BTable
{ 

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "updateInterval"

  /**
   * Slot for the {@code updateInterval} property.
   * @see #getUpdateInterval
   * @see #setUpdateInterval
   */
  public static final Property updateInterval = newProperty(0, BRelTime.make(0), null);

  /**
   * Get the {@code updateInterval} property.
   * @see #updateInterval
   */
  public BRelTime getUpdateInterval() { return (BRelTime)get(updateInterval); }

  /**
   * Set the {@code updateInterval} property.
   * @see #updateInterval
   */
  public void setUpdateInterval(BRelTime v) { set(updateInterval, v, null); }

  //endregion Property "updateInterval"

  //region Action "intervalElapsed"

  /**
   * Slot for the {@code intervalElapsed} action.
   * @see #intervalElapsed()
   */
  public static final Action intervalElapsed = newAction(0, null);

  /**
   * Invoke the {@code intervalElapsed} action.
   * @see #intervalElapsed
   */
  public void intervalElapsed() { invoke(intervalElapsed, null, null); }

  //endregion Action "intervalElapsed"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlTable.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
/////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BBqlTable()
  {
    // The model is set first because setModel wraps it and records bqlModel, which the renderer,
    // controller and subject read back through getBqlModel.
    setModel(new BqlTableModel());
    setCellRenderer(new BqlTableCellRenderer());
    setController(new BqlTableController());
    setSelection(new BqlTableSelection());
  }

  public BBqlTable(BqlTableColumn[] columns)
  {
    setModel(new BqlTableModel(columns));
    setCellRenderer(new BqlTableCellRenderer());
    setController(new BqlTableController());
    setSelection(new BqlTableSelection());
  }

  /**
   * Start the ticket for the update interval.
   */
  public void started()
  {    
    BRelTime ti = this.getUpdateInterval();
    
    // A zero interval disables periodic reloading; no ticket is scheduled.
    if (ti.getMillis() == 0) return;
    
    ticket = Clock.schedule(this, ti, intervalElapsed, null);
  }

  /**
   * Stop the ticket for the refresh interval.
   */
  public void stopped()
  {    
    // Cancelling and clearing the ticket stops further intervalElapsed invocations after the table
    // stops.
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
  }

  /**
   * Sets the table model.
   */
  public void setModel(TableModel model)
  {
    // A bql model is stored raw for column lookups, while the table itself gets a dynamic wrapper
    // so columns can be hidden; other models are used as given and leave bqlModel unchanged.
    if (model instanceof BqlTableModel)
    {
      bqlModel = (BqlTableModel)model;
      super.setModel(makeDynamicModel(bqlModel));
    }
    else
      super.setModel(model);
  }

  /**
   * Get the model for the table.
   */
  public BqlTableModel getBqlModel()
  {
    return bqlModel;
  }
  
  /**
   * Create the dynamic model.
   */
  protected DynamicTableModel makeDynamicModel(BqlTableModel model)
  {
    DynamicTableModel dynamicModel = new DynamicTableModel(model);

    int count = model.getBqlColumnCount();
    for (int i = 0; i < count; ++i)
    {
      BqlTableColumn column = model.getBqlColumn(i);
      // flag 0x2: hidden initially; flag 0x1: hidden and not showable
      boolean hide = (column.getFlags() & 2) != 0;
      boolean noshow = (column.getFlags() & 1) != 0;
      
      // Not showable implies hidden as well, otherwise the column would be visible yet impossible
      // to toggle.
      if (hide || noshow)
        dynamicModel.setShowColumn(i, false);
      
      if (noshow)
        dynamicModel.setColumnShowable(i, false);
    }
    
    return dynamicModel;
  }

  /**
   * User/timer driven action used to reload the model.
   */
  public void doIntervalElapsed()
  {
    // if the table model isn't a bql table model, forget it
    if (bqlModel == null)
      return;
    
    // if the table model isn't loaded yet, forget it
    if (!bqlModel.isLoaded())
      return;
    
    // load the table model
    bqlModel.load();
  }

  /**
   * Called by the table model when the load is done.
   * Restart the ticket - look at the update interval
   * again just in case it has changed.
   */
  void queryComplete()
  {
    // Any pending ticket is cancelled first so an interval change never leaves two schedules
    // running.
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
      
    // Re-read the interval each time, so a change takes effect on the next cycle; zero stops
    // rescheduling.
    BRelTime ti = this.getUpdateInterval();
    
    if (ti.getMillis() == 0) return;
        
    ticket = Clock.schedule(this, ti, intervalElapsed, null);
  }
  
  /**
   * If the update interval changed while the object is
   * running, then restart the ticket with the new
   * interval.
   */
  public void changed(Property prop, Context cx)
  {
    // While stopped, started() will pick up the new interval, so no ticket is scheduled here.
    if (!this.isRunning())
      return;
    
    if (prop.equals(updateInterval))
    {
      // Reusing queryComplete restarts the timer with the new interval without reloading.
      queryComplete();
    }
  }

/////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BqlTableModel bqlModel;
  private Clock.Ticket ticket;

}
