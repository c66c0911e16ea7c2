/*
 * Renders a navigation node as an HTML table of its children. It writes a header line with the
 * node's display name and a count of its children. Each child then gets a row with its icon, a
 * link to its ord and its description.
 */
package com.tridium.hx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;

public class BHxNavContainerView extends BHxView
{

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  public static final BHxNavContainerView INSTANCE = new BHxNavContainerView();

  /**
   * Type registered with the framework. Class initialization creates INSTANCE first, then TYPE,
   * then the lexicon strings.
   */
  public static final Type TYPE = Sys.loadType(BHxNavContainerView.class);


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public void write(HxOp op) throws Exception
  {
    // The target object must implement BINavNode, or this cast throws ClassCastException.
    BINavNode nc = (BINavNode)op.get();
    BINavNode[] kids = nc.getNavChildren();
    
    HtmlWriter out = op.getHtmlWriter();

    out.w("<div class='tableViewHeader'>");
      // The count is floated right, so with three children it reads "3 objects".
      out.w("<span style='float:right'>").w(kids.length).w(" objects</span>");
      out.safe(nc.getNavDisplayName(op));
    out.w("</div>");

    out.w("<table width='100%' cellspacing='0' class='table'>");
    out.w("<tr>");
    out.w(" <th>").safe(lexName).w("</th>");
    out.w(" <th>").safe(lexDesc).w("</th>");
    out.w("</tr>");
    
    for(int i=0; i<kids.length; ++i)
    {
      BImage image = BImage.make(kids[i].getNavIcon());
      String desc = kids[i].getNavDescription(op);

      out.w("<tr>");
      
      out.w("<td style='white-space:nowrap;'>");
      out.w("<img alt='' style='vertical-align:middle;'");

      // Only the first ord of the icon image's ord list is used as the src, so that list must not
      // be empty.
      out.attr("src", image.getOrdList().get(0)).w("/> ");
      // The child's nav ord is converted to a string and encoded before it goes into the href.
      out.w("<a ").w("href='").w(HxUtil.encodeURLForHref(String.valueOf(kids[i].getNavOrd()))).w("'>");
      out.safe(kids[i].getNavDisplayName(op));
      out.w("</a>");
      out.w("</td>");
      
      out.w("<td style='width:100%'>");
      // A null or empty description is written as a non-breaking space, so the cell is never
      // empty.
      if (desc != null && desc.length() != 0)
        out.safe(desc);
      else
        out.w("&nbsp;");
      out.w("</td>");
      
      out.w("</tr>");
    }
    out.w("</table>");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  static final String lexName = UiLexicon.bajaui.getText("nav.name");
  /**
   * Both column headings are looked up once, when the class is initialized.
   */
  static final String lexDesc = UiLexicon.bajaui.getText("nav.description");
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  protected BHxNavContainerView()
  {}

}
