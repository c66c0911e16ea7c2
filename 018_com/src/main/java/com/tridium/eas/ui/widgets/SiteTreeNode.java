/*
 * Tree node for a site whose children are the site's data points and meters, each kind loaded only
 * when the validator allows its class. Children are built lazily on the first getChildren call,
 * rebuilt on reload, and kept in the children array that isLoaded checks. The Class objects for
 * DataPoint and Meter are looked up once and kept in static fields shared by all nodes.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;

import java.util.ArrayList;

import javax.swing.tree.TreeNode;

/**
 * This is a tree node that wraps a Site.
 */

public class SiteTreeNode
  extends FilterTreeNode
{
  public SiteTreeNode(Site site, FilterTreeNode parent,
                      DbObjectValidator validator)
  {
    super(site, parent, validator);
    this.site = site;
    this.leaf = leaf;
  }

  public String getNodeText()
  {
    return site.getName();
  }

  /**
   * True when the validator allows loading either data points or meters.
   */
  public boolean getAllowsChildren()
  {
    return (getValidator().allowLoadUserObject(
      dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass))
      || (getValidator().allowLoadUserObject(
      meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass));
  }

  protected TreeNode [] getChildren()
  {
    if (children == null)
      loadChildren();
    return children;
  }

  public void reload()
  {
    loadChildren();
  }

  public boolean isLeaf()
  {
    // A leaf when neither class is allowed, or when the superclass says so.
    return (!getValidator().allowLoadUserObject(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass))
      && (!getValidator().allowLoadUserObject(meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass))
      || super.isLeaf();
  }

  public void loadChildren()
  {
    // With no allowed class, an empty array still marks the node as loaded.
    if (!getAllowsChildren())
    {
      children = new TreeNode[0];
      return;
    }

    DataPoint [] dp = new DataPoint[0];
    DataPoint [] linked = new DataPoint[0];
    Meter [] meters = new Meter[0];
    Object[] array = null;
    try
    {
      if (getValidator().allowLoadUserObject(dataPointClass == null
                                               ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))
                                               : dataPointClass))
      {
        dp = site.getOwnedDataPoints();
        linked = site.getLinkedDataPoints();
      }
      if (getValidator().allowLoadUserObject(meterClass == null
                                               ? (meterClass = classForName("com.tridium.eas.api.Meter"))
                                               : meterClass))
        meters = site.getMeters();
      int dpLength    = dp    == null ? 0 : dp.length;
      int linkedLength = linked == null ? 0 : linked.length;
      int metersLength = meters == null ? 0 : meters.length;
      ArrayList list = new ArrayList(dpLength + metersLength + linkedLength);
      // A data point with a meter is listed directly only when meters are not loaded. Example:
      // with meters allowed, a point under meter M is skipped here; with meters disallowed, it is
      // added.
      for (int i = 0 ; i < dpLength ; ++i)
        if (dp[i].getMeter() == null || !getValidator().allowLoadUserObject(
                                          meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass))
          list.add(dp[i]);
      for (int i = 0 ; i < metersLength ; ++i)
        list.add(meters[i]);
      for (int i = 0 ; i < linkedLength ; ++i)
        list.add(linked[i]);
      array = list.toArray();
      children = createChildren(array);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure leaves an empty, loaded child list rather than null.
      children = new TreeNode [0];
    }
  }


  public boolean isLoaded()
  {
    return children != null;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no try
   * block.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private Site site;
  private TreeNode [] children;
  private boolean leaf;

  static Class dataPointClass, meterClass;
}
