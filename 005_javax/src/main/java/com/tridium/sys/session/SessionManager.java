/*
 * Contract for storing sessions under string ids that the add call issues.
 */
package com.tridium.sys.session;

public interface SessionManager
{
  public String addSession(ISession sess);
  public ISession removeSession(String sessId);
  public ISession getSession(String sessId);
}
