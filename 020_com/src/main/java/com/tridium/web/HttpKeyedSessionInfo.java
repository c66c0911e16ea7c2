package com.tridium.web;

import com.tridium.sys.Nre;
import com.tridium.sys.session.ISession;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Ties the lifetime of an NRE session to an HTTP session; sessionKey is stored but not read here.
 */
public class HttpKeyedSessionInfo implements ISession, HttpSessionBindingListener
{
	private String sessionId = "";
	private String sessionKey = "";
  
  public synchronized void setSessionId(String s)
  {
  	// Must be set before the HTTP session is unbound, or removal uses the empty default id.
  	sessionId = s;
  }
  public synchronized String getSessionId()
  { return sessionId; }
  /**
   * @inheritDoc
   */
  public synchronized void valueBound(HttpSessionBindingEvent e)
  {
  }
  /**
   * @inheritDoc
   * Release web session information to the NRE when its underlying 
   * HTTP session is removed. It is expected that valueUnbound() 
   * is called when the HTTP session is invalidated. This is true 
   * even if a servlet container implements cookie-based sessions. 
   * There should be no danger of the Session persisting after the
   * session is closed: we will always have received valueUnbound()
   * before calling a logout method after a normal close (by 
   * calling NreSessionManager.removeSession())
   */
  public synchronized void valueUnbound(HttpSessionBindingEvent event)
  {
  	// If the web session is destroyed (most likely by way of 
  	// invalidation) kill the NreSessionProxy by removing
  	// it from the NreSessionManager
  	Nre.getSessionManager().removeSession(sessionId);
  }
  /**
   * The session id starts empty and is set later through setSessionId.
   */
  public HttpKeyedSessionInfo(String sessionKey)
  {
    this.sessionKey = sessionKey;
  }

}
