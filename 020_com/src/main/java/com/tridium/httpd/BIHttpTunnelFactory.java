package com.tridium.httpd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIHttpTunnelFactory
  extends BInterface
{
  /**
   * Do whatever preliminary operations need to be performed.
   */
  public void init();
  
  public void destroy();
  
  /**
   * Supplies a tunnel for the given request path. init and destroy bracket the factory's use.
   */
  public BIHttpTunnel make(String path);
  
  public static final Type TYPE = Sys.loadType(BIHttpTunnelFactory.class);
}
