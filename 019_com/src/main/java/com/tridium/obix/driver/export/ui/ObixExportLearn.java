/*
 * Drives the discovery pane of the export manager. discover sets the single root to the component
 * at slot:/ resolved against the manager's current value, and the tree then expands on demand
 * through hasChildren and getChildren, which keep only writable points and components that contain
 * some. A writable point found this way maps to a row of the BObixExport type, with its name and
 * slot path ord filled into the model's name and point columns. isExisting returns false for every
 * item, so nothing discovered is marked as already added.
 */
package com.tridium.obix.driver.export.ui;

import com.tridium.obix.driver.export.BObixExport;

import java.util.Vector;

import javax.baja.collection.BICollection;
import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixExportLearn extends MgrLearn
{
  // only writable points can be matched
  public boolean isMatchable(Object object, BComponent existing)
  {
    return (object instanceof BIWritablePoint);
  }
  
  public boolean isExisting(Object object, BComponent existing) { return false; }

  public void toRow(Object object, MgrEditRow row) throws Exception
  {
    if (object instanceof BIWritablePoint)
    {
      BComponent comp = (BComponent)object;
      ObixExportModel model = (ObixExportModel)getManager().getModel();
      // Cells are addressed through the columns that ObixExportModel.makeColumns stored in its
      // fields, so the model's columns must exist before rows are built.
      row.setCell(model.name, BString.make(comp.getName()));
      row.setCell(model.point, comp.getSlotPathOrd());
    }
  }

  public MgrTypeInfo[] toTypes(Object object)
  {
    if (object instanceof BIWritablePoint)
      return new MgrTypeInfo[] { MgrTypeInfo.make(BObixExport.TYPE) };
    return null;
  }
       
  public BImage getIcon(Object object) { return BImage.make(bob(object).getIcon()); }
  public boolean hasChildren(Object object) { 
    // Control points are leaves; any other component shows as expandable, even if getChildren
    // later finds nothing under it.
    if (object instanceof BControlPoint) return false;
    else if (object instanceof BComponent) return true; 
    return false; } 
  public boolean isGroup(Object object) { return false; }
  public Object[] getChildren(Object object) 
  {
    try
    {
      // enterBusy is paired with exitBusy in the finally block, so the busy state is cleared even
      // if the lease or the query throws.
      getManager().enterBusy();
      
      BComponent com = (BComponent)object;
      // Leases the component so its child components are loaded before they are listed.
      com.lease(0, 0L);
      BComponent[] children = com.getChildComponents();
      Vector ret = new Vector();
      // Filter out objects with no writable points.
      for (int i = 0; i < children.length; i++)
      {
        // Direct writable points are kept without a query; any other child is kept only if a query
        // below it finds at least one writable point.
        if (children[i] instanceof BIWritablePoint)
          ret.addElement(children[i]);
        else if (hasWritablePoints(children[i]))
          ret.addElement(children[i]);
      }

      // An empty result is returned as null rather than as an empty array.
      if( ret.size() == 0 )
        return null;

      return ret.toArray();
    }
    finally
    {
      getManager().exitBusy();
    }  
  }
    
  public boolean isDepthExpandable(int depth) { return true; }
  public void discover(Context cx)
  {
   // Clears the roots first, then resolves slot:/ against the manager's current value, which gives
   // the root component of the space holding that value, and shows it as the one root.
   updateRoots(new BObject[0]);
   BObject ballSvc = getManager().getCurrentValue();
   BOrd ballPoint = BOrd.make("slot:/");
   BObject ballPointObj = (BObject)ballPoint.resolve(ballSvc, cx).get();
   updateRoots(new BObject[] {ballPointObj});
  }
 
  ////////////////////////////////////////////////////////////////
  // Convenience
  ////////////////////////////////////////////////////////////////
  
  private static final BObject bob(Object o) { return (BObject)o; }
  private final boolean hasWritablePoints(BComponent com)
  {
    // Runs a BQL select over writable points below com; only whether the cursor yields a first row
    // matters, not how many match.
    BObject ban = BOrd.make("bql:select name from control:IWritablePoint").resolve(com, null).get();
    return ((BICollection)ban).cursor().next();
  }

  
  protected MgrColumn[] makeColumns() 
  { 
    return new MgrColumn[]{new MgrColumn.Name(),
                           new MgrColumn.Path(0),
                           new MgrColumn.Type(0)};
  }
  
  //////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructor for ObixExportLearn.
   * @param manager the owning manager
   */
  public ObixExportLearn(final BObixExportManager manager) { super(manager); }
}
