/*
 * Builds and wraps SOAP 1.1 envelopes. The no-argument constructor creates a root element in the
 * SOAP 1.1 namespace with prefix env, and the element constructor adopts an existing tree. The
 * factory methods create faults using the 1.1 Client and Server codes.
 */
package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;

public class Soap11Envelope
  extends SoapEnvelope
{ 
  public Soap11Envelope() 
  { 
    setRoot(new XElem("env", SoapEnvelope.SOAP_11.toString(), getEnvelopeTag())); 
  }
  
  public Soap11Envelope(XElem elem) 
  {
    setRoot(elem);
  }

  @Override
  public String getContentType() { return "text/xml"; }

  @Override
  public SoapEnvelope newEnvelope() 
  {
    // The new envelope takes the namespace of this envelope's root rather than a fixed one, and
    // defines that namespace on its own new root element.
    XElem elem = new XElem(envelope.ns(), getEnvelopeTag());
    elem.defineNs(envelope.ns());
    return new Soap11Envelope(elem);
  }

  @Override
  public SoapFault asFault()
  { 
    // Only an envelope that isFault accepts can be viewed as a fault; its root element is handed
    // to Soap11Fault.
    if (!isFault())
      throw new IllegalStateException("Not a fault envelope");

    return new Soap11Fault(envelope); 
  }  
  
  @Override
  public SoapFault newFault(String code, String subcode, String reason, XContent detail) 
  {
    return new Soap11Fault(code, subcode, reason, detail);
  }
  
  @Override
  public SoapFault newSenderFault(String method, String message, Throwable t)
  {
    return new Soap11Fault(Soap11Fault.CODE_CLIENT, method, message, toXml(t));
  }
  
  @Override
  public SoapFault newReceiverFault(String method, String message, Throwable t)
  {
    return new Soap11Fault(Soap11Fault.CODE_SERVER, method, message, toXml(t));
  }
 
}
