/*
 * Table-of-contents node for a file or folder: it starts as a leaf with no children, and
 * setChildren supplies a folder's entries. Every TocNode shares one file icon.
 */
package com.tridium.help.ui;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;

/**
 * TocNode represents a file/folder in the table of contents
 */
public class TocNode
  extends HelpTreeNode
{
  public TocNode(HelpTreeNode parent, BOrd content, String name)
  {
    super(parent, content);
    this.name = name;
  	// Children arrive only through setChildren; buildChildNodes returns whatever was set and
  	// builds nothing.
  	kids = new HelpTreeNode[0];
  }

  public String getText()
  {
    return name;
  }

  public BImage getIcon()
  {
    return icon;
  }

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

  private String name;
  private static BImage icon = BImage.make("module://icons/x16/file.png");
}
