package com.tridium.pacman.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * XMessage is a token envelope for a request/response
 * message exchange.  During an HTTP connection, the
 * request is posted within the body of the HTTP message.
 * The response is received within the body of the HTTP
 * response message.
 */
public class XMessage
{

/**
 * URI for the server service we are invoking
 */
  public String uri;

/**
 * Root envelope element which wraps the entire request/response
 */
  public XElem envelope;

/**
 * Element used for the body of the message
 */
  public XElem body;

/**
 * Return the envelope written as XML into a byte[]
 */
  public byte[] toBytes() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XWriter writer = new XWriter(out);
    envelope.write(writer);
    // Closed before toByteArray so every buffered character reaches the byte stream.
    writer.close();
    return out.toByteArray();
  }

/**
 * Populate this message from XML bytes which are assumed
 * to be fully wrapped in an envelope element.
 */
  public XMessage fromBytes(byte[] in) throws Exception
  {
    // Replaces the envelope built by the constructor. body becomes null if the reply has no body
    // element.
    envelope = XParser.make(new ByteArrayInputStream(in)).parse();
    body = envelope.elem("body");
    return this;
  }

/**
 * Text format.
 */
  public String toString()
  {
    return uri;
  }

/**
 * Dump this as XML to stdout.
 */
  public void dump()
  {
    System.out.println("--- XMessage: " + uri);
    envelope.dump();
  }

  public XMessage(String uri)
  {
    this.uri = uri;
    this.body = new XElem("body");
    this.envelope = new XElem("envelope");
    // Every message carries this install's version and host id. body is a child of the envelope,
    // so later additions to body are written by toBytes.
    envelope.addAttr("version", PacmanApi.version.toString());
    envelope.addAttr("fromHostId", PacmanApi.myHostId);
    envelope.addContent(body);
  }

}
