/*
 * Holds a BUser together with the BICredentials tied to it. Code builds an instance only through
 * make and reads it through the two getters. Both references are kept exactly as given, with no
 * null check.
 */
package com.tridium.web;

import javax.baja.security.BICredentials;
import javax.baja.user.BUser;

/**
 * Class to store a BUser and its corresponding BICredentials.
 */

public class UserAndCredentials
{

////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////

  public static UserAndCredentials make(BUser user, BICredentials creds)
  {
    // The constructor is private, so this factory is the only way to create an instance.
    return new UserAndCredentials(user, creds);
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public BUser getUser() { return user; }
  public BICredentials getCredentials() { return credentials; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private UserAndCredentials(BUser user, BICredentials credentials)
  {
    // No copy is made, so the caller and this holder share the same user and credentials objects.
    this.user = user;
    this.credentials = credentials;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BUser user;
  private BICredentials credentials;

}
