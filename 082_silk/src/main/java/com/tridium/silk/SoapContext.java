/*
 * Maps one HTTP request to a SOAP exchange. The constructor parses the request body into a
 * SoapEnvelope at once, so a body that is not a recognized SOAP envelope fails construction. The
 * response envelope is created lazily from the request, so it has the request's SOAP version
 * unless a caller supplies another. An optional language overrides the one inherited from
 * OrdTarget.
 */
package com.tridium.silk;

import com.tridium.silk.impl.Soap11Envelope;
import com.tridium.silk.impl.Soap11Fault;
import com.tridium.silk.impl.Soap12Envelope;
import com.tridium.silk.impl.Soap12Fault;

import java.io.InputStream;

import javax.baja.naming.OrdTarget;
import javax.baja.web.WebOp;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;
import javax.baja.xml.XParser;

/**
* SoapContext is used to map a HTTP request to a SOAP service invokation.
*/
public class SoapContext extends OrdTarget
{

  public String getLanguage()
  {
    if (lang == null) return super.getLanguage();
    return lang;
  }

  public SoapEnvelope getRequest()
  {
    return request;
  }

  public SoapEnvelope getResponse()
  {
    // The first call builds an empty envelope of the request's version. Passing null to
    // setResponse makes the next call build a fresh one.
    if (response == null)
      response = request.newEnvelope();
    return response;
  }

  public WebOp getWebOp()
  {
    return cx;
  }

  public void setLanguage(String lang)
  {
    this.lang = lang;
  }

  public void setResponse(SoapEnvelope response)
  {
    this.response = response;
  }

  public SoapContext(WebOp cx) throws Exception
  {
    super(cx);
    this.cx = cx;

    // parse request
    request = parse(cx.getRequest().getInputStream());
  }

  protected static boolean isSoap11(XNs ns)
  {
    return ns.uri().equalsIgnoreCase(SoapEnvelope.SOAP_11.toString());
  }

  protected static boolean isSoap12(XNs ns)
  {
    return ns.uri().equalsIgnoreCase(SoapEnvelope.SOAP_12.toString());
  }

  /**
   * Picks the envelope class from the root element's namespace URI, compared without case, and
   * throws IllegalArgumentException for any other namespace. An envelope whose Body holds a Fault
   * is rebuilt on the same root as that version's fault class.
   */
  static SoapEnvelope parse(InputStream in) throws Exception
  {
    // parse
    SoapEnvelope env = null;
    XElem root = XParser.make(in).parse(false);

    // map root to SOAP-ENV namespaces we recognize
    XNs ns = root.ns();
    if (isSoap11(ns)) env = new Soap11Envelope(root);
    else if (isSoap12(ns)) env = new Soap12Envelope(root);
    if (env == null)
      throw new IllegalArgumentException("Unrecognized namespace:" + ns);

    // map fault to SoapFault
    if (env.isFault())
    {
      if      (isSoap11(ns)) env = new Soap11Fault(env.getRoot());
      else if (isSoap12(ns)) env = new Soap12Fault(env.getRoot());
    }

    return env;
  }

  WebOp cx;
  SoapEnvelope request;
  SoapEnvelope response;
  String lang;

}
