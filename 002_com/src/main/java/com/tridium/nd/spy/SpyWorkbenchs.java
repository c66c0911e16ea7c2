/*
 * Lists every fox server connection of the network's fox service in a table, and resolves a
 * connection name to its SpyWorkbench page. It also holds getAppString and esc, which SpyStation
 * and SpyWorkbench reuse for app text and escaping.
 */
package com.tridium.nd.spy;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraNetwork;

import java.io.IOException;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.xml.XWriter;

public class SpyWorkbenchs
   extends SpyDir
{

  public Spy find(String name)
  {
    // Looks the name up among the child connections, the same names that write turns into row
    // links.
    final BFoxServerConnection conn = (BFoxServerConnection)network.getFoxService().getServerConnections().get(name);
    return new SpyWorkbench(conn);
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true);

    BComponent[] clients = network.getFoxService().getServerConnections().getChildComponents();
    out.w("<tr>");

    out.thTitle("Name");
    out.thTitle("Address");
    out.thTitle("User");
    out.thTitle("Connect Time");
    out.thTitle("App");

    out.w("</tr>");

    for (int i=0; i<clients.length; ++i)
    {
      BFoxServerConnection p = (BFoxServerConnection)clients[i];

      out.w("<tr>");

      out.td("<a href='" + esc(p.getName()) + "'>" + esc(p.getName()) + "</a>");
      out.td(esc(p.getLastLoginAddress()));
      out.td(esc(p.getLastLoginUsername()));
      out.td(p.getLastConnectTime());
      out.td(esc(getAppString(p)));

      out.w("</tr>");
    }

    out.endTable();
  }
  
  /**
   * Any failure while reading the remote hello, such as a connection with no session, yields
   * "error" instead of breaking the page. Otherwise it returns the name and version joined by a
   * space, with "unknown" for missing keys.
   */
  static String getAppString(BFoxConnection conn)
  {
    try
    {
      FoxMessage hello = conn.session().getRemoteHello();
      String appName = hello.getString("app.name", "unknown");
      String appVer = hello.getString("app.version", "unknown");
      return appName + ' ' + appVer;
    }
     catch (Exception ex)
    {
      return "error";
    }
  }

  static String esc(String s)
  {
    // Null passes through unchanged, so callers can hand in absent usernames or addresses.
    return (s == null) ? null : XWriter.safeToString(s, false);
  }

  public SpyWorkbenchs(BNiagaraNetwork network)
  {
    this.network = network;
  }

  public final BNiagaraNetwork network;
}
