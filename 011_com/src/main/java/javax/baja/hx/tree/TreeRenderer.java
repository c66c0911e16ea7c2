package javax.baja.hx.tree;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

/**
 * TreeRenderer.
 *
 *
 */
public class TreeRenderer  
{
  public TreeRenderer()
  {
  }

////////////////////////////////////////////////////////////////
//Collapsed/Expanded Icons
////////////////////////////////////////////////////////////////
  
  /**
   * Get the number of pixels to indent between parent
   * and child nodes. The default is 16.
   */
  public int getIndent() { return 16; }
  
  /**
  * Get the icon used to represent a collapsed tree node.
  */
  public BOrd getCollapsedIcon()
  {
    return this.collapsed;
  }
  
  /**
   * Get the icon used to represent an expanded tree node.
   */
  public BOrd getExpandedIcon()
  {
    return this.expanded;
  }
  
  /** The image returned by getCollapsedIcon( ). */
  static BOrd collapsed = BOrd.make("module://hx/com/tridium/hx/images/collapsed.png");
  /** The image returned by getExpandedIcon( ). */
  static BOrd expanded = BOrd.make("module://hx/com/tridium/hx/images/expanded.png");

////////////////////////////////////////////////////////////////
//Render Nodes
////////////////////////////////////////////////////////////////
  
  /**
   * Start writing the specified node.
   */
  public void startNode(TreeNode node, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='tree-node'"); 
    // instanceof is false for null, so only root nodes are shown initially; child nodes start
    // hidden and indented until toggled.
    if(node.getParent() instanceof TreeNode)
    {
      out.w(" style='"); 
        out.w("visibility:hidden; ");
        out.w("display:none;");
        out.w("padding-left:").w(getIndent()).w("px;"); 
      out.w("'"); 
    }
    out.w(">");
    
    //expanded/collapsed icon:
    BOrd sc = getCollapsedIcon();
    // Every node starts with the collapsed icon, matching children being hidden at first.
    out.w("<img src='").w(sc).w("' style='vertical-align:middle;'");
    out.w(" onclick='tree.toggleExpansion(event);'");
    out.w("/>");
    
    //the node's icon
    BImage icon = node.getIcon();
    // Requires getIcon to be non-null with at least one ord; only the first ord is used.
    out.w("<img src='").w(icon.getOrdList().get(0));
    out.w("' style='vertical-align:middle;'/>");
    out.w("&nbsp;");
    
    //the node hyperlink
    BOrd link = node.getHyperlink();
    out.w("<a href='").w(link).w("'>");
    
    //link text
    String text = node.getText(op);
    // Node text goes through safe so markup in it is not written raw, unlike the link and icon
    // ords above.
    out.safe(text);
    
    // The node's div is left open so children nest inside it; endNode closes it.
    out.w("</a>");
  }
  
  public void endNode(TreeNode node, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("</div>");
  }
}
