package javax.baja.user;

import javax.baja.security.DigestFactory;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDefaultAuthAgent authenticates user logins.
 * 
 */
public interface BIDefaultAuthAgent extends BInterface
{

  ////////////////////////////////////////////////////////////////
  // Login Requests
  ////////////////////////////////////////////////////////////////

  /**
   * Authenticate using username and clear-text password.
   */
  public BUser authenticateBasic(String username, String password, Context cx);

  /**
   * Authenticate using username and digest validation.
   */
  public BUser authenticateDigest(String username, DigestFactory digestFactory, byte[] expected, Context cx);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIDefaultAuthAgent.class);

}
