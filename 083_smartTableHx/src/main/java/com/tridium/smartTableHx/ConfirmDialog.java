/*
 * Shows a confirmation dialog made of a question icon and a bold message. getMessage uses the
 * message passed to the current open call first, then the constructor message, and then the
 * lexicon's "areYouSure" text. writeContent passes the icon and message to the static
 * writeWarning, which other code can also call directly to draw the same layout.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

/**
 * ConfirmDialog  
 *  
 *   simple confirm dialog
 */
public class ConfirmDialog
    extends Dialog
{
  
  protected String msg;  
  protected String openMessage; // message for the current open() call
  
  public String getMessage(HxOp op)
  { 
    // openMessage is set only while open(msg, op) runs, so it overrides the fixed message for that
    // call only.
    if (openMessage != null) return openMessage;
    if (msg != null) return msg; 
    return Lexicon.make(this.getClass()).getText("areYouSure");
  }

  /**
   * Icon shown in the dialog, read from the 'question.icon' key
   * of this class's lexicon. Subclasses may override getQuestionIcon().
   */
  public BIcon getQuestionIcon(HxOp opOrNull)
  {
    // The icon key is read from the lexicon for the runtime class, so a subclass's own lexicon is
    // used.
    String iconStr = Lexicon.make(this.getClass()).get("question.icon");
    BIcon icon = BIcon.make(iconStr);
    return icon;
  }

  
  public ConfirmDialog(String title, Command command)
  {  super(title, command); }
  
  public ConfirmDialog(String title, Command command, String msg)
  { 
    this(title, command);
    this.msg = msg;
  }
  
  public void open(String msg, HxOp op) throws Exception
  {
    // The message is cleared after open returns, so a later open(op) falls back to the fixed or
    // lexicon message.
    openMessage = msg;
    open(op);
    openMessage = null;
  }

  protected void writeContent(HxOp op) throws Exception
  {
    writeWarning(BImage.make(getQuestionIcon(op)), getMessage(op), op);
  }

  public static void writeWarning(String msg, HxOp op) throws Exception
  {
    // This static form reads the icon from the lexicon of the module that contains ConfirmDialog.
    writeWarning(BImage.make(BIcon.make(Lexicon.make(Sys.getModuleForClass(ConfirmDialog.class).getModuleName()).get("question.icon"))), msg, op);
  }
  
  public static void writeWarning(BImage image, String msg, HxOp op)
    throws Exception
  {
    HtmlWriter html = op.getHtmlWriter();
    html.w("<table><tr><td>");
    HxUtil.makeImage(image, op);
    html.w("<td> ");
    html.w("</td>");
  
    html.w("<td>");
    // Each line is passed through HxTabUtil.safe on its own before the newlines become breaks, so
    // the added br tags are not altered. "Delete?\nCannot undo" becomes "Delete?<br/>Cannot undo".
    String[] lines = TextUtil.split(msg, '\n');
    for (int n = 0; n < lines.length; n++) { lines[n] = HxTabUtil.safe(lines[n]); }
    msg = TextUtil.join(lines, '\n');
    msg = TextUtil.replace(msg, "\n", "<br/>");
    
    StringBuffer buf = new StringBuffer().append(" <b>").append(msg).append("</b>");
    html.w(buf.toString());
    html.w("</td></tr></table>");

  }

}
