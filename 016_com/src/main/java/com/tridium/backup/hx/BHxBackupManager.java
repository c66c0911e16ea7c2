/*
 * Serves a browser page that lists logged station backups and lets the user download a fresh one.
 * write checks the view query. Without startBackup, it renders a header with the record count, a
 * table of BBackupRecord entries from the backup service, and a button that links to the same ord
 * with ?startBackup=true. Following that link reenters write, which saves the station, streams a
 * zip of it as a file download and then appends a record of that download to the service. The view
 * is reached through its INSTANCE field.
 */
package com.tridium.backup.hx;

import com.tridium.backup.BBackupRecord;
import com.tridium.sys.station.BStationSaveJob;
import com.tridium.sys.station.Station;
import com.tridium.util.TimeFormat;

import javax.baja.backup.BBackupService;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BHxBackupManager
  extends BHxView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxBackupManager.class);
  /**
   * Supplies the button label and the "backups" heading text.
   */
  public static final Lexicon lexicon = Lexicon.make(BHxBackupManager.class);

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /** Singleton instance of this view. */
  public static final BHxBackupManager INSTANCE = new BHxBackupManager();

  /**
   * You must use {@link #INSTANCE} to access this view.
   * @see #INSTANCE
   */
  protected BHxBackupManager() {}

////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

  public void write(HxOp op) throws Exception
  {
    ViewQuery query = op.getViewQuery();
    // Only the presence of startBackup is tested, not its value.
    if (query != null && query.getParameter("startBackup", null) != null)
      backup(op);
    else
      doWrite(op);
  }

  public void doWrite(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // <div id="scopeId">
    op.setDynamic();
    out.w("<div ").attr("id", op.scope("content"));
    if (op.getUserAgent().isIE()) out.print(" hollyHack");
    out.println("'>");

    writeBackupTable(op);

    // Rebuilds the current ord with startBackup as its only view query, so the button reloads this
    // same view in download mode.
    BOrd ord = BOrd.make(op.getOrdWithoutViewQuery(), new ViewQuery("?startBackup=true"));
    out.w("<div class='hx-AbstractManager-toolbar' style='margin-top: 10px;'>");
    // The button navigates the window to that uri through onclick; it is not a form submit.
    out.println("<input class='button' type=button name='" + op.scope("backup") + "'" +
      " value='" + lexicon.getText("backup.label") + "'" +
      " onclick='window.location=\"" + op.toUri(ord) + "\"' />");
    out.w("</div>");

    // </div>
    out.println("</div>");
  }

  void writeBackupTable(HxOp op)
    throws Exception
  {
    BBackupService backup = (BBackupService)Sys.getService(BBackupService.TYPE);
    // Records are shown in the order list returns them, one row each. An empty service gives a
    // header count of 0 and a table holding just the heading row.
    BBackupRecord[] records = BBackupRecord.list(backup);
    HtmlWriter out = op.getHtmlWriter();

    // controlShadow-bg tableViewHeader
    out.w("<div class='controlShadow-bg tableViewHeader'>");
    out.w("<span style='float:right'>").w(records.length).w(" " + lexicon.getText("backups") + "</span>");
    out.w(lexicon.getText("backups"));
    out.w("</div>");

    // <div id="scopeId">
    out.w("<div ").attr("id", op.scope("content")).w(">");

    // table; width 100%; cellpadding 0; cellspacing 0
    out.w("<table width='100%' cellpadding='0' cellspacing='0'>");

    // heading
    out.w("<tr>");
    // Column titles come from the record properties' default display names and are escaped through
    // safe, like the string cells in each row.
    out.w("<td class='tableHeader' style='white-space:nowrap; padding-right: 20px;'>").safe(BBackupRecord.timestamp.getDefaultDisplayName(null)).w("</td>");
    out.w("<td class='tableHeader' style='white-space:nowrap; padding-right: 20px;'>").safe(BBackupRecord.host.getDefaultDisplayName(null)).w("</td>");
    out.w("<td class='tableHeader' style='white-space:nowrap; padding-right: 20px;'>").safe(BBackupRecord.path.getDefaultDisplayName(null)).w("</td>");
    out.w("<td class='tableHeader' style='white-space:nowrap; width: 100%;'>").safe(BBackupRecord.user.getDefaultDisplayName(null)).w("</td>");
    out.w("</tr>");

    // body data
    for(int i=0; i<records.length; ++i)
    {
      BBackupRecord r = records[i];
      out.w("<tr>");
      out.w("<td>");
      // Every row uses the first ord of the shared icon image as the img src.
      BOrd iconOrd = icon.getOrdList().get(0);
      out.w("<img alt='' ").attr("src", iconOrd).w(" style='vertical-align:middle;'/> ");
      out.w(r.getTimestamp());
      out.w("</td>");
      out.w("<td>").safe(r.getHost()).w("</td>");
      out.w("<td>").safe(r.getPath()).w("</td>");
      out.w("<td>").safe(r.getUser()).w("</td>");
      out.w("</tr>");
    }

    // </table>
    out.w("</table>");
  }

////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

  void backup(HxOp op) throws Exception
  {
    // lookup backup service
    BBackupService backup = (BBackupService)Sys.getService(BBackupService.TYPE);

    // stream download fresh backup
    String stationName = Sys.getStation().getStationName();
    // Stamps the file name to the minute, so names follow the pattern
    // backup_<station>_<YYMMDD_HHmm>.dist.
    String date = TimeFormat.format(Clock.time(), "YYMMDD_HHmm");
    String filename = "backup_" + stationName + '_' + date + ".dist";
    // The save runs to completion under its own save job before any response bytes are sent.
    Station.saveSync(new BStationSaveJob());
    // Raw mode, the zip content type and the attachment header are all set before writing, so the
    // response is offered as a file with the name built above.
    op.setRaw();
    op.setContentType("application/x-zip-compressed");
    op.getResponse().setHeader("Content-Disposition","attachment;filename=" + filename);
    // If zipping throws, the exception propagates out of backup and no record is logged below.
    backup.zip(null, op.getOutputStream(), true);

    // log the backup
    BBackupRecord record = new BBackupRecord();
    record.setTimestamp(BAbsTime.make());
    // The logged host is the requesting client's address, and the path is the file name prefixed
    // with "hx:" instead of a station file path.
    record.setHost(op.getRequest().getRemoteHost());
    record.setPath("hx:" + filename);
    record.setUser(op.getUser().toString());
    record.append(backup);
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  static final BImage icon = BImage.make("module://icons/x16/backup.png");

}
