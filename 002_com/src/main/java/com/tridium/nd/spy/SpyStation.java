/*
 * Renders a diagnostic property page for one Niagara station and also serves as a directory of
 * child spy pages for it. The constructor registers five children named client, server,
 * pointsClient, niagaraVirtuals and pointsServer, and write emits relative links with those same
 * names, so the two lists must stay in step. write reads station health and both fox connections,
 * and takes its summary counts from the static helpers in SpyStations, so this page shows the same
 * text as the station table.
 */
package com.tridium.nd.spy;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;

public class SpyStation
  extends SpyDir
{

  public final BNiagaraStation station;

  
  /**
   * Sections are written in order between startProps and endProps; each trTitle opens a two-column
   * heading row, and the props that follow it belong to that section.
   */
  public void write(SpyWriter out) throws IOException
  {
    String l = "";

    out.startProps();
    out.trTitle("Station " + station.getName(), 2);
    out.prop("path",  station.toPathString());
    out.prop("handle",  station.getHandle());
    out.prop("currentTime",  Clock.time());
    out.prop("health",  station.getHealth());
    out.prop("health.lastOkTime",  station.getHealth().getLastOkTime());
    out.prop("health.lastFailTime",  station.getHealth().getLastFailTime());
    out.prop("health.lastFailCause",  station.getHealth().getLastFailCause());
    out.trTitle("<a href='" + l + "client'>Client Connection</a>", 2);

    BFoxClientConnection clientConn = station.getClientConnection();
    writeCommonConn(out, clientConn);
    
    out.prop("username",  clientConn.getUsername());
    out.prop("connect",  clientConn.getLastConnectTime());
    out.prop("disconnect",  clientConn.getLastDisconnectTime() + ": " + clientConn.getLastDisconnectCause());
    out.prop("failure",  clientConn.getLastFailureTime() + ": " + clientConn.getLastFailureCause());
    out.prop("nextAttempt",  clientConn.getNextAttemptTime());
    // Reports only how many entries getInterests returns, not the entries themselves.
    out.prop("interests",  clientConn.getInterests().length);

    out.trTitle("<a href='" + l + "server'>Server Connection</a>", 2);
    BFoxServerConnection serverConn = station.getServerConnection();
    writeCommonConn(out, serverConn);
    
    out.prop("connect",  serverConn.getLastConnectTime());
    // Only the username goes through esc before reaching the page; the time and address are
    // concatenated as returned.
    out.prop("lastLogin",  serverConn.getLastLoginTime() 
        + ": " + SpyWorkbenchs.esc(serverConn.getLastLoginUsername())
        + " from " + serverConn.getLastLoginAddress());
    out.prop("disconnect",  serverConn.getLastDisconnectTime() + ": " + serverConn.getLastDisconnectCause());

    out.trTitle("<a href='" + l + "pointsClient'>Client Points</a>", 2);
    BNiagaraPointDeviceExt points = station.getPoints();
    out.prop("count", SpyStations.toPointsClient(points));
    
    out.trTitle("<a href='" + l + "niagaraVirtuals'>Client Niagara Virtuals</a>", 2);
    out.prop("count", SpyStations.toNiagaraVirtuals(station.getVirtual()));
    
    out.trTitle("<a href='" + l + "pointsServer'>Server Points/Virtuals</a>", 2);
    out.prop("count", SpyStations.toPointsServer(points));

    out.endProps();
  }
  
  /**
   * Shared by both connection sections: prints the state, then the session details, or the literal
   * "null" when there is no session, so the session row is always present.
   */
  private final void writeCommonConn(final SpyWriter out, final BFoxConnection conn)
  {
    out.prop("state",  conn.getState());
    FoxSession session = conn.session();
    if (session == null)
    {
      out.prop("session",  "null");
    }
    else
    {
      int id = session.getId();
      // Missing hello keys fall back to "unknown", so a peer that sent no app data shows as, e.g.,
      // "id=7 (unknown  unknown)".
      String appName = session.getRemoteHello().getString("app.name", "unknown");
      String appVer = session.getRemoteHello().getString("app.version", "unknown");
      out.prop("session",  "id=" + id + " (" + SpyWorkbenchs.esc(appName + "  " + appVer) + ')');
    }
  }
  
  public SpyStation(BNiagaraStation station)
  {
    this.station = station;
    
    String name = station.getName();
    
    // Child names must match the href suffixes in write; e.g. the Client Connection heading links
    // to "client", which resolves to this SpyConnection.
    add("client", new SpyConnection(name + " Client Connection", station.getClientConnection()));
    add("server", new SpyConnection(name + " Server Connection", station.getServerConnection()));
    add("pointsClient", new SpyPointsClient(station.getPoints()));
    add("niagaraVirtuals", new SpyNiagaraVirtualsClient(station.getVirtual()));
    add("pointsServer", new SpyPointsServer(station.getPoints()));
  }
}
