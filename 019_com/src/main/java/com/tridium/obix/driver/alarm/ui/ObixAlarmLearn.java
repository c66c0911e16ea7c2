package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryJob;
import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryResult;
import com.tridium.obix.driver.alarm.BObixAlarmImport;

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
 * ObixAlarmLearn is the discovery table used to map alarm feeds.
 *
 */
public class ObixAlarmLearn
  extends MgrLearn
{

  public ObixAlarmLearn(BObixAlarmManager am)
  {
    super(am);
    manager = am;
  }

  /**
   * Columns for the discovered results.
   */
  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]{
      new MgrColumn.Prop(BObixAlarmDiscoveryResult.obixName),
      new MgrColumn.Prop(BObixAlarmDiscoveryResult.href),
      new MgrColumn.Prop(BObixAlarmDiscoveryResult.feed)
    };
  }

  public final boolean isDepthExpandable(int depth)
  {
    return true;
  }

  public final boolean isGroup(Object node) { return false; }

  /**
   * Match only groups against BObixAlarmImports.
   */
  public final boolean isMatchable(Object node, BComponent parent)
  {
    // isGroup is always false here, so no discovered node is ever matchable.
    return isGroup(node) && parent instanceof BObixAlarmImport;
  }

  /**
   * Check to see if the result exists in the table as a mapped import.
   */
  public final boolean isExisting(Object node, BComponent kid)
  {
    // Discovered nodes match an existing import only when the import's href equals their feed.
    BObixAlarmDiscoveryResult res = x(node);
    if (kid instanceof BObixAlarmImport)
    {
      BObixAlarmImport db = proxy(kid);
      return db.getHref().equals(res.getFeed());
    }
    return false;
  }

  /**
   * Return the children of the result, resolved through the discovery job.
   */
  public Object[] getChildren(Object node)
  {
    try
    {
      // exitBusy runs in finally so the busy state is cleared even if child resolution throws.
      getManager().enterBusy();
      BObixAlarmDiscoveryResult res = x(node);
      return res.getChildren(obixJob);
    }
    finally { getManager().exitBusy(); }
  }

  /**
   * Using the current context for the column positions of a MgrEditTable
   * fill in the MgrEditRow with the feed and name of the result.
   */
  public void toRow(
    Object node,
    MgrEditRow row)
    throws Exception
  {
    BObixAlarmDiscoveryResult res = x(node);
    ObixAlarmModel model = (ObixAlarmModel) getManager().getModel();
    row.setCell(model.href, BString.make(res.getFeed()));
    row.setCell(model.name, BString.make(res.getObixName()));
  }

  /**
   * Return the device's alarm import type for alarm feeds, else none.
   */
  public final MgrTypeInfo[] toTypes(Object node)
  {
    BObixAlarmDiscoveryResult res = x(node);
    // Only alarm feeds can be added, as the device's import type; other nodes give an empty type
    // list.
    return res.isAlarmFeed()
        ? new MgrTypeInfo[]{MgrTypeInfo.make(manager.getDeviceExt().getAlarmImportType())}
        : new MgrTypeInfo[] {};
  }

  /**
   * Check whether the result has any kids.
   */
  public boolean hasChildren(Object node)
  {
    BObixAlarmDiscoveryResult res = x(node);
    return (res.getKids().getSlotCount() > 0);
  }


  /**
   * Return the alarm icon for feeds, the obix icon for the lobby,
   * otherwise the object icon.
   */
  public BImage getIcon(Object node)
  {
    BObixAlarmDiscoveryResult res = x(node);
    // A non-empty feed takes priority over the lobby name when choosing the icon.
    if (!res.getFeed().equals(""))
      return alarmImg;
    if (res.getObixName().equals("lobby"))
      return obixImg;
    return objImg;
  }


  public final void jobComplete(BJob job)
  {
    this.obixJob = (BObixAlarmDiscoveryJob) job;
    // The job is leased for the longest time so its result children stay resolvable while the
    // table is browsed.
    job.lease(Integer.MAX_VALUE);
    updateRoots(job.getChildComponents());
  }

  /**
   * Cast to a BObixAlarmImport.
   */
  private static final BObixAlarmImport proxy(Object ob)
  {
    return (BObixAlarmImport) ob;
  }

  /**
   * Cast to a BObixAlarmDiscoveryResult.
   */
  private static final BObixAlarmDiscoveryResult x(Object ob)
  {
    return (BObixAlarmDiscoveryResult) ob;
  }


  /**
   * Kept separately from getManager to call the typed getDeviceExt.
   */
  BObixAlarmManager manager;
  /**
   * Set when the job completes or is restored from state; getChildren uses it to resolve children.
   */
  BObixAlarmDiscoveryJob obixJob;

  private static BImage obixImg =
    BImage.make(BIcon.std("obix.png"));
  private static BImage alarmImg =
    BImage.make(BIcon.std("alarm.png"));
  private static BImage objImg =
    BImage.make(BIcon.std("object.png"));

}
