/*
 * Adapts the daemon session ORD field editor to secure connections by overriding its defaults. The
 * direct port is 5011, the tunnel port is 443 and the ORD scheme is "platformssl"; any other
 * behaviour comes from the parent editor.
 */
package com.tridium.platcrypto.daemon.ui;

import com.tridium.platform.ui.BDaemonSessionOrdFE;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ord field editor for secure (SSL) platform daemon sessions.
 */
public class BDaemonSecureSessionOrdFE
  extends BDaemonSessionOrdFE
{
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureSessionOrdFE.class);
  /**
   * 443 is the standard HTTPS port, returned as the default when the session is tunnelled.
   */
  private static final int HTTPS_TUNNEL_PORT = 443;

///////////////////////////////////////////////////////////////////////////
// BDaemonSessionOrdFE
///////////////////////////////////////////////////////////////////////////

  @Override
  protected int getDefaultPort()
  {
    return 5011;
  }

  @Override
  protected int getDefaultTunnelPort()
  {
    return HTTPS_TUNNEL_PORT;
  }

  @Override
  protected String getDefaultOrdScheme()
  {
    return "platformssl";
  }

}
