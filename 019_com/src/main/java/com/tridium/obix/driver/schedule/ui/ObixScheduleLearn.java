/*
 * Presents the results of a schedule discovery job as a tree in the learn pane. Each node is a
 * BObixScheduleDiscoveryResult: its kids hold its children, schedule results offer a
 * BObixScheduleExport type, and an export already in the database is matched to a result by
 * comparing its subordinate with the result's href. jobComplete stores the finished job and makes
 * its child components the roots, and ObixScheduleState can restore that job and those roots
 * later.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryJob;
import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryResult;
import com.tridium.obix.driver.schedule.BObixScheduleExport;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * A MgrLearn implementation for doing discovery of obix schedules.
 *
 */
public class ObixScheduleLearn
  extends MgrLearn
{

  public ObixScheduleLearn(BObixScheduleManager m)
  {
    super(m);
  }

  public Object[] getChildren(Object startNode)
  {
    try
    {
      // The manager is marked busy while children are fetched, and the finally block clears that
      // mark even if the lookup throws.
      getManager().enterBusy();
      // Children are read through the stored discovery job, which stays null until jobComplete
      // runs or ObixScheduleState restores it.
      return asResult(startNode).getChildren(obixJob);
    }
    finally
    {
      getManager().exitBusy();
    }
  }

  public BImage getIcon(Object startNode)
  {
    BImage temp;
    // Schedule results get the schedule icon, a non-schedule result named exactly "lobby" gets the
    // oBIX icon, and every other result gets the generic object icon.
    if (asResult(startNode).getSchedule() == true)
      temp = scheduleImg;
    else if (asResult(startNode).getObixName().equals("lobby"))
      temp = obixImg;
    else
      temp = objImg;
    return temp;
  }

  public boolean hasChildren(Object node)
  {
    BObixScheduleDiscoveryResult result = asResult(node);
    // A result has children only when its kids component has at least one slot.
    return result.getKids().getSlotCount()>0;
  }

  public boolean isDepthExpandable(int depth)
  {
    return true;
  }

  public boolean isExisting(Object startNode, BComponent component)
  {
    boolean ret = false;
    BObixScheduleDiscoveryResult result = asResult(startNode);
    // Only schedule exports can match: the export's subordinate must equal the result's href, so a
    // result at "/obix/sched/1" matches an export whose subordinate is "/obix/sched/1".
    if (component instanceof BObixScheduleExport)
      ret = proxy(component).getSubordinate().equals(result.getHref());
    return ret;
  }

  public boolean isGroup(Object startNode)
  {
    return false;
  }

  public boolean isMatchable(Object startNode, BComponent value)
  {
    // Since isGroup always returns false, this always returns false.
    return (isGroup(startNode) && (value instanceof BObixScheduleExport));
  }
  public void jobComplete(BJob job)
  {
    obixJob = (BObixScheduleDiscoveryJob)job;
    // Leases the job for Integer.MAX_VALUE before its child components are taken as the new roots.
    job.lease(Integer.MAX_VALUE);    
    updateRoots(job.getChildComponents());
  }
  public void toRow(Object node, MgrEditRow row)
    throws Exception
  {
    BObixScheduleDiscoveryResult result = asResult(node);
    ObixScheduleModel model = (ObixScheduleModel)getManager().getModel();
    row.setDefaultName(result.getObixName());
    // The href cell is the model's href column field, which ObixScheduleModel assigns while
    // building its columns, so those columns must exist before any row is filled.
    row.setCell(model.href, BString.make(result.getHref()));
  }
  public MgrTypeInfo[] toTypes(Object node)
  {
    MgrTypeInfo[] types;
    // Only schedule results offer a type to create; other results get an empty array and cannot be
    // added.
    if (asResult(node).getSchedule() == true)
      types = new MgrTypeInfo[] { MgrTypeInfo.make(BObixScheduleExport.TYPE)};
    else
      types = new MgrTypeInfo[0];
    return types;
  }
////////////////////////////////////////////////////////////////
// MgrLearn
////////////////////////////////////////////////////////////////
  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Prop(BObixScheduleDiscoveryResult.obixName),
      new MgrColumn.Prop(BObixScheduleDiscoveryResult.href),
    };
  }
////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////
  private static final BObixScheduleExport proxy(Object node) { return (BObixScheduleExport)node; }
  private static final BObixScheduleDiscoveryResult asResult(Object node) { return (BObixScheduleDiscoveryResult)node; }
  /**
   * Package-visible so that ObixScheduleState can both save it and restore it.
   */
  BObixScheduleDiscoveryJob obixJob;
  private static BImage scheduleImg = BImage.make(BIcon.std("schedule.png"));
  private static BImage obixImg = BImage.make(BIcon.std("obix.png"));
  private static BImage objImg = BImage.make(BIcon.std("object.png"));
}
