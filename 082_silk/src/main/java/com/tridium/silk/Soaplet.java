package com.tridium.silk;

/**
 * Soaplet serves SOAP calls: it reads the request of the context
 * and sets its response, or throws a Fault that goes back to the
 * caller as a fault message.
 */
public interface Soaplet
{
  /**
   * Either sets the context's response or throws; a Fault goes back as a fault message.
   */
  public void service(SoapContext cx)
    throws Exception, Fault;
}
