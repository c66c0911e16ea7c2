package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixPointDiscoveryJob;
import com.tridium.obix.driver.point.BObixPointDiscoveryResult;
import com.tridium.obix.driver.point.BObixProxyExt;
import com.tridium.obix.driver.ui.BObixLearnTable;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixPointLearn is the manager learn support for doing 
 * imports of learned oBIX points that will be created
 * as station-side points.
 */
public class ObixPointLearn extends MgrLearn
{
  private static BImage boolImg = BImage.make(BIcon.std("control/booleanPoint.png"));
  private static BImage enumImg = BImage.make(BIcon.std("control/enumPoint.png"));
  private static BImage numericImg = BImage.make(BIcon.std("control/numericPoint.png"));
  private static BImage obixImg = BImage.make(BIcon.std("obix.png"));
  private static BImage strImg = BImage.make(BIcon.std("control/stringPoint.png"));

  public ObixPointLearn(BObixPointManager manager)
  {
    super(manager);
  }
  
  /**
   * Columns for name, value, mode and href of a discovery result.
   */
  protected MgrColumn[] makeColumns()
  { 
    return new MgrColumn[] 
    { 
      new MgrColumn.Prop(BObixPointDiscoveryResult.obixName),
      new MgrColumn.Prop(BObixPointDiscoveryResult.value),
      new MgrColumn.Prop(BObixPointDiscoveryResult.mode),
      new MgrColumn.Prop(BObixPointDiscoveryResult.href),
    };
  }
  
  /**
   * Return the children of the discovery result, keeping the
   * manager busy with enterBusy and exitBusy meanwhile.
   *
   * @see PointLearn
   */
  public Object[] getChildren(Object obj)
  {
    try
    {
      getManager().enterBusy();
      // Busy state is released in finally so a failing child read cannot leave the manager stuck
      // busy.
      return x(obj).getChildren(obixJob);
    }
    finally
    {
      getManager().exitBusy();
    }
  }

  /**
   * Return icon matching the value type of the discovery result.
   *
   * @see PointLearn
   */
  public BImage getIcon(Object o)
  {

    BValue val = x(o).getValue();
    if (val instanceof BINumeric)
      return numericImg;
    else if (val instanceof BIBoolean)
      return boolImg;
    else if (val instanceof BIEnum)
      return enumImg;
    else if (x(o).getIs().indexOf("obix:Lobby") >= 0)
      return obixImg;
    else
      return strImg;
  }

  /**
   * Check row for kids.
   *
   * @see PointLearn
   */
  public boolean hasChildren(Object obj)
  {
    BObixPointDiscoveryResult obj2 = x(obj);
    int numKids = obj2.getKids().getSlotCount();
    boolean retBool = false;
    if (numKids > 0) retBool = true;
    return retBool;
  }

  /**
   * Is box expandable in this layer
   *
   * @see PointLearn
   */
  public boolean isDepthExpandable(int depth)
  {
    return true;
  }

  /**
   * Check if the point has already been imported in
   * containing station database.
   *
   * @see PointLearn
   */
  public boolean isExisting(Object from, BComponent to)
  {
    BObixPointDiscoveryResult xobj = x(from);
    // Only control points can match; a point counts as existing when its proxy ext href equals the
    // result href.
    if (to instanceof BControlPoint)
      return ext(to).getHref().equals(xobj.getHref());
    return false;
  }

  /**
   * Is row a grouping or point.
   *
   * @see PointLearn
   */
  public boolean isGroup(Object obj)
  {
    // A null contract string means the row is treated as a point.
    String tmp = x(obj).getIs();
    if (tmp != null)
    {
      boolean ret = false;
      if (tmp.indexOf("t:Container") >= 0) ret = true;
      return ret;
    }
    return false;
  }
  
  /**
   * Check if the component is a point type matching the
   * value type and mode of the row.
   *
   * @see PointLearn
   */
  public boolean isMatchable(Object fromObj, BComponent toObj)
  {
    BObixPointDiscoveryResult objResult = x(fromObj);
    BValue objValue = objResult.getValue();

    // Writable results map only to writable point types, read-only ones only to plain points; any
    // value that is not numeric, boolean or enum maps to a string point.
    if (objResult.getMode().isWrite())
    {
      if (objValue instanceof BINumeric)
        return toObj instanceof BNumericWritable;
      else if (objValue instanceof BIBoolean)
        return toObj instanceof BBooleanWritable;
      else if (objValue instanceof BIEnum)
        return toObj instanceof BEnumWritable;
      else
        return toObj instanceof BStringWritable;
    }

    if (objValue instanceof BINumeric)
      return toObj instanceof BNumericPoint;
    else if (objValue instanceof BIBoolean)
      return toObj instanceof BBooleanPoint;
    else if (objValue instanceof BIEnum)
      return toObj instanceof BEnumPoint;
    else
      return toObj instanceof BStringPoint;
  }
  /**
   * This method is called upon job completion to set the top level of the learn table.
   *
   * @see PointLearn
   */
  public void jobComplete(BJob job)
  {
    obixJob = (BObixPointDiscoveryJob)job;
    // Lease keeps the finished job alive so getChildren can keep reading from it while the table
    // is browsed.
    job.lease(Integer.MAX_VALUE);
    updateRoots(job.getChildComponents());
  }
  
