/*
 * Renders a dialog that reports a job's outcome: a state icon, a one-line summary, and a table of
 * every log item with its icon, status, timestamp, message and an optional details link.
 * writeContent first writes the whole log as text into the form value "exportText", which the
 * Export command's client script later reads back and shows in a smartTable dialog. getJobSummary
 * and forceDetails both count log items with id 2 or 4. When the job did not succeed or such items
 * exist, the details table is shown expanded; otherwise it stays hidden behind a show/hide toggle,
 * unless the op's facets set forceDetails. JobLogDialogRefresh swaps the Close button for one that
 * closes the dialog and then reloads the page or navigates to a redirect ord.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.tab.HxTabUtil;

import java.io.StringWriter;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

/**
 Show the log from a Job.
 */
public class JobLogDialog extends Dialog
{
  /**
   * Close and Export are the buttons; JobLogDialogRefresh overrides this to put DoneRefresh in
   * place of Close.
   */
  public Command[] getCommands()
  {
    return new Command[] { new Close(), new Export() };
  }

  public JobLogDialog(Command cmd, BJob job)
  {
    this(cmd, job, null);
  }

  public JobLogDialog(Command cmd, BJob job, String titleBar)
  {
    // A null titleBar falls back to the job type's display name with any trailing " Job" removed.
    super(titleBar != null ? titleBar : getJobDisplayName(job), cmd);
    this.job = job;
  }

  /**
   * Strips exactly the four characters " Job" from the end, so "Backup Job" gives "Backup"; a name
   * of just "Job" has no leading space and stays unchanged.
   */
  public static String getJobDisplayName(BJob job)
  {
    String s = job.getType().getDisplayName(null);

    if (s.endsWith(" Job"))
    {
      s = s.substring(0, s.length() - 4);
    }

    return s;
  }

  /**
   * Any state other than success returns that state's tag. A success with no id 2 or 4 items also
   * returns the state tag. Otherwise it returns the "jobDetails" text, or, when details is false,
   * "partialSuccess" filled with the count; three such items give the argument "3".
   */
  public static String getJobSummary(BJob job, boolean details)
  {
    if (job.getJobState() != BJobState.success)
    {
      return job.getJobState().getDisplayTag(null);
    }

    int cnt = 0;
    JobLogItem[] items = job.log().getItems();

    // log item ids 2 and 4 mark failed entries
    for(int i=0; i<items.length; ++i)
    {
      if (items[i].getId() == 2 || items[i].getId() == 4)
      {
        ++cnt;
      }
    }

    if (cnt == 0)
    {
      return job.getJobState().getDisplayTag(null);
    }

   if (details)
   {
     return lex.getText("jobDetails");
   }

    return lex.getText("partialSuccess", new Object[] { "" + cnt });
  }

  /**
   * Returns true whenever the job did not succeed or has at least one id 2 or 4 item. Only a clean
   * success reads the FORCE_DETAILS facet, which defaults to false; forceDetailsFacets is a
   * ready-made facet set that turns it on.
   */
  public static boolean forceDetails(BJob job, HxOp op)
  {
    if (job.getJobState() != BJobState.success)
    {
      return true;
    }

    int cnt = 0;
    JobLogItem[] items = job.log().getItems();

    // log item ids 2 and 4 mark failed entries
    for(int i=0; i<items.length; ++i)
    {
      if (items[i].getId() == 2 || items[i].getId() == 4)
      {
        ++cnt;
      }
    }

    if (cnt == 0)
    {
      return op.getFacets().getb(FORCE_DETAILS, false);
    }

    return true;
  }

