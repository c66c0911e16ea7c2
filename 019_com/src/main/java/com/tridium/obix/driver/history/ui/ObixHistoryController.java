package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryDeviceExt;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;

/**
 * Controller whose discover command hands discovery to a job on the history device extension.
 */
public class ObixHistoryController
  extends ArchiveManagerController
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  public ObixHistoryController(BObixHistoryManager manager)                 { super(manager); }

////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////// 

/**
 * This method runs the discovery. Since the work is being done
 * by a job submitted on the device extension, we don't thread
 * the method.
 */
  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    // Generic discovery handling runs first; the oBIX job is attached to the learn pane only after
    // it.
    super.doDiscover(cx);  // run through generic manager commands.
    // The current value is cast to BObixHistoryDeviceExt, so this manager only works when viewing
    // that extension.
    BObject value = getManager().getCurrentValue();
    getManager().getLearn().setJob
      (((BObixHistoryDeviceExt) value).submitHistoryDiscoveryJob());
    // get all events of the job
    getManager().registerForComponentEvents(getManager().getLearn().getJob());
    // Nothing is returned because the work continues asynchronously in the submitted job.
    return null;
  }
  
}
