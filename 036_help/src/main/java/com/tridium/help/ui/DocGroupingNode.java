package com.tridium.help.ui;

import com.tridium.help.bajadoc.PackageDoc;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;

/**
 * DocGroupingNode is a node which is used to group children of another
 * kind (used for Modules, etc).
 */
public class DocGroupingNode
  extends HelpTreeNode
{
  public DocGroupingNode(HelpTreeNode parent, BOrd content, String text)
  {
    super(parent, content);
    this.name = text;
  }

  public String getText()
  {
    return name;
  }

  public BImage getIcon()
  {
    return icon;
  }

  /**
   * Children come only from setChildren; this node never builds its own.
   */
  protected HelpTreeNode[] buildChildNodes()
  {
    return kids;
  }

  public void setChildren(HelpTreeNode[] kids)
  {
    this.kids = kids;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BImage icon = BImage.make(PackageDoc.ICON);
  private String name;

}
