/*
 * Renders an error dialog body as an HTML table with a fixed error icon, the message in bold, and
 * an optional details row that starts hidden. The Details command emits a script that shows or
 * hides that row and resizes the dialog, so the row id written by writeContent must match the id
 * the script looks up. Close and Details are the two commands offered, and both take their labels
 * from the hx lexicon.
 */
package com.tridium.hx;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIcon;
import javax.baja.util.Lexicon;

public class ErrorDialog extends Dialog 
{
  /**
   * The message and the details both go through HxUtil.encodeText, and then every space becomes
   * &nbsp;, so the text never wraps. The details box scrolls instead, at a fixed 420 by 150
   * pixels.
   */
  public void writeContent(boolean isUpdate, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    //table
    out.w("<table cellspacing='0' cellpadding='0' style='width: 480px;'>");
    
    //icon
    out.w("<tr>");
    out.w("<td width='50' valign='top' >");
      // The img src is the first ord in the icon image's ord list.
      out.w("<img src='").w(getIcon(op).getOrdList().get(0) + "' alt='Error'>");
    out.w("</td>");
    
    //msg
    out.w("<td valign='middle' style='padding-left: 5px;'>");
      if (msg != null)
      {
        // Encode before swapping spaces for &nbsp;, so the ampersands the swap adds are not
        // escaped themselves. The encoded text is stored back into the field.
        msg = HxUtil.encodeText(msg);
        msg = TextUtil.replace(msg, " ", "&nbsp;");
        out.w("<b>").w(msg).w("</b>");
      }
    out.w("</tr>");

    //details
    if (details != null) 
    {
      // The row is hidden on first render. Its id is the one Details.getInvokeCode looks up to
      // show or hide it.
      out.w("<tr id='hx-dialog-error-details' style='display: none;'>");
      out.w("<td></td><td ");
      
      out.w(" style='border: 1px solid #DDDDDD; background: #F6F6F6;'");

      out.w(">");
      out.w("<div style='padding: 5px; white-space: nowrap; height: 150px; width: 420px;overflow: scroll;'>");
        // Same encode-then-&nbsp; order as the message, and details is likewise overwritten with
        // its encoded form.
        details = HxUtil.encodeText(details);
        details = TextUtil.replace(details, " ", "&nbsp;");
        out.w(details);
      out.w("</div>");
        
      out.w("</td></tr>");
    }

    out.w("</table>");
  }
  
  /**
   * Content-only entry point that passes true for isUpdate.
   */
  protected void writeContent(HxOp op) throws Exception
  {
    writeContent(true, op);
  }
  

////////////////////////////////////////////////////////////////
// BaseDialog 
////////////////////////////////////////////////////////////////

  public BImage getIcon(HxOp op)
  {
    return BImage.make(errIcon);
  }
  
  /**
   * A new pair of commands is built on each call, Close first and then Details.
   */
  public Command[] getCommands() { return new Command[] { new Cancel(), new Details() }; }
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  
  protected class Cancel extends DialogCommand
  {
    public Cancel() { super("cancel"); }
    public String getDisplayName(HxOp op) 
    { 
      Lexicon lex = Lexicon.make("hx", op);
      return lex.getText("close");
    }

    public String getInvokeCode(HxOp op)
    {
      // Closes the dialog, passing null for all three arguments.
      return "hx.closeDialog(null,null,null);";
    }
  }
  
  protected class Details extends DialogCommand
  {
    public Details() { super("details"); }
    public String getDisplayName(HxOp op) 
    { 
      Lexicon lex = Lexicon.make("hx", op);
      return lex.getText("details");
    }

    /**
     * Builds a script that flips the details row between display none and the default display (an
     * empty string), then calls hx.resizeCurrentDialog so the dialog size follows the row.
     */
    public String getInvokeCode(HxOp op)
    {
      StringBuffer buf = new StringBuffer();
      // Quotes are written as the &quot; entity rather than a literal double quote character.
      String quote = "&quot;";
      buf.append("var details = document.getElementById(").append(quote).append("hx-dialog-error-details").append(quote).append(");");
      buf.append("if(details.style.display == ").append(quote).append("none").append(quote).append("){");
      buf.append("details.style.display=").append(quote).append("").append(quote).append(";");
      buf.append("} else {");
      buf.append("details.style.display=").append(quote).append("none").append(quote).append(";}");
      buf.append("hx.resizeCurrentDialog();");
      return buf.toString();
    }
  }
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public ErrorDialog(String title, String msg)
  {
    this(title, msg, null);
  }
  
  public ErrorDialog(String title, String msg, String details)
  {
    super(title, null);
    this.msg = msg; this.details = details;
  }

  /**
   * Shared by all instances; getIcon wraps it in a new BImage on every call.
   */
  private static final BIcon errIcon = BIcon.make("module://icons/x32/error.png");

  protected String msg;
  protected String details;
}