  protected void writeContent(HxOp op) throws Exception
  {
    Lexicon hxLex = Lexicon.make("hx", op);
    HtmlWriter out = op.getHtmlWriter();

    // plain text of the whole log, used by the export command
    StringBuffer jobText = new StringBuffer();
    // The same items array feeds both the export text and the table, so the two always list the
    // same entries.
    JobLogItem[] items = job.log().getItems();

    for(int i=0; i<items.length; ++i)
    {
      // Backslashes become forward slashes and newlines become <br/>, and each item ends with
      // <br/>; an item rendering as "a\b\nc" contributes "a/b<br/>c<br/>".
      jobText.append( TextUtil.replace(
                        TextUtil.replace(items[i].toString(op), "\\", "/"), "\n", "<br/>"));
      jobText.append("<br/>");
    }

    // Export's invoke script looks this value up by the scoped id "exportText", so it must be
    // written before that command is used.
    BHxSmartTableView.writeFormValue("exportText", jobText.toString(), op);
    out.w("<table>");
    out.w("<tr>");
    out.w("<td valign='top' >");
    HxUtil.makeImage(getJobStateImage(job.getJobState()), op);
    out.w("</td>");
    out.w("<td valign='top'>");
    out.w("<b>").safe(getJobSummary(job, false)).w("</b>");
    out.w("<br/>");

    boolean forceDetails = forceDetails(job, op);

    // The toggle appears only when details start collapsed. Its onclick flips the details div
    // between block and none, swaps its own label between the hideDetails and showDetails texts,
    // and then resizes the dialog. Quotes inside the handler are &quot; entities because the whole
    // handler sits in a single-quoted attribute.
    if (!forceDetails)
    {
      out.w("<span class='error-show-details' id='hx-dialog-error-expand'");
      out.w("onclick='");
      out.w("var details = document.getElementById(&quot;hx-dialog-error-details&quot;);");
      out.w("var expand = document.getElementById(&quot;hx-dialog-error-expand&quot;);");
      out.w("if(details.style.display == &quot;none&quot;)");
      out.w("{details.style.display=&quot;block&quot;; expand.innerHTML=&quot;");
      out.w(hxLex.getText("hideDetails")).w("&quot;;}else{ ");
      out.w("expand.innerHTML=&quot;");
      out.w(hxLex.getText("showDetails")).w("&quot;;");
      out.w("details.style.display=&quot;none&quot;;}hx.resizeCurrentDialog();");
      out.w("'");

      out.w(">");
      out.w(hxLex.getText("showDetails")).w("</span>");
    }

    // This id must match the id the toggle script looks up; the div starts hidden only when
    // details are not forced.
    out.w("<div id='hx-dialog-error-details'");

    if (!forceDetails)
    {
      out.w(" style='display:none;'");
    }

    out.w(">");

    out.w("<table cellspacing='0'>");
    out.w("<tr>");
    out.w("<td ").attr("class", "smartTable-fieldname").w(">");
    out.safe(lex.getText("status"));
    out.w("</td>");
    out.w("<td ").attr("class", "smartTable-fieldname").w(">");
    out.safe(lex.getText("timestamp"));
    out.w("</td>");
    out.w("<td ").attr("class", "smartTable-fieldname").w(">");
    out.safe(lex.getText("message"));
    out.w("</td>");
    out.w("</tr>");

    for(int i=0; i<items.length; ++i)
    {
      // Rows alternate class by index: even rows get smartTable-row1 and odd rows smartTable-row2.
      String rowStyle = "smartTable-row" + ((i % 2 == 0) ? "1" : "2");

      out.w("<tr>");
      out.w("<td ").attr("class", rowStyle).attr("style", "white-space:nowrap;").w(">");
      HxUtil.makeImage(getJobLogItemImage(items[i]), op);
      out.w(" ");
      out.safe(items[i].getIdString(op));
      out.w("</td>");
      out.w("<td ").attr("class", rowStyle).attr("style", "white-space:nowrap;").w(">");
      out.safe(items[i].getTimestamp().toString(op));
      out.w("</td>");

      out.w("<td ").attr("class", rowStyle).attr("style", "white-space:nowrap;").w(">");
      out.safe(items[i].getMessage(op));

      // The link appears only when an item has details. The details are normalized like the export
      // text, escaped for JavaScript, and passed to smartTable.showDialog together with the
      // localized "details" title and "done" button label.
      if (items[i].getDetails(op) != null)
      {
        out.w("&nbsp;&nbsp;&nbsp;");
        StringWriter sw = new StringWriter();
        HtmlWriter out2 = new HtmlWriter(sw);
        String effectiveDetails = TextUtil.replace(TextUtil.replace(items[i].getDetails(op), "\\", "/"), "\n", "<br/>");
        StringBuffer jsString = new StringBuffer();
        jsString.append("javascript:smartTable.showDialog(&quot;").append(HxTabUtil.safeWithBreaksForJavascript(effectiveDetails));
        jsString.append("&quot;,&quot;");
        jsString.append(lex.getText("details"));
        jsString.append("&quot;,&quot;");
        jsString.append(lex.getText("done"));
        jsString.append("&quot;");
        jsString.append(");");

        out.w("<span style='cursor:pointer; color:blue; text-decoration:underline;' onclick='").w(jsString.toString()).w("'>");
        out.safe(lex.getText("detailsLink"));
        out.w("</span>");
      }

      out.w("</td>");
      out.w("</tr>");
    }

    out.w("</table>");
    out.w("</div>");
    out.w("</td></tr></table>");
  }

  /**
   * Ids 2 and 4 share the failed icon. Any id other than 0 to 4 returns null.
   */
  public static BImage getJobLogItemImage(JobLogItem item)
  {
    switch(item.getId())
    {
      case 0:

        return info;

      case 1:

        return running;

      case 2:

        return failed;

      case 3:

        return success;

      case 4:

        return failed;

      default:

        return null;
    }
  }

