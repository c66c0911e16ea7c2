/*
 * Renders a TreeModel as nested HTML divs. write opens one wrapper div and walks each root
 * depth-first through writeNode, which places a node's children between the renderer's startNode
 * and endNode calls so that child markup nests inside its parent's markup. A default TreeRenderer
 * is created at construction and can be replaced before writing.
 */
package javax.baja.hx.tree;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

public class Tree  
{
////////////////////////////////////////////////////////////////
//Accessors
////////////////////////////////////////////////////////////////
  
  /**
   * Get the renderer to use to write the tree nodes.
   */
  public TreeRenderer getRenderer()
  {
    return renderer; 
  }
  
  /**
   * Set the renderer to use to write the tree nodes.
   */
  public void setRenderer(TreeRenderer val)
  { 
    this.renderer = val; 
  }
    
    
////////////////////////////////////////////////////////////////
//Render
////////////////////////////////////////////////////////////////
  
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The default renderer's markup calls tree.toggleExpansion on click.
    op.addJavaScript("module://hx/javax/baja/hx/tree/tree.js");    
    out.w("<div>");
    // With zero roots, only an empty wrapper div is written.
    for(int i=0; i<model.getRootCount(); ++i)
    {
      writeNode(model.getRoot(i), op);
    }    
    out.w("</div>");
  }
  
  public void writeNode(TreeNode node, HxOp op)
    throws Exception
  {
    renderer.startNode(node, op);
    int childCount = node.getChildCount();
    for(int i=0; i<childCount; ++i)
    {
      writeNode(node.getChild(i), op);
    }
    // endNode runs after every descendant is written, so the closing tag wraps the whole subtree.
    renderer.endNode(node, op);
  }
////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////
  
  public Tree(TreeModel model)
  {
    initRenderer();
    this.model = model;
  }
    
  private final void initRenderer()
  {
    this.renderer = new TreeRenderer();
  }

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
  
  private TreeModel model;
  private TreeRenderer renderer;
}
