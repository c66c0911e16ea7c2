/*
 * Adds discovery to the manager controller: after the base discover step runs, the manager's learn
 * rebuilds its root from the manager's current value.
 */
package com.tridium.obix.driver.export.ui;

import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;

public class ObixExportController extends MgrController
{
  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    super.doDiscover(cx);
    
    // The cast holds because BObixExportManager.makeLearn creates an ObixExportLearn.
    ObixExportLearn l = (ObixExportLearn)getManager().getLearn();
    l.discover(cx);
    
    return null;
  }

 //////////////////////////////////////////////////////////////////////
 // Constructor
 //////////////////////////////////////////////////////////////////////
  
 /**
  * Constructor for ObixExportController.
  * @param m the owning manager
  */
 public ObixExportController(final BObixExportManager m) { super(m); }

}