  /**
   * Each ordinal sets exactly one flag, so the order of the checks below never changes the result.
   * Ordinals 2 and 3 both map to CANCELED, and CANCELED and FAILED both give the failed icon. Any
   * ordinal outside 0 to 5 leaves flags at zero and returns null.
   */
  public static BImage getJobStateImage(BJobState state)
  {
    int flags = 0;
    switch(state.getOrdinal())
    {
      case 0:          flags |= UNKNOWN;  break;
      case 1:          flags |= RUNNING;  break;
      case 2:
      case 3:          flags |= CANCELED; break;
      case 4:          flags |= SUCCESS;  break;
      case 5:          flags |= FAILED;   break;
    }

    if (flags == 0) return null;

    if ((flags & SUCCESS)  != 0) return success;
    if ((flags & RUNNING)  != 0) return running;
    if ((flags & CANCELED) != 0) return failed;
    if ((flags & FAILED)   != 0) return failed;
    if ((flags & UNKNOWN)  != 0) return unknown;
    return null;
  }

  public static class JobLogDialogRefresh
    extends JobLogDialog
  {
    public JobLogDialogRefresh(Command cmd, BJob job)
    {
      super(cmd, job);
    }

    public JobLogDialogRefresh(Command cmd, BJob job, String titleBar, BOrd redirect)
    {
      super(cmd, job, titleBar);
      this.redirect = redirect;
    }

    public Command[] getCommands() { return new Command[] { new DoneRefresh(), new Export() }; }

    protected class DoneRefresh
      extends Cancel
    {
      public DoneRefresh()
      {
        super(JobLogDialogRefresh.this);
      }

      public String getDisplayName(HxOp op)
      {
        return lex.getText("ok");
      }

      /**
       * Always closes the dialog first. With no redirect it forces a page reload; otherwise it
       * sets window.location to the URI that op builds from the redirect ord.
       */
      public String getInvokeCode(HxOp op)
      {
        StringBuffer js = new StringBuffer();
         js.append("hx.closeDialog(null,null,null);");

        if (redirect == null)
        {
          js.append("window.location.reload(true);");
        }
        else
        {
          js.append("window.location=&quot;").append(op.toUri(redirect)).append("&quot;;");
        }

        return js.toString();
      }
    }

    /**
     * Stays null when the two-argument constructor is used, which selects the reload branch in
     * DoneRefresh.
     */
    private BOrd redirect;
  }

//////////////////////////////////////////////////////////////////
// Close command
//////////////////////////////////////////////////////////////////

  protected class Close
    extends Cancel
  {
    public Close()
    {
      super(JobLogDialog.this);
    }

    public String getDisplayName(HxOp op)
    {
      return lex.getText("close");
    }
  }

//////////////////////////////////////////////////////////////////
// Export command
//////////////////////////////////////////////////////////////////

  public class Export
    extends DialogCommand
  {
    public Export()
    {
      // "export" is the id this command is registered under with the dialog.
      super(JobLogDialog.this, "export");
    }

    public String getDisplayName(HxOp op)
    {
      return lex.getText("export.label");
    }

    /**
     * The generated script reads the hidden exportText value through the scoped element id and
     * shows it in a smartTable dialog with localized title and OK labels.
     */
    public String getInvokeCode(HxOp op)
    {
      StringBuffer js = new StringBuffer();
      js.append("var body = $(&quot;");
      js.append(op.scope("exportText"));
      js.append("&quot;).value;");
      js.append("smartTable.showDialog(body, &quot;");
      js.append(lex.getText("export.label"));
      js.append("&quot;, &quot;");
      js.append(lex.getText("ok"));
      js.append("&quot;);");

      return js.toString();
    }
  }

  /**
   * Single-bit flags used only by getJobStateImage.
   */
  final static int UNKNOWN  = 0x01;
  final static int RUNNING  = 0x02;
  final static int CANCELED = 0x04;
  final static int FAILED   = 0x08;
  final static int SUCCESS  = 0x10;

  public static final String FORCE_DETAILS = "forceDetails";
  public static BFacets forceDetailsFacets = BFacets.make(FORCE_DETAILS, true);

  /**
   * Set once by the constructor and read by writeContent.
   */
  BJob job;
  static BImage unknown = BImage.make("module://icons/x16/job/unknown.png");
  static BImage running = BImage.make("module://icons/x16/job/running.png");
  static BImage success = BImage.make("module://icons/x16/job/success.png");
  static BImage failed  = BImage.make("module://icons/x16/job/failed.png");
  static BImage info    = BImage.make("module://icons/x16/info.png");
  /**
   * Resolved from the module that holds this class; shared by the static helpers and every nested
   * command.
   */
  private static Lexicon lex = Lexicon.make(Sys.getModuleForClass(JobLogDialog.class).getModuleName());
}
