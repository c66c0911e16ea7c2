/*
 * Tree node for one entry of the shared class hierarchy, creating its child nodes only when first
 * expanded. Until then, hasChildren answers from the hierarchy check made at construction; after
 * populate it answers from the length of the built array.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.Hierarchy;
import com.tridium.help.ui.HelpTreeNode;

import java.util.Arrays;

import javax.baja.gx.BImage;
import javax.baja.ui.tree.TreeModel;

/**
 * HierarchyNode models each entry in a sidebar tree
 * according to its logical position in the inheritance
 * hierarchy.
 */
public class HierarchyNode extends HelpTreeNode
  implements Comparable
{
  public HierarchyNode(TreeModel model, Hierarchy.Entry entry)
  {
    super(model, entry.bajadocOrd());
    this.entry = entry;
    this.hasChildren = hierarchy.hasSubEntries(entry);
  }

  private HierarchyNode(HierarchyNode parent, Hierarchy.Entry entry)
  {
    super(parent, entry.bajadocOrd());
    this.entry = entry;
    this.hasChildren = hierarchy.hasSubEntries(entry);
  }

  public String getText() { return entry.name(); }
  public BImage getIcon() { return icon; }

  protected HelpTreeNode[] buildChildNodes()
  {
    if(kids == null) populate();
    return kids;
  }

  public boolean hasChildren()
  {
    if(kids == null) return hasChildren;
    return kids.length > 0;
  }

  /**
   * Orders siblings by their displayed names, which populate relies on when sorting.
   */
  public int compareTo(Object thatObj)
  {
    HierarchyNode that = (HierarchyNode)thatObj;
    return getText().compareTo(that.getText());
  }

  private void populate()
  {
    // A null sub-entry list becomes an empty array, so kids is non-null after the first call and
    // populate runs only once.
    Hierarchy.Entry[] list = hierarchy.getSubEntries(entry);
    if(list == null)
      kids = new HierarchyNode[0];
    else
    {
      kids = new HierarchyNode[list.length];
      for(int i=0; i<list.length; ++i)
        kids[i] = new HierarchyNode(this, list[i]);

      Arrays.sort(kids);
    }
  }

  private static BImage icon = BImage.make("module://icons/x16/object.png");
  private static Hierarchy hierarchy = Hierarchy.instance();
  private Hierarchy.Entry entry;
  private boolean hasChildren;
}
