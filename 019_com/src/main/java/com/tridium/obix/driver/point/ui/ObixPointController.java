package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.point.BObixPointDiscoveryResult;
import com.tridium.obix.driver.point.BObixPointFolder;
import com.tridium.workbench.transfer.TransferUtil;

import javax.baja.control.BControlPoint;
import javax.baja.driver.ui.point.PointController;
import javax.baja.nre.util.Array;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * ObixPointController is the manager controller for doing 
 * imports of learned oBIX points that will be created
 * as station-side points.
 */
public class ObixPointController 
  extends PointController
{
  
  public ObixPointController(BObixPointManager manager)
  {
    super(manager);
  }

  /**
   * Overriden to handle making folders when the Learn table
   * has a container selected, else allowing the doAdd of the 
   * Point controller, since adding a folder is not like 
   * adding a point.
   * 
   * @see PointController
   */
  public CommandArtifact doAdd(Context cx) throws Exception
  {
    if (getManager().getLearn() == null) return null;
    
    Object[] sels = getLearnTable().getSelectedObjects();
    if (sels.length <= 0) return null;
        
    Array points = new Array();
    Array containers = new Array();
    for (int i = 0; i < sels.length; ++i)
    {
      // Containers are told apart from points by the "t:Container" contract text in the result's
      // is string.
      if (x(sels[i]).getIs().indexOf("t:Container") >= 0)
        containers.add(sels[i]);
      else
        points.add(sels[i]);
    }
    
    Object[] containerObjs = containers.trim();
    // Folders are made before the points so both come from one selection; the points are then
    // added as usual.
    for (int i = 0; i < containerObjs.length; i++)  // Create all selected containers first
    {
      String containerID = (x(containerObjs[i])).getObixName();
      addFolder(containerID);
    }
    return doAdd(points.trim(), cx);
  }

  /**
   * Add a new folder to the manager and set its name to containerID.
   */
  public CommandArtifact addFolder(String containerID) throws Exception
  {
    BFolderManager fm = (BFolderManager)getManager();
    FolderModel fmodel = (FolderModel)fm.getModel();
    BComponent selComp = (BComponent)fm.getCurrentValue();
    BComponent folder = (BComponent)fmodel.getFolderType().getInstance();

    // The folder is inserted at index 0 of the current component, named by the container's oBIX
    // name.
    return TransferUtil.insert(fm, 0, new Mark(folder, containerID), selComp, null, null);
  }

  /**
   * Overriden to handle discovery that is started from a point
   * folder as well, rather than just from the device ext.
   */
  public CommandArtifact doDiscover(Context cx) throws Exception
  { 
    // Base discovery runs first, then the job is replaced with one started from the current value,
    // so discovery can begin at a folder.
    super.doDiscover(cx);
    BObject selObj = getManager().getCurrentValue();
    if (selObj instanceof BObixPointDeviceExt)
      getManager().getLearn().setJob(((BObixPointDeviceExt)selObj).submitPointDiscoveryJob());
    else  // for folder discovery
      getManager().getLearn().setJob(((BObixPointFolder)selObj).submitPointDiscoveryJob());
    
    // Registration lets the learn see the job's events and completion.
    getManager().registerForComponentEvents(getManager().getLearn().getJob());
    return null;
  }

  /**
   * Control points are matched normally. For a folder, the href of
   * the discovery result is set on the BObixPointFolder and the folder
   * is renamed, returning no artifact.
   * @see PointController
   */
  public CommandArtifact doMatch(Object fromObj, BComponent toComp, Context cx) throws Exception
  {
    if (toComp instanceof BControlPoint)  // normal point match
      return super.doMatch(fromObj, toComp, cx);

    // folder match
    else
    {
      BObixPointDiscoveryResult obj = (BObixPointDiscoveryResult)fromObj;
      BObixPointFolder fp = (BObixPointFolder)toComp;
      // The folder takes the result's href so later discovery from it starts at that node.
      fp.setHref(obj.getHref()); // set href
      BComponent p = (BComponent)fp.getParent();
      // Renames the folder to its current name.
      p.rename(p.getProperty(fp.getName()), fp.getName());  // set name
      return null;
    }
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BObixPointDiscoveryResult x(Object o) { return (BObixPointDiscoveryResult)o; }
  
}
