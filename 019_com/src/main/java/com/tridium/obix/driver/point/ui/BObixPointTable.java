/*
 * Lists the station-side control points under the manager's current component and registers them
 * for component events. reload runs the base reload and then myreload, which takes the include
 * types from the model, resolves the components and subscribes to them. Resolution is flat unless
 * the model is a FolderModel showing all descendants; then a BQL query over the include types
 * finds slot paths that are batch-resolved. Each resolved component's parent is also recorded in
 * the subscription map.
 */
package com.tridium.obix.driver.point.ui;

import java.util.HashMap;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * BObixPointTable is the manager table for the station-side
 * points created from learned oBIX points.
 */
public class BObixPointTable extends BMgrTable
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPointTable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BObixPointTable()
  {
    // Only the subscription map is set here; model, manager and folderModel stay null until the
    // model constructor sets them.
    initSubscription();
  }
  
  public BObixPointTable(MgrModel model)
  {
    super(model);

    initSubscription();
    
    manager = model.getManager();
    this.model = model;
    // A null folderModel sends resolve down the flat path.
    this.folderModel = model instanceof FolderModel ? (FolderModel)model : null;
  }
  
////////////////////////////////////////////////////////////////
// BAbstractTable
////////////////////////////////////////////////////////////////
  
  public void reload()
  {
    super.reload();
    myreload();
  }
  
  public void myreload()
  {
    // includes must be set before resolving, since resolveDeep builds its query from it.
    this.includes = model.getIncludeTypes();
    mySubscribe(resolve());
  }
  
////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  private final BComponent[] resolve()
  {
    if (folderModel == null || !(folderModel.isAllDescendants()))
      return resolveFlat();
    else
      return resolveDeep();
  }

  private final BComponent[] resolveFlat()
  {
    BComponent folder = manager.getCurrentValue().asComponent();

    Array temp = new Array(BComponent.class);
    SlotCursor<Property> c = folder.getProperties();
    // nextComponent steps only over properties whose values are components, so the cast below
    // holds.
    while(c.nextComponent())
    {
      Property p = c.property();
      BComponent comp = (BComponent)c.get();
      // The hidden flag is read from the folder's slot, so hidden children are skipped even if
      // include would accept them.
      if (Flags.isHidden(folder, p)) continue;
      if (include(comp)) temp.add(comp);
    }
    return (BComponent[])temp.trim();
  }

  private final BComponent[] resolveDeep()
  {
    BComponent folder = manager.getCurrentValue().asComponent();

    String bql = "bql:select slotPath from ";
    for (int i=0; i<includes.length; i++)
    {
      // The comma goes only between entries: for include types A and B the text becomes
      // "bql:select slotPath from A, B".
      if (i > 0) bql += ", ";
      bql += includes[i];
    }
    
    // query
    BITable t = (BITable)BOrd.make(bql).get(folder);
    
    // flatten query into type specific slot ord array
    BOrd[] ords = new BOrd[t.size()];
    // Only the first column, the selected slotPath, is read; each cell's string becomes one ord.
    Column col = t.getColumns().get(0);
    for (int i=0; i<ords.length; i++)
      ords[i] = BOrd.make(t.get(i, col).toString());

    // batch the ords and return list of components
    return new BatchResolve(ords).resolve(folder).getTargetComponents();
  }

  
////////////////////////////////////////////////////////////////
// mySubscribe
////////////////////////////////////////////////////////////////
 
  private final void mySubscribe(BComponent[] comps)
  {
    BAbstractManager manager = this.manager;
    Array t = new Array(BComponent.class);
    for (int i=0; i<comps.length; i++) 
    {
      BComponent parent = (BComponent)comps[i].getParent();
      // Components that are not control points are dropped from registration, yet their parents
      // are still recorded on the next line.
      if (comps[i] instanceof BControlPoint)  // allow only control points
        t.add(comps[i]);
      // The parent is both key and value, so siblings sharing a parent leave one entry.
      subscription.put(parent, parent);  // but always record the parents
    }

    // if we have any points register them for events
    if (t.size() == 0) return;
    // Registration happens only when at least one control point was found.
    manager.registerForComponentEvents((BComponent[])t.trim(), 1);
  }
  
  public void handleComponentEvent(BComponentEvent event)
  {
    switch(event.getId())
    {
      case 2:
        // Only the base reload runs here, not myreload, so the include types and event
        // registrations are not rebuilt.
        super.reload();
        break;
         
      default:
        super.handleComponentEvent(event);
    }     
  } 

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private final void initSubscription()
  {
    this.subscription = new HashMap();
  }
  
  HashMap subscription;
  MgrModel model;
  BAbstractManager manager;
  FolderModel folderModel;
  Type[] includes;
  
}
