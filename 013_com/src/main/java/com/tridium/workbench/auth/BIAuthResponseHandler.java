package com.tridium.workbench.auth;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidgetShell;

/**
 * BIAuthResponseHandler is given a failed authentication to answer
 * (for example by asking for a new password); the shell asks each
 * registered handler in turn.
 */
public interface BIAuthResponseHandler
  extends BInterface
{
  /**
   * The Baja type of this interface, loaded from its class when the interface is first used.
   */
  public static final Type TYPE = Sys.loadType(BIAuthResponseHandler.class);

  /**
   * True when this handler answers failures of this kind.
   */
  public boolean canAccept(AuthenticationException cause, BICredentials creds);

  /**
   * Answer the failure; true when it was handled.
   */
  public boolean processResponse(AuthenticationException cause, BWidgetShell shell, BICredentials creds);
}
