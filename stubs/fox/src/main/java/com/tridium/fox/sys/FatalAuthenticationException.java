// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

/**
 * FatalAuthenticationException: a login that asking again will not mend (the station refuses
 * the user for good); no prompt follows.
 */
public class FatalAuthenticationException
  extends Exception
{
  public FatalAuthenticationException(String msg) { super(msg); }
}
