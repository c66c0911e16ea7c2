package com.tridium.email;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The email service sends through an SMTP server on loopback.
 */
public class EmailServiceTest
{
  static SmtpServer smtp;
  static BComponent account;

  /**
   * One account on one loopback SmtpServer serves every test, so the tests share its queue and
   * status slots.
   */
  @BeforeClass public static void setUp() throws Exception
  {
    ModuleTestHome.boot();
    smtp = new SmtpServer();
    BComponent service = (BComponent)Sys.getType("email:EmailService").getInstance();
    account = (BComponent)Sys.getType("email:OutgoingAccount").getInstance();
    // The account uses the same loopback address and free port that SmtpServer bound.
    account.set("hostname", BString.make("127.0.0.1"));
    account.set("port", BInteger.make(smtp.getPort()));
    service.add("outgoing", account);
  }

  @AfterClass public static void tearDown() throws Exception { smtp.close(); }

  static Object call(Object target, String method, Object... args) throws Exception
  {
    // This takes the first public method with that name and argument count; overloads with equal
    // counts are not told apart.
    for (Method m : target.getClass().getMethods())
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
      {
        try { return m.invoke(target, args); }
        catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
      }
    throw new NoSuchMethodException(method);
  }

  static BValue list(String s) throws Exception
  {
    return (BValue)((BSimple)Sys.getType("email:EmailAddressList").getInstance()).decodeFromString(s);
  }

  static BComponent email(String to, String subject, String text) throws Exception
  {
    BComponent e = (BComponent)Sys.getType("email:Email").getInstance();
    ((BComplex)e.get("from")).set("address", BString.make("station@example.com"));
    ((BComplex)e.get("from")).set("personal", BString.make("Station One"));
    e.set("to", list(to));
    e.set("subject", BString.make(subject));
    ((BComplex)e.get("body")).set("text", BString.make(text));
    return e;
  }

  @Test public void messageWithTwoRecipientsArrives() throws Exception
  {
    call(account, "send", email("\"Doe, Ann\" <ann@example.com>, bob@example.com", "Boiler alarm", "Boiler 2 tripped.\nPlease check."));
    // poll() is called directly so that delivery does not depend on the thread that send() starts
    // for a running account.
    call(account, "poll");
    // This waits up to 5 seconds for the notifyAll that SmtpServer sends after DATA, and skips the
    // wait if a message is already in.
    synchronized (smtp) { if (smtp.messages.isEmpty()) smtp.wait(5000); }
    // The envelope has one RCPT TO per recipient, in list order, with the display names dropped.
    assertEquals("[<ann@example.com>, <bob@example.com>]", smtp.rcptTo.toString());
    assertEquals("[<station@example.com>]", smtp.mailFrom.toString());
    String msg = smtp.messages.get(0);
    assertTrue(msg, msg.contains("Subject: Boiler alarm\n"));
    // The second address has no personal name, which leaves two spaces after the comma.
    assertTrue(msg, msg.contains("To: \"Doe, Ann\" <ann@example.com>,  <bob@example.com>\n"));
    assertTrue(msg, msg.contains("From: Station One <station@example.com>\n"));
    assertTrue(msg, msg.contains("\nBoiler 2 tripped.\nPlease check.\n"));
    // lastDiscardCause is never cleared, so an empty value means nothing was discarded since
    // setup.
    assertEquals("", account.get("lastDiscardCause").toString());
  }

  @Test public void emptyRecipientIsRefused() throws Exception
  {
    BComponent e = email("ops@example.com", "x", "y");
    // A blank EmailAddress has an empty address. It goes into a one-element array of its own
    // runtime class, which make() takes through reflection.
    BComplex blank = (BComplex)Sys.getType("email:EmailAddress").getInstance();
    Object lists = java.lang.reflect.Array.newInstance(blank.getClass(), 1);
    java.lang.reflect.Array.set(lists, 0, blank);
    // The list class is loaded through the address class's loader so both classes come from one
    // loader.
    e.set("cc", (BValue)blank.getClass().getClassLoader().loadClass("javax.baja.email.BEmailAddressList")
      .getMethod("make", lists.getClass()).invoke(null, lists));
    try { call(account, "send", e); fail(); }
    catch (IllegalArgumentException x) { assertEquals("Empty recipient address", x.getMessage()); }
    try { call(account, "send", email("", "x", "y")); fail(); }
    catch (IllegalArgumentException x) { assertEquals("Email has no recipients", x.getMessage()); }
    // Neither refused message reached the queue.
    assertEquals(0, call(account, "getQueueSize"));
  }
}
