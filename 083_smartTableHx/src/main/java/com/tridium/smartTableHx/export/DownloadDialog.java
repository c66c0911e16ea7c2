/*
 * Shows an Hx dialog asking whether to download an export file and, on OK, sends the browser to
 * that file's URI. The wrapper supplies both the file name shown in the message and the nav ord
 * used for the link. The refresh flag chooses whether each button just closes the dialog or
 * reloads the page afterwards.
 */
package com.tridium.smartTableHx.export;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIcon;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * DownloadDialog is used to provide the webview with a download option.
 * This is primarily used with exports.
 *
 */
public class DownloadDialog
  extends Dialog
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public DownloadDialog(String title, Command onClose)
  {
    super(title, onClose);
  }

  public DownloadDialog(String title, Command onClose, BExportFileWrapper wrapper, boolean refresh)
  {
    this(title, onClose);
    this.wrapper = wrapper;
    this.refresh = refresh;
  }
  
  /**
   * The wrapper is held only while open runs, because writeContent reads its file name; it is
   * cleared afterwards.
   */
  public void open(BExportFileWrapper wrapper, HxOp op) throws Exception
  {
    this.wrapper = wrapper;
    open(op);
    this.wrapper = null;
  }

//////////////////////////////////////////////////////////////////////////
// Dialog
//////////////////////////////////////////////////////////////////////////

  protected void writeContent(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table><tr><td>");

    HxUtil.makeImage(image, op);
    out.w("<td> ");
    out.w("</td>");
    out.w("<td>");
    Lexicon lex =  Lexicon.make(DownloadDialog.class);
    // The message text comes from the areYouSureDownload lexicon entry, filled in with the file
    // name.
    out.safe(lex.getText("areYouSureDownload",new Object[]{wrapper.getFileName()}));
    out.w("</tr></table>");
  }

  public Command[] getCommands()
  {
    return new Command[] { new Download(), new DownloadCancel() };
  }
  
  protected BExportFileWrapper wrapper;
  protected BImage image = BImage.make(BIcon.std("download.png"));
  protected boolean refresh = false;

//////////////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////////////

  protected class Download extends Dialog.Submit
  {
    public Download() { super(DownloadDialog.this, "submit", LexiconText.make("hx", "ok")); }
    /**
     * Both variants build the URI from the wrapper's nav ord, so the wrapper must be set when the
     * commands are rendered.
     */
    public String getInvokeCode(HxOp op)
    {
      if(refresh)
      {
        // After starting the download, reload the page after 100 ms instead of closing the dialog;
        // quotes are written as &quot; because this code sits inside an HTML attribute.
        return new StringBuffer().append("window.location=&quot;").append(op.toUri(wrapper.getNavOrd())).append("&quot;;setTimeout(&quot;window.location.reload(true);&quot;, 100);").toString();
      }
      else
      {
        // Without refresh, the dialog closes right after navigation to the file starts.
        return new StringBuffer().append("window.location=&quot;").append(op.toUri(wrapper.getNavOrd())).append("&quot;;hx.closeDialog(null,null,null);").toString();
      }
    }
  }

  protected class DownloadCancel
     extends Dialog.Cancel
  {
    public DownloadCancel() { super(DownloadDialog.this); }
    public String getInvokeCode(HxOp op)
    {
      if(refresh)
      {
        // When refresh is set, Cancel likewise reloads the page after 100 ms.
        return "hx.closeDialog(null,null,null);setTimeout(&quot;window.location.reload(true);&quot;, 100);";
      }
      else
      {
        return "hx.closeDialog(null,null,null);";
      }
    }
  }

}
