/*
 * Wraps the root XML element of a SOAP message and finds its Header, Body and Fault children by
 * tag name, creating them on demand when content is added. Subclasses supply the version-specific
 * parts: the content type, fault construction and fresh envelopes. Versions are chosen through the
 * two Version constants. write serializes the tree to a stream with an XML prolog.
 */
package com.tridium.silk;

import com.tridium.silk.impl.Soap11Envelope;
import com.tridium.silk.impl.Soap12Envelope;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
* SoapEnvelope models a SOAP-ENV message for SOAP v1.1 and v1.2.
*/
public abstract class SoapEnvelope
{

  public void addEntry(XElem entry) { elemBody(true).addContent(entry); }

  public void addHeader(XElem entry) { elemHeader(true).addContent(entry); }

  public abstract SoapFault asFault();

  public abstract String getContentType();

  public XElem getBody() { return elemBody(false); }

  /**
   * Returns an empty array, never null, when the envelope has no Body.
   */
  public XElem[] getEntries()
  {
    XElem body = elemBody(false);
    if (body == null) return new XElem[0];
    return body.elems();
  }

  public XElem getEntry(String name)
  {
    XElem body = getBody();
    if (body == null) return null;
    return body.elem(name);
  }

  public XNs getEnvelopeNs() { return envelope.ns(); }

  public XElem getHeader() { return elemHeader(false); }

  public XElem[] getHeaders()
  {
    XElem hdr = elemHeader(false);
    if (hdr == null) return new XElem[0];
    return hdr.elems();
  }

  public XElem getRoot() { return envelope; }

  /**
   * This is false when there is no Body at all. The lookup passes false, so checking never adds
   * elements.
   */
  public boolean isFault() { return elemFault(false) != null; }

  /**
   * Compares by identity, so any Version other than SOAP_11, including null, yields a SOAP 1.2
   * envelope.
   */
  public static SoapEnvelope make(Version version)
  {
    if (version == SOAP_11) return new Soap11Envelope();
    else return new Soap12Envelope();
  }

  public abstract SoapEnvelope newEnvelope();

  public abstract SoapFault newFault(String code, String reasonText, String reasonLang, XContent detail);
  public abstract SoapFault newReceiverFault(String reasonText, String reasonLang, Throwable detail);
  public abstract SoapFault newSenderFault(String reasonText, String reasonLang, Throwable detail);

  public void setRoot(XElem root) { this.envelope = root; }

  public String toString()
  {
    String s = toString(envelope);
    if (s == null) return super.toString();
    return s;
  }

  /**
   * Renders the full stack trace as a text node so fault details can carry it; a null Throwable
   * gives null.
   */
  public static XText toXml(Throwable t)
  {
    if (t == null) return null;
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    t.printStackTrace(out);
    out.close();
    return new XText(sw.toString());
  }

  public void write(OutputStream out) throws Exception
  {
    XWriter xOut = new XWriter(out);
    xOut.prolog();
    envelope.write(xOut);
    xOut.flush();
  }

  /**
   * With add true, a missing Body is appended to the envelope in the envelope's own namespace.
   * With add false nothing changes and null may be returned.
   */
  protected XElem elemBody(boolean add)
  {
    XElem body = envelope.elem(getBodyTag());
    if (body == null && add)
      envelope.addContent(body = new XElem(envelope.ns(), getBodyTag()));
    return body;
  }

  /**
   * With add true, both Body and Fault are created as needed, so a new Fault always ends up inside
   * the Body.
   */
  protected XElem elemFault(boolean add)
  {
    XElem body = elemBody(add);
    if (body == null) return null;

    XElem fault = body.elem(getFaultTag());
    if (fault == null && add)
      body.addContent(fault = new XElem(envelope.ns(), getFaultTag()));
    return fault;
  }

  protected XElem elemHeader(boolean add)
  {
    XElem hdr = envelope.elem(getHeaderTag());
    if (hdr == null && add)
      envelope.addContent(hdr = new XElem(envelope.ns(), getHeaderTag()));
    return hdr;
  }

  protected String getBodyTag()     { return "Body"; }

  protected String getEnvelopeTag() { return "Envelope"; }

  protected String getFaultTag()    { return "Fault"; }

  protected String getHeaderTag()   { return "Header"; }

  /**
   * Any write failure yields null, which makes toString fall back to the default object text.
   */
  static String toString(XElem xml)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XWriter xOut = new XWriter(out);
      xml.write(xOut);
      xOut.flush();
      return new String(out.toByteArray());
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public static final Version SOAP_11 = new Version("http://schemas.xmlsoap.org/soap/envelope/");

  public static final Version SOAP_12 = new Version("http://www.w3.org/2003/05/soap-envelope");

  protected XElem envelope;


  /**
   * The private constructor limits instances to SOAP_11 and SOAP_12, so identity comparison in
   * make is enough.
   */
  public static class Version
  {
    public String toString() { return uri; }
    private Version(String uri) { this.uri = uri; }
    private String uri;
  }

}
