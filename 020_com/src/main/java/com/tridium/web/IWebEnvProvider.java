package com.tridium.web;

import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;

/**
 * IWebEnvProvider is a web profile that gives the web environment of its
 * pages: the views and the profile of a request.
 */
public interface IWebEnvProvider
{
  /**
   * The environment for the op's request; the op gives the request and its user.
   */
  public IWebEnv getWebEnv(WebOp op);
}
