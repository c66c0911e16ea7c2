package com.tridium.email;

import java.util.Properties;

import javax.baja.email.BEmailAccount;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BOutgoingAccount;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * MailPlatformHandler makes the JavaMail sessions of the accounts from their settings.
 */
public class MailPlatformHandler
{
  /**
   * A session for reading the account's mailbox with protocol ("pop3" or "imap").
   */
  public Session getIncomingSession(BIncomingAccount account, String protocol)
  {
    Properties p = new Properties();
    p.put("mail.store.protocol", protocol);
    p.put("mail." + protocol + ".host", account.getHostname());
    // Values are stored as Strings because Properties.getProperty, which JavaMail reads through,
    // ignores non-String values.
    p.put("mail." + protocol + ".port", String.valueOf(account.getPort()));
    // An empty account name means no login, so no user is set.
    if (account.getAccount().length() > 0)
      p.put("mail." + protocol + ".user", account.getAccount());
    return Session.getInstance(p, authenticator(account));
  }

  /**
   * A session for sending through the account's SMTP server.
   */
  public Session getOutgoingSession(BOutgoingAccount account)
  {
    Properties p = new Properties();
    p.put("mail.transport.protocol", "smtp");
    p.put("mail.smtp.host", account.getHostname());
    p.put("mail.smtp.port", String.valueOf(account.getPort()));
    // Authentication is asked for only when an account name is set, matching the null
    // authenticator below.
    p.put("mail.smtp.auth", String.valueOf(account.getAccount().length() > 0));
    return Session.getInstance(p, authenticator(account));
  }

  private static Authenticator authenticator(final BEmailAccount account)
  {
    // With no authenticator, the session has no credentials to give.
    if (account.getAccount().length() == 0) return null;
    return new Authenticator()
    {
      protected PasswordAuthentication getPasswordAuthentication()
      {
        // The password is read only when the session asks for it, so the current value is used.
        return new PasswordAuthentication(account.getAccount(), account.getPassword().getValue());
      }
    };
  }
}
