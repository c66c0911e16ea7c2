/*
 * Shows the results of an oBIX history discovery job as a tree in the manager's learn table and
 * turns chosen nodes into history import rows. When the job completes, its child components become
 * the tree roots and the job is kept in obixJob. Expanding a node asks that node for its children
 * and passes obixJob along. Every node is treated as a BObixHistoryDiscoveryResult. toRow and
 * toTypes decide what a node becomes: a history import whose href is the node's query and whose
 * history id is built from the device and node names.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryDeviceExt;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryJob;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryResult;
import com.tridium.obix.driver.history.BObixHistoryImport;
import com.tridium.obix.driver.ui.BObixLearnTable;

import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.gx.BImage;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixHistoryLearn extends MgrLearn
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  public ObixHistoryLearn(BObixHistoryManager manager)                 { super(manager); }
 
////////////////////////////////////////////////////////////////
// MgrLearn
////////////////////////////////////////////////////////////////

  public Object[] getChildren(Object node)
  {
    try
    {
      // The busy mark is cleared in the finally block, so the manager leaves the busy state even
      // when loading children throws.
      getManager().enterBusy();
      return x(node).getChildren(obixJob);
    }
    finally
    {
      getManager().exitBusy();
    }
    
  }
  public BImage getIcon(Object node)   
  {      
    // A non-empty query marks a history node and wins over the lobby check. A node named "lobby"
    // without a query gets the oBIX icon, and any other node gets the plain object icon.
    if (!x(node).getQuery().equals("")) 
       return historyImg;
    else
    if (x(node).getObixName().equals("lobby")) 
       return obixImg;
      
    return objImg;
  }
  public boolean hasChildren(Object node) 
  { 
    BObixHistoryDiscoveryResult result = x(node);
    boolean haskids = false;
     // A node is expandable only when its kids component holds at least one slot; the slots
     // themselves are not loaded here.
     if (result.getKids().getSlotCount() > 0)
       {
           haskids = true;
       }

     return haskids; 
  } 
  public boolean isDepthExpandable(int depth)          { return true; }
  /**
   * An existing import matches a discovered node only when the import's href equals the node's
   * query; other component types never match.
   */
  public boolean isExisting(Object node, BComponent kid)
  {
    BObixHistoryDiscoveryResult result = x(node);
    if (kid instanceof BObixHistoryImport)
          return proxy(kid).getHref().equals(result.getQuery());
    else
      return false;
  }  
  public boolean isGroup(Object node)                  { return false; }
  public boolean isMatchable(Object node, BComponent component) 
  {   
    boolean ismatch = false;
    // isGroup returns false for every node, so this method returns false for every node and
    // component.
    if (isGroup(node))
      ismatch = (component instanceof BObixHistoryImport);
    else
      ismatch = false;
    return ismatch; 
  }
  
  public void jobComplete(BJob job)                    
  {  
    obixJob = (BObixHistoryDiscoveryJob)job;
    // The job is leased for Integer.MAX_VALUE before its child components become the roots. It is
    // also kept in obixJob for later getChildren calls.
    job.lease(Integer.MAX_VALUE);
    updateRoots(job.getChildComponents()); 
  }
   
  protected BLearnTable makeTable()                    { return new BObixLearnTable(this); }
  
  public void toRow(Object node, MgrEditRow row) throws Exception
  {
    BObixHistoryDiscoveryResult result = x(node);
    ObixHistoryModel model = (ObixHistoryModel)getManager().getModel();
    row.setDefaultName(result.getObixName()); 
    // Uses the href column that ObixHistoryModel creates in makeColumns. The history id pairs the
    // current device's name with the node's oBIX name.
    row.setCell(model.href, BString.make(result.getQuery()));     
    BHistoryId his = BHistoryId.make(((BObixHistoryDeviceExt) getManager().getCurrentValue()).getDevice().getName(), result.getObixName());
    row.setCell(((ArchiveModel)getManager().getModel()).idCol ,his);
  }
  
  public MgrTypeInfo[] toTypes(Object node)
  {
    MgrTypeInfo[] foo;
    // Only history nodes offer a type to add. Other nodes get an empty array, so they cannot be
    // turned into imports.
    if (x(node).isHistory())
      foo = new MgrTypeInfo[]{ MgrTypeInfo.make(BObixHistoryImport.TYPE)};
    else
      foo = new MgrTypeInfo[]{ };
    return foo;
  }  
  
/**
 * Clears the selection and refreshes the tree table, so that nodes
 * loaded as children of a previous node show up in the learn table.
 */
  public void updateTable() 
  {
    getTable().getSelection().deselectAll();
    ((BObixLearnTable)getTable()).treeTableModel.updateTreeTable(true);
  }
  
////////////////////////////////////////////////////////////////
// MgrResource
////////////////////////////////////////////////////////////////

  protected MgrColumn[] makeColumns()
  {

    return new MgrColumn[]{
      new MgrColumn.Prop(BObixHistoryDiscoveryResult.obixName),
      new MgrColumn.Prop(BObixHistoryDiscoveryResult.href),
      new MgrColumn.Prop(BObixHistoryDiscoveryResult.start),
      new MgrColumn.Prop(BObixHistoryDiscoveryResult.end),
      new MgrColumn.Prop(BObixHistoryDiscoveryResult.count),
      new MgrColumn.Prop(BObixHistoryDiscoveryResult.query)
    };
  }
  
////////////////////////////////////////////////////////////////
// Helpers
//////////////////////////////////////////////////////////////// 

  private static final BObixHistoryImport proxy(Object node) { return (BObixHistoryImport)node; }  
  private static final BObixHistoryDiscoveryResult x(Object node) { return (BObixHistoryDiscoveryResult)node; }

  private static BImage historyImg = BImage.make(BIcon.std("history.png"));
  private static BImage obixImg = BImage.make(BIcon.std("obix.png"));
  private static BImage objImg = BImage.make(BIcon.std("object.png"));
  
  /**
   * Set by jobComplete and by ObixHistoryState on restore; it is package-private so the state
   * object can read and write it.
   */
  BObixHistoryDiscoveryJob obixJob;


}
