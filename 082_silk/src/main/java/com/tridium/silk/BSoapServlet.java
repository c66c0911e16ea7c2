package com.tridium.silk;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;

/**
 * BSoapServlet is a web servlet that services its requests
 * as SOAP calls through a Soaplet.
 * 
 * @see SoapletUtil
 */
public abstract class BSoapServlet extends BWebServlet implements Soaplet {
	
  /* overrides */

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoapServlet.class);

  /**
   * Final so every subclass routes the web request through SoapletUtil, which parses the envelope
   * and writes the reply; subclasses implement the SoapContext overload instead.
   */
  public final void service(WebOp cx) throws Exception { SoapletUtil.service(cx, this); }

  /* implementation */

  public abstract void service(SoapContext cx) throws Fault;

  public BSoapServlet() {}

  /**
   * Only sets the servlet name; registration depends on the BWebServlet base.
   */
  public BSoapServlet(String name) { setServletName(name); }

}
