/*
 * Shows one fox server connection's login details and registers a SpyConnection child named
 * "connection", which the heading links to. It then hands the rest of the page to the proxy broker
 * of the connection's "station" broker channel.
 */
package com.tridium.nd.spy;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.broker.BBrokerChannel;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyWorkbench
   extends SpyDir
{

  public void write(SpyWriter layout) throws IOException
  {
    layout.startProps();
    layout.trTitle("<a href='connection'>Connection</a>", 2);
    layout.prop("address", conn.getLastLoginAddress());
    layout.prop("user",  SpyWorkbenchs.esc(conn.getLastLoginUsername()));
    layout.prop("connectTime", conn.getLastConnectTime());
    layout.prop("app", SpyWorkbenchs.esc(SpyWorkbenchs.getAppString(conn)));
    layout.endProps();

    // Without a "station" channel the page ends with an error line after the properties, and no
    // broker output follows.
    BBrokerChannel channel = (BBrokerChannel) conn.getChannels().get("station");
    if (channel == null)
    {
      layout.w("ERROR: No station broker channel");
      return;
    }

    channel.getProxyBroker().spy(layout);
  }

  public SpyWorkbench(BFoxServerConnection conn)
  {
    this.conn = conn;

    add("connection", new SpyConnection("Workbench Connection", conn));
  }

  public final BFoxServerConnection conn;

}
