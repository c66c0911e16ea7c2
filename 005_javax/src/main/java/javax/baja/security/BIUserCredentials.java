package javax.baja.security;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Interface definition for passing user name
 *  information based on Baja components.
 */
public interface BIUserCredentials
  extends BICredentials
{
  /**
   * The username is exposed without the password or any secret.
   */
  public static final Type TYPE = Sys.loadType(BIUserCredentials.class);

  /**
   * Get the username.
   */
  public String getUsername();
}
