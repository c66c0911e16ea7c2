/*
 * Builds and wraps SOAP 1.2 envelopes. It mirrors the 1.1 version except for the namespace, the
 * application/soap+xml content type and the Sender and Receiver fault codes. The factories pass
 * their subcode argument through to the fault.
 */
package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;

public class Soap12Envelope
  extends SoapEnvelope
{

  public Soap12Envelope() 
  { 
    setRoot(new XElem("env", SoapEnvelope.SOAP_12.toString(), getEnvelopeTag())); 
  }
  
  public Soap12Envelope(XElem elem) 
  {
    setRoot(elem);
  }
  
  @Override
  public String getContentType() { return "application/soap+xml"; }

  @Override
  public SoapEnvelope newEnvelope() 
  {
    XElem elem = new XElem(envelope.ns(), getEnvelopeTag());
    elem.defineNs(envelope.ns());
    return new Soap12Envelope(elem);
  }

  @Override
  public SoapFault asFault()
  { 
    // asFault works only when isFault accepts this envelope, and then passes this envelope's root
    // element to a Soap12Fault.
    if (!isFault())
      throw new IllegalStateException("Not a fault envelope");
    
    return new Soap12Fault(envelope); 
  }   
  
  @Override
  public SoapFault newFault(String code, String subcode, String reason, XContent detail) 
  {
    return new Soap12Fault(code, subcode, reason, detail);
  }
  
  @Override
  public SoapFault newSenderFault(String subcode, String reason, Throwable t)
  {
    // The throwable is converted by the inherited toXml and stored as the fault detail.
    return new Soap12Fault(Soap12Fault.CODE_SENDER, subcode, reason, toXml(t));
  }
  
  @Override
  public SoapFault newReceiverFault(String subcode, String reason, Throwable t)
  {
    return new Soap12Fault(Soap12Fault.CODE_RECEIVER, subcode, reason, toXml(t));
  }

}
