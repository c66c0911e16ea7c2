package com.tridium.silk;

import java.io.OutputStream;

import javax.baja.web.WebOp;

/**
 * SoapletUtil is used to service a WebOp using a Soaplet.
 */
public class SoapletUtil
{

  /**
   * Same as the three-argument form without a debug copy.
   */
  public static void service(WebOp cx, Soaplet soaplet) throws Exception, Fault
  {
    service(cx, soaplet, null);
  }

	public static void service(WebOp cx, Soaplet soaplet, OutputStream debugOut) throws Exception, Fault
	{
	try
    {
      SoapEnvelope response = null;
      SoapContext scx = null;
      try
      {
        // parse request
        scx = new SoapContext(cx);
        if(debugOut != null)
          scx.getRequest().write(debugOut);

        // - service
        soaplet.service(scx);

        // Everything is okay
        response = scx.getResponse();
      }

      // If a Fault is thrown, we translate it into a response
      // and then write that out to the client.
      catch(Fault f)
      {
        // Assumes the Fault carries a SoapFault; one built from an internal exception may not.
        response = f.getSoapFault().getEnvelope();
      }

      // If some random exception leaked the surface, then we
      // do a best attempt to administer a Fault response
      catch(Exception e)
      {
        // Without a parsed request there is no SOAP version to answer in, so the error propagates.
        if (scx == null || scx.getRequest() == null) throw e;
        // Passes no subcode and "Unexpected Exception" as the reason text.
        response = scx.getRequest().newReceiverFault(null, "Unexpected Exception", e).getEnvelope();
      }

      // write out response - but only if we set one up
      if (response != null)
      {
        cx.getResponse().setContentType(response.getContentType());
        if(debugOut != null)
          response.write(debugOut);
        // The content type must be set before the output stream is obtained.
        response.write(cx.getResponse().getOutputStream());
      }
    }

    // A Fault raised while writing the response is sent
    // back to the client as its own envelope
    catch(Fault f)
    {
      // Catches faults raised while writing the normal reply; part of that reply may already have
      // been sent.
      SoapEnvelope response = f.getSoapFault().getEnvelope();
      cx.getResponse().setContentType(response.getContentType());
      response.write(cx.getResponse().getOutputStream());
    }

    // Any other exceptions must be thrown
    catch(Exception e)
    {
      throw e;
    }
  }

}
