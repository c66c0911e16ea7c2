/*
 * Plugs the oBIX history-import pieces into the generic history import manager. Each factory
 * method below hands the base class one collaborator: a controller that starts discovery, an
 * import model with an extra href column, a learn view over discovery results, and a state object
 * that keeps those results across visits.
 */
package com.tridium.obix.driver.history.ui;

import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;

public class BObixHistoryManager
  extends BHistoryImportManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryManager.class);
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  public BObixHistoryManager()                         { super(); }

  protected MgrController makeController()              { return new ObixHistoryController(this); }
  protected ImportModel makeImportModel()               { return new ObixHistoryModel(this); }
  protected MgrLearn makeLearn()                       { return new ObixHistoryLearn(this); }
  /**
   * The state object is made without a manager reference; it gets the manager as an argument in
   * its save and restore calls.
   */
  protected MgrState makeState()                       { return new ObixHistoryState(); }
}
