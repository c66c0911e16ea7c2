package com.tridium.history.test;

import javax.baja.history.BIHistory;
import javax.baja.hx.BHxView;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;

import com.tridium.hx.test.Servlets;

/**
 * The web views of a history that an extension recorded (HistoryViewJobs.recordZoneTemp): each
 * asked for its page as the web service hands on a GET.
 */
public final class HistoryHxJobs
{
  public static String hxViewsOfARecordedHistory() throws Exception
  {
    BIHistory h = HistoryViewJobs.record("boilerTemp");
    StringBuffer r = new StringBuffer();
    try
    {
      for (String type : new String[] { "history:HxHistoryTable", "history:HxHistoryChart", "history:HxHistoryChartBuilder" })
      {
        // Fresh headers and a fresh answer for each view, so no output carries over to the next.
        java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0");
        Servlets.Answer a = new Servlets.Answer();
        OrdTarget target = h.getAbsoluteOrd().resolve();
        ((BHxView)Sys.getType(type).getInstance()).service(new WebOp(target, new BWebService(),
          Servlets.request("GET", "/ord", h.getAbsoluteOrd().toString(), null, headers, null), Servlets.response(a)));
        // Each page follows a "== type status" line, so one string holds all three views.
        r.append("== ").append(type).append(' ').append(a.status).append('\n').append(a.body()).append('\n');
      }
    }
    finally
    {
      // Runs in finally, so a view that throws does not leave anything running.
      HistoryViewJobs.stop();
    }
    return r.toString();
  }
}
