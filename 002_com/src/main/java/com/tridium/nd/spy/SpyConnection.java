package com.tridium.nd.spy;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxConnection;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * Spy page of one fox connection: its state, session, last connect and disconnect, and its
 * channels.
 */
public class SpyConnection
  extends SpyDir
{
  public SpyConnection(String title, BFoxConnection conn)
  {
    this.title = title;
    this.conn = conn;
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startProps();
    out.trTitle(title, 2);
    out.prop("path", conn.toPathString());
    out.prop("state", conn.getState());
    FoxSession s = conn.session();
    // The session is null when there is none, and then the text "null" is written in its place.
    out.prop("session", s == null ? "null" : "id=" + s.getId() + " remote id=" + s.getRemoteId() + " " + s.getRemoteHost());
    out.prop("remoteVersion", conn.getRemoteVersion());
    out.prop("connect", conn.getLastConnectTime());
    // Time and cause are joined into one row, for example "<time>: <cause>".
    out.prop("disconnect", conn.getLastDisconnectTime() + ": " + conn.getLastDisconnectCause());
    BFoxChannel[] chs = conn.getChannels().list();
    // One row per channel, showing its name and its type.
    for (int i=0; i<chs.length; ++i) out.prop("channel " + chs[i].getChannelName(), chs[i].getType());
    out.endProps();
  }

  public final String title;
  public final BFoxConnection conn;
}
