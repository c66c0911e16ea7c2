package com.tridium.platDaemon.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.tridium.platDaemon.ConfigDetails;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.BTextOutputPane;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformAdministration is the view of a platform daemon session that the commissioning
 * wizard returns to: the summary of the host (daemon port, host id, runtime, operating system,
 * virtual machine, memory, file systems, modules, applications, lexicons, licences and
 * certificates) as the daemon reports it.
 */
public class BPlatformAdministration
  extends BDaemonSessionView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformAdministration.class);

  protected void doLoadSession(BDaemonSession session, Context cx)
    throws Exception
  {
    // The whole summary is printed into a string first. It is then shown in a new pane that
    // replaces the content of any earlier load.
    StringWriter w = new StringWriter();
    PrintWriter out = new PrintWriter(w);
    // The application list here is the one read on this load, because doLoadValue resets it before
    // doLoadSession.
    ConfigDetails.printDetails(getDaemonPlatform(), getAppSurrogates(), out, this);
    out.flush();
    BTextOutputPane pane = new BTextOutputPane();
    pane.append(w.toString());
    setContent(pane);
  }

  /** The summary shown. */
  public String getDetails()
  {
    // Before the first load the content is not a text pane, so the summary is "".
    return getContent() instanceof BTextOutputPane ? ((BTextOutputPane)getContent()).getText() : "";
  }
}
