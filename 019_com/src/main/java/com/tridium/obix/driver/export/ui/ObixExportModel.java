/*
 * Defines the table of export rows for the manager: one new-item type, BObixExport, and columns
 * for name, point, live value, priority, facets and fault reason. The name and point columns are
 * kept in fields so the learn can fill them from discovered points. The priority column uses an
 * inner editor that hides the priorities in BObixExport.DISALLOWED_PRIORITIES by passing them as a
 * "range" facet to BLimitedFrozenEnumFE.
 */
package com.tridium.obix.driver.export.ui;

import com.tridium.obix.driver.export.BObixExport;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixExportModel extends MgrModel
{
  public ObixExportModel(BObixExportManager manager) { super(manager); }
  public MgrTypeInfo[] getNewTypes()
  {
    MgrTypeInfo phm = MgrTypeInfo.make(BObixExport.TYPE);
    return new MgrTypeInfo[] { phm };
  }
  
  protected MgrColumn[] makeColumns()
  {
    // The assignments inside the array keep references to columns for other classes; the Value
    // column is not kept in a field.
    MgrColumn[] cols = 
      new MgrColumn[]
                    {
                     name = new MgrColumn.Name(1),
                     point = new MgrColumn.Prop(BObixExport.point, 1),
                     new MgrColumn.ToString("Value", 0),
                     priority = new PriorityEditor(BObixExport.priority, 1),
                     facets =  new MgrColumn.Prop(BObixExport.facets, 3),
                     faultReason = new MgrColumn.Prop(BObixExport.faultReason)
                    };
    return cols;
  }
  
  /**
   * Priority column whose editor does not offer the disallowed priorities.
   */
  class PriorityEditor extends MgrColumn.Prop
  {
    public PriorityEditor(Property p, int flag) { super(p, flag);  }
    
    public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor reuse)
    {
      // first see if we have different kinds of values
      BValue value = rows[0].getCell(col);
      // Editing several rows at once needs every cell to be of the same class; otherwise null is
      // returned and no editor is offered.
      for(int i=1; i<rows.length; ++i)
        if (rows[i].getCell(col).getClass() != value.getClass()) return null;
      
      // resolve facets and find context
      BFacets facets = rows.length == 1 && props.length == 1 ?
        rows[0].getTarget().getSlotFacets(props[0]) :
        props[props.length-1].getFacets();
      
      // BLimitedFrozenEnumFE reads this "range" facet from the context as the set of ordinals to
      // leave out of its drop-down list.
      facets = BFacets.make( facets, "range", BObixExport.DISALLOWED_PRIORITIES);
      Context context = rows[0].getManager().getCurrentContext();
      if (!facets.isNull())
        context = new BasicContext(context, facets);
      
      // try to reuse this field editor
      BWbFieldEditor fe = new BLimitedFrozenEnumFE();
      // A reused editor is taken only if it is the same class; loadValue then rebuilds its list
      // from the new value and context.
      if( reuse != null )
      {
        if( reuse.getClass() == fe.getClass() )
          fe = (BWbFieldEditor)reuse;
      }
      fe.loadValue(value, context);
      return fe;
    }
  }

  MgrColumn name;
  MgrColumn point;
  MgrColumn priority;
  MgrColumn facets;
  MgrColumn faultReason;
}
