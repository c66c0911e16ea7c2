/*
 * A spy page that lists every log with its severity and lets the viewer change levels by following
 * links. Each link is a child key such as "trace-sys" or "save". find splits the key into a
 * command and a log name, applies the change or saves log.properties, and returns a
 * MessageLogSetupSpy. That spy prints a status line and then the same table again. list returns no
 * entries, so the commands are reached only through find.
 */
package com.tridium.sys.spy;

import javax.baja.log.Log;
import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XWriter;

public class LogSetupSpy extends Spy implements ISpyDir
{
  public String[] list()
  {
    // No children are listed; the keys are built on demand by cmdToHref and parsed by find.
    return new String[0];
  }

  public Spy find(String key)
  {
    String cmd = key;
    String log = null;
    // Only the first dash splits the key, so "trace-a-b" targets log "a-b". A key starting with a
    // dash keeps the whole key as the command and returns null.
    int dash = key.indexOf('-');
    if (dash > 0)
    {
      cmd = key.substring(0, dash);
      log = key.substring(dash+1);
    }

    // severity levels: 0=trace, 1=message, 2=warning, 3=error, 4=none
    if (cmd.equals("save")) return save();
    if (cmd.equals("trace")) return change(log, 0);
    if (cmd.equals("message")) return change(log, 1);
    if (cmd.equals("warning")) return change(log, 2);
    if (cmd.equals("error")) return change(log, 3);
    if (cmd.equals("none")) return change(log, 4);
    // An unknown command yields null.
    return null;
  }

  public void write(SpyWriter out)
  {
    out.startTable(true);
    out.trTitle("Logs [" +
        "<a href='spy:/logSetup/" + cmdToHref("save", null) + "'>Save To File</a>" +
        "]", 7);

    out.w("<tr><th align='left'>log.properties</th><td align='left' colspan='6'>")
     .w(BAbsTime.make(Log.getLogFile().lastModified()))
     .w("</td></tr>\n");

    out.w("<tr>");
    out.thTitle("Log");
    out.thTitle("Level");
    out.thTitle("<a color='black' href='spy:/logSetup/" + cmdToHref("trace", null) + "'>Trace</a>");
    out.thTitle("<a color='black' href='spy:/logSetup/" + cmdToHref("message", null) + "'>Message</a>");
    out.thTitle("<a color='black' href='spy:/logSetup/" + cmdToHref("warning", null) + "'>Warning</a>");
    out.thTitle("<a color='black' href='spy:/logSetup/" + cmdToHref("error", null) + "'>Error</a>");
    out.thTitle("<a color='black' href='spy:/logSetup/" + cmdToHref("none", null) + "'>None</a>");
    out.w("</tr>");

    Log[] logs = Log.getLogs();
    for(int i=0; i<logs.length; ++i)
    {
      Log log = logs[i];
      // The name is escaped before it goes into both the cell and the hrefs, so the link hands the
      // escaped name back to find.
      String logName = escape(log.getLogName());
      int s = log.getSeverity();
      // The current level shows as [X] without a link; every other level gets a link that sets it
      // for this log alone.
      String trace   = s == 0 ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("trace", logName) + "'>_</a>]";
      String message = s == 1 ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("message", logName) + "'>_</a>]";
      String warning = s == 2 ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("warning", logName) + "'>_</a>]";
      String error   = s == 3 ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("error", logName) + "'>_</a>]";
      String none    = s == 4 ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("none", logName) + "'>_</a>]";
      out.w("<tr>");
      out.w("<td align='left' nowrap='true'>").w(logName).w("</td>");
      out.w("<td align='left' nowrap='true'>").w(log.getSeverityString()).w("</td>");
      out.w("<td align='center' nowrap='true'>").w(trace).w("</td>");
      out.w("<td align='center' nowrap='true'>").w(message).w("</td>");
      out.w("<td align='center' nowrap='true'>").w(warning).w("</td>");
      out.w("<td align='center' nowrap='true'>").w(error).w("</td>");
      out.w("<td align='center' nowrap='true'>").w(none).w("</td>");
      out.w("</tr>\n");
    }

    out.endTable();
  }

  public String cmdToHref(String cmd, String log)
  {
    // A null log produces the bare command, which find passes on as a null log and change then
    // applies to every log.
    if (log == null) return cmd;
    return cmd + '-' + log;
  }

  public Spy save()
  {
    log.message("Saved 'log.properties'.");
    Log.save();
    return new MessageLogSetupSpy("Saved 'log.properties' file");
  }

  public Spy change(String log, int severity)
  {
    if (log != null)
    {
      Log.getLog(log).setSeverity(severity);
      return new MessageLogSetupSpy("Changed " + escape(log) + " log to level '" +
                    Log.severityToString(severity) + "'.");
    }
    else
    {
      Log[] logs = Log.getLogs();
      // Every log is set to the same severity, whatever its current level.
      for(int i=0; i<logs.length; ++i)
        logs[i].setSeverity(severity);
      return new MessageLogSetupSpy("All logs changed to level '" +
                    Log.severityToString(severity) + "'.");
    }
  }

  private final static Log log = Log.getLog("sys");

  private static String escape(String s)
  {
    return XWriter.safeToString(s, false);
  }

  private static class MessageLogSetupSpy extends LogSetupSpy
  {
    /**
     * The message is written raw by write, so change escapes log names itself before building it.
     */
    String message;

    public void write(SpyWriter out)
    {
      out.write("<br><b>");
      out.write(message);
      out.write("</b><br><br>");
      // The status line comes first, followed by the full log table.
      super.write(out);
    }

    public MessageLogSetupSpy(String message)
    {
      this.message = message;
    }

  }
}
