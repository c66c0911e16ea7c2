/*
 * Writes a centered dialog frame around content the caller writes. start opens a table cell, the
 * border divs and a header holding the title. stop appends Ok and Cancel buttons, which call
 * hx.closeDialog with true or false, and then closes every element start opened. The calls must
 * come in that order on the same op's writer, or the markup is left unbalanced.
 */
package com.tridium.hx;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

public class HxDialog 
{
  public void start(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();                                                                                        
    out.w("<table border='0' align='center' height='100%'>");
    out.w("<tr><td valign='middle'>");
    out.w("<div class='control-bg dialog-outerBorder'>");
    out.w("<div class='dialog-innerBorder'>");
    out.w("<div class='dialog-header'>");
      out.safe(title);
    out.w("</div>");
    out.w("<div style='padding:10px'>");
  }

  public void stop(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div style='padding-top:10px; text-align:center;'>");
      // Only the Ok button gets a scoped name.
      out.w(" <input type='button' class='button' name='" + op.scope("submit") + "' value='Ok' onclick='hx.closeDialog(true);'/>");
      out.w(" <input type='button' class='button' value='Cancel' onclick='hx.closeDialog(false);'/>");
    out.w("</div>");
    out.w("</div>");
    out.w("</div>");
    out.w("</div>");
    out.w("</td></tr>");
    out.w("</table>");
  }
  
  private final void init()
  {
    title = "";
  }

  public HxDialog(String title)
  {
    init();
    this.title = title;
  }

  private String title;

}
