package javax.baja.user;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissionsMap;

/**
 * PermissionsManager can be installed on the BUserService to decide
 * the permissions map of a user for a target, in place of the map
 * held in the user's permissions property.
 */
public interface PermissionsManager
{
  /**
   * Get the permissions map of the user for the target, or null
   * to leave the decision to the next manager or to the user.
   */
  public BPermissionsMap getPermissionsMap(BUser user, BIProtected target);
}
