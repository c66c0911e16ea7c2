package com.tridium.email;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * An incoming account reads a POP3 mailbox on loopback, fires each message as an email and
 * deletes it on the server.
 */
public class IncomingAccountTest
{
  /**
   * This is one multipart message with a text/plain body and a text/csv attachment named log.csv.
   * Pop3Server turns its \n line ends into CRLF.
   */
  static final String MAIL =
    "From: \"Doe, Ann\" <ann@example.com>\n" +
    "To: ops@example.com, Bob <bob@example.com>\n" +
    "Subject: Chiller report\n" +
    "Date: Sat, 12 Dec 2026 10:00:00 +0000\n" +
    "MIME-Version: 1.0\n" +
    "Content-Type: multipart/mixed; boundary=\"XX\"\n" +
    "\n" +
    "--XX\n" +
    "Content-Type: text/plain; charset=utf-8\n" +
    "\n" +
    "Chiller 1 ok.\n" +
    "--XX\n" +
    "Content-Type: text/csv; name=\"log.csv\"\n" +
    "Content-Disposition: attachment; filename=\"log.csv\"\n" +
    "\n" +
    "t,v\n" +
    "1,2\n" +
    "--XX--\n";

  @Test public void messagesAreReceivedAndDeleted() throws Exception
  {
    ModuleTestHome.boot();
    Pop3Server pop = new Pop3Server(MAIL);
    try
    {
      List<BValue> received = poll(pop);

      assertEquals(1, received.size());
      BComplex email = (BComplex)received.get(0);
      assertEquals("Chiller report", email.get("subject").toString());
      assertEquals("ann@example.com", ((BComplex)email.get("from")).get("address").toString());
      assertEquals("Doe, Ann", ((BComplex)email.get("from")).get("personal").toString());
      // The To list reads back in its header form: a plain entry bare, a named entry with angle
      // brackets.
      assertEquals("ops@example.com, Bob <bob@example.com>", email.get("to").toString());
      assertEquals("Chiller 1 ok.", ((BComplex)email.get("body")).get("text").toString());
      // Only the csv part becomes an attachment, since the text/plain part became the body.
      BComplex[] atts = (BComplex[])((BComponent)email.get("attachments")).getChildren(BComplex.class);
      assertEquals(1, atts.length);
      assertEquals("log.csv", atts[0].get("fileName").toString());
      // The account logged in as ops and marked message 1 for deletion.
      assertTrue(pop.commands.toString(), pop.commands.contains("USER ops") && pop.commands.contains("DELE 1"));
      // Pop3Server applies DELE only at QUIT, so an empty mailbox shows that the account also
      // ended the session.
      assertEquals(0, pop.messages.size());
    }
    finally { pop.close(); }
  }

  @Test public void localRecipientsLeaveAListThatReadsBack() throws Exception
  {
    ModuleTestHome.boot();
    // "root" has no domain. The list type refuses such an entry, as with "ann" in
    // EmailAddressTest.
    Pop3Server pop = new Pop3Server(MAIL.replace("To: ops@example.com, Bob <bob@example.com>", "To: root, ops@example.com"));
    try
    {
      List<BValue> received = poll(pop);

      // the local name is left out of the list, which reads back from its own string form
      assertEquals(1, received.size());
      BSimple to = (BSimple)((BComplex)received.get(0)).get("to");
      assertEquals("ops@example.com", to.encodeToString());
      // Had root stayed in the list, decoding this string would throw IOException instead of
      // giving an equal list.
      assertEquals(to, to.decodeFromString(to.encodeToString()));
    }
    finally { pop.close(); }
  }

  /** Polls the server with an incoming account of user ops: the emails that it fires. */
  private static List<BValue> poll(Pop3Server pop) throws Exception
  {
    // A new account is made for each call. It is not added to any service and is polled only
    // through this method.
    BComponent account = (BComponent)Sys.getType("email:IncomingAccount").getInstance();
    account.set("hostname", BString.make("127.0.0.1"));
    account.set("port", BInteger.make(pop.getPort()));
    account.set("account", BString.make("ops"));
    account.set("password", BPassword.make("secret"));
    final List<BValue> received = new ArrayList<>();
    Subscriber sub = new Subscriber()
    {
      // Only fired events are kept, one value per received email. The list is read as soon as
      // poll() returns, so events must arrive before then.
      public void event(BComponentEvent e) { if (e.getId() == BComponentEvent.TOPIC_FIRED) received.add(e.getValue()); }
    };
    sub.subscribe(account);
    account.getClass().getMethod("poll").invoke(account);
    return received;
  }
}