  /**
   * Creates BObixLearn table.
   */
  protected BLearnTable makeTable()
  { 
    return new BObixLearnTable(this);
  }
  
  /** 
   * Shows Name and Id for a point.
   *
   * @see PointLearn
   */
  public void toRow(Object row, MgrEditRow cells) throws Exception
  {
    BObixPointDiscoveryResult obj = x(row);
    ObixPointModel model = (ObixPointModel)getManager().getModel();

    cells.setCell(model.name, BString.make(obj.getObixName()));
    // The id cell holds the href, which isExisting later compares.
    cells.setCell(model.id, BString.make(obj.getHref()));
  }

  /**
   * Specifies the type of points that may be added.
   *
   * @see PointLearn
   */
  public MgrTypeInfo[] toTypes(Object obj)
  {
    BObixPointDiscoveryResult objResult = x(obj);
    BValue objValue = objResult.getValue();
    boolean writable = objResult.getMode().isWrite();
    // The first type is the default: writable obix:Point objs default to a writable point, other
    // writable objs to a read-only point first.
    boolean isPointObj = objResult.getIs().indexOf("obix:Point") >= 0;

    if (objValue instanceof BINumeric)
    {
      if (writable && isPointObj)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BNumericWritable.TYPE), MgrTypeInfo.make(BNumericPoint.TYPE), 
                                  MgrTypeInfo.make(BStringWritable.TYPE), MgrTypeInfo.make(BStringPoint.TYPE)};
      else if (writable)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BNumericPoint.TYPE), MgrTypeInfo.make(BNumericWritable.TYPE), 
                                  MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE)};
      else
        return new MgrTypeInfo[] {MgrTypeInfo.make(BNumericPoint.TYPE), MgrTypeInfo.make(BStringPoint.TYPE)};
    }
    else if (objValue instanceof BIBoolean)
    {
      if (writable && isPointObj)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BBooleanWritable.TYPE), MgrTypeInfo.make(BBooleanPoint.TYPE), 
                                  MgrTypeInfo.make(BStringWritable.TYPE), MgrTypeInfo.make(BStringPoint.TYPE)};
      else if (writable)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BBooleanPoint.TYPE), MgrTypeInfo.make(BBooleanWritable.TYPE), 
                                  MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE)};
      else
        return new MgrTypeInfo[] {MgrTypeInfo.make(BBooleanPoint.TYPE), MgrTypeInfo.make(BStringPoint.TYPE)};
    }
    else if (objValue instanceof BIEnum)
    {
      // Enums never offer a string writable; the writable non-point case offers no string type.
      if (writable && isPointObj)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BEnumWritable.TYPE), MgrTypeInfo.make(BEnumPoint.TYPE), MgrTypeInfo.make(BStringPoint.TYPE)};
      else if (writable)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BEnumPoint.TYPE), MgrTypeInfo.make(BEnumWritable.TYPE)};
      else
        return new MgrTypeInfo[] {MgrTypeInfo.make(BEnumPoint.TYPE)};
    }
    else
    {
      if (writable && isPointObj)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BStringWritable.TYPE), MgrTypeInfo.make(BStringPoint.TYPE)};
      else if (writable)
        return new MgrTypeInfo[] {MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE)};
      else
        return new MgrTypeInfo[] {MgrTypeInfo.make(BStringPoint.TYPE)};
    }
  }
  
  /**
   * This clears the selection and updates all of the trees
   * that are in the learn table.
   *
   * @see PointLearn
   */
  public void updateTable()
  {
    getTable().getSelection().deselectAll();
    ((BObixLearnTable)getTable()).treeTableModel.updateTreeTable(true);
  }


  private static final BObixProxyExt ext(Object comp)
  {
    // Assumes the point's proxy ext is an oBIX proxy ext; others throw a ClassCastException.
    return (BObixProxyExt)((BControlPoint)comp).getProxyExt();
  }
  
  private static final BObixPointDiscoveryResult x(Object obj) 
  {
    return (BObixPointDiscoveryResult)obj;
  }
  
  BObixPointDiscoveryJob obixJob;

}
