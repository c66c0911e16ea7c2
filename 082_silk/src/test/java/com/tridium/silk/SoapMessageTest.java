package com.tridium.silk;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.baja.xml.XElem;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * SOAP requests are told apart by the namespace of their envelope (whatever its prefix), and
 * faults keep their kind (sender, receiver) and reason through writing and reading.
 */
public class SoapMessageTest
{
  static SoapEnvelope parse(String xml) throws Exception
  {
    // The text is parsed as UTF-8 bytes, as it would arrive on the wire.
    return SoapContext.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  @Test public void envelopeVersionComesFromItsNamespace() throws Exception
  {
    SoapEnvelope v12 = parse(
      "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'>" +
      "<s:Body><readPoint xmlns='urn:plant'><name>boiler2</name></readPoint></s:Body></s:Envelope>");
    // SOAP 1.2 messages travel as application/soap+xml.
    assertEquals("application/soap+xml", v12.getContentType());
    assertFalse(v12.isFault());
    XElem entry = v12.getEntry("readPoint");
    assertNotNull(entry);
    assertEquals("urn:plant", entry.ns().uri());
    assertEquals("boiler2", entry.elem("name").string());

    // The prefix differs from the 1.2 case (env, not s); only the namespace decides the version.
    SoapEnvelope v11 = parse(
      "<env:Envelope xmlns:env='http://schemas.xmlsoap.org/soap/envelope/'><env:Body/></env:Envelope>");
    // The 1.1 content type may carry parameters such as a charset, so only the media type before
    // ';' is compared.
    assertEquals("text/xml", v11.getContentType().split(";")[0].trim());

    try
    {
      // An unknown namespace is refused with IllegalArgumentException, and the message names that
      // namespace.
      parse("<x:Envelope xmlns:x='urn:not-soap'><x:Body/></x:Envelope>");
      fail("an envelope of another namespace is refused");
    }
    catch (IllegalArgumentException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("urn:not-soap"));
    }
  }

  @Test public void faultsKeepTheirKindAndReasonThroughTheWire() throws Exception
  {
    SoapEnvelope request = SoapEnvelope.make(SoapEnvelope.SOAP_12);
    SoapFault sender = request.newSenderFault(null, "Unknown point <boiler9>", new IllegalArgumentException("boiler9"));
    assertTrue(sender.isSender());
    assertFalse(sender.isReceiver());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sender.getEnvelope().write(out);
    String wire = out.toString("UTF-8");
    assertTrue(wire, wire.contains("Unknown point &lt;boiler9&gt;"));

    SoapEnvelope back = parse(wire);
    assertTrue(back.isFault());
    SoapFault f = back.asFault();
    assertTrue(f.isSender());
    // In SOAP 1.2 the reason text is a child element, so it is looked up by the version's reason
    // text tag.
    assertEquals("Unknown point <boiler9>", f.getReason().elem(f.getReasonTextTag()).string());

    SoapEnvelope v11 = SoapEnvelope.make(SoapEnvelope.SOAP_11);
    SoapFault receiver = v11.newReceiverFault(null, "Database offline", null);
    assertTrue(receiver.isReceiver());
    assertFalse(receiver.isSender());
    out.reset();
    receiver.getEnvelope().write(out);
    SoapFault back11 = parse(out.toString("UTF-8")).asFault();
    assertTrue(back11.isReceiver());
    // The 1.1 reason is plain text; summary reads it the same way.
    assertEquals("Database offline", Fault.summary(back11));
  }

  @Test public void aFaultSentWithStatus500ReachesTheClientAsAFault() throws Exception
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    SoapEnvelope.make(SoapEnvelope.SOAP_11).newReceiverFault(null, "Database offline", null).getEnvelope().write(body);
    // Port 0 lets the system pick a free port; the real one is read back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/soap", x -> {
      // SOAP over HTTP sends faults with status 500. The client must still read the body and throw
      // the Fault rather than a plain HTTP error.
      x.sendResponseHeaders(500, body.size());
      x.getResponseBody().write(body.toByteArray());
      x.close();
    });
    server.start();
    try
    {
      new SoapClient(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/soap")).send(SoapEnvelope.make(SoapEnvelope.SOAP_11));
      fail("no fault");
    }
    catch (Fault f)
    {
      assertEquals("Database offline", Fault.summary(f.getSoapFault()));
    }
    finally
    {
      // A delay of 0 stops the server at once, without waiting for open exchanges.
      server.stop(0);
    }
  }
}
