/*
 * Leaf tree node for one member of a class, showing a fixed name and icon and linking to its ord;
 * the empty child array means it never expands.
 */
package com.tridium.help.ui;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;

/**
 * DocClassMemberNode is used to model a member within a class.
 */
public class DocClassMemberNode
  extends HelpTreeNode
{
  public DocClassMemberNode(HelpTreeNode parent, BOrd ord, String name, BImage icon)
  {
    super(parent, ord);
    this.name = name;
    this.icon = icon;
    kids = new HelpTreeNode[0];
  }

  public String getText() { return name; }
  public BImage getIcon() { return icon; }
  protected HelpTreeNode[] buildChildNodes() { return kids; }

  private BImage icon;
  private String name;
}
