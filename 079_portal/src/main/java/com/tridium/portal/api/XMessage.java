/*
 * Wraps an XML "envelope" element, stamped with this host's id and the portalApi version, around a
 * "body" child. It can serialize the envelope to bytes or parse bytes back into one. The body
 * field points at the child inside the envelope, so content added to body is written with it.
 */
package com.tridium.portal.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

public class XMessage
{
  public String uri;
  public XElem envelope;
  public XElem body;

  public byte[] toBytes()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XWriter w = new XWriter(out);
    // Only the envelope is written, and uri is not part of the bytes.
    envelope.write(w);
    w.close();
    return out.toByteArray();
  }

  public XMessage fromBytes(byte[] buf)
    throws Exception
  {
    // Replaces both envelope and body, leaving uri unchanged. If the parsed envelope has no "body"
    // child, body becomes null.
    this.envelope = XParser.make(new ByteArrayInputStream(buf)).parse();
    this.body = this.envelope.elem("body");
    return this;
  }

  public String toString() { return uri; }

  public void dump()
  {
    System.out.println("--- XMessage: " + uri);
    envelope.dump();
  }

  public XMessage(String uri)
  {
    this.uri = uri;
    body     = new XElem("body");
    envelope = new XElem("envelope");
    envelope.addAttr("version", PortalApi.version.toString());
    envelope.addAttr("fromHostId", PortalApi.myHostId);
    envelope.addContent(body);
  }
}
