/*
 * Device manager for oBIX clients that supplies its own controller, model and state but no learn,
 * so it offers no discovery. When a component event arrives, the base class handles it first, and
 * then any cached icons in the learn table are cleared so they are drawn again.
 */
package com.tridium.obix.driver.ui;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * BObixClientManager is the ui for managing obiX
 *
 */
public class BObixClientManager extends BDeviceManager
{
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixClientManager.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  /**
   * Reset all the icons when the Component Event comes in.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    // The base handling runs first, so any change it makes to the learn is in place before the
    // icons are reset.
    super.handleComponentEvent(event);    
    MgrLearn learn = getLearn();
    if (learn != null)
    {      
      // Runs only when both a learn and its table exist; the table must then be a BObixLearnTable,
      // or the cast throws.
      BLearnTable table = (BLearnTable)learn.getTable();
      if (table != null)
      {
        BObixLearnTable windTable = (BObixLearnTable)table;
        // Clearing the cached icons makes each node ask the learn for its icon again on the next
        // paint, so a row that now matches an existing component is drawn with the disabled image.
        windTable.myResetIcons();
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// AbstractManager
////////////////////////////////////////////////////////////////
  protected final MgrController makeController() { return new ObixClientController(this); }
  protected final MgrModel      makeModel()      { return new ObixClientModel(this); }
  protected final MgrState      makeState()      { return new ObixClientState(); }
  ///////////////////////////////////////////////////////////////
  // MgrLearn
  ///////////////////////////////////////////////////////////////
  
  /**
   * No discovery is provided.
   */
  protected MgrLearn makeLearn() 
  {
    // A null learn means there is no discovery pane, and ObixClientState checks for this before
    // saving roots.
    return null;
  }
  
}
