/*
 * Leaf node for one search result, holding its label, its icon and the ord it opens.
 */
package com.tridium.help.ui;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.ui.tree.TreeModel;

/**
 * SearchNode represents a search result
 */
public class SearchNode
  extends HelpTreeNode
{
  public SearchNode(TreeModel model, BOrd content, String name, BImage icon)
  {
    super(model, content);
    this.name = name;
	this.icon = icon;
  	// Set to an empty array so hasChildren is false and buildChildNodes never has anything to
  	// build.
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

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String name;
  private BImage icon;
  
  /**
   * Icons that SearchTreeModel picks by file type: NONE for unrecognised files and for the
   * empty-result placeholder, and BAJADOC, HTML and JAVA by extension.
   */
  public static final BImage NONE = BImage.make("module://icons/x16/file.png");
  public static final BImage BAJADOC = BImage.make("module://icons/x16/files/bajadoc.png");
  public static final BImage HTML = BImage.make("module://icons/x16/files/html.png");
  public static final BImage JAVA = BImage.make("module://icons/x16/files/java.png");
}
