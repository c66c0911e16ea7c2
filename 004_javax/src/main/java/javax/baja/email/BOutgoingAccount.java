package javax.baja.email;

import java.util.ArrayList;

import com.tridium.email.EmailUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * BOutgoingAccount sends email through an SMTP server. send() checks a message and queues a
 * copy; poll() sends the queue (a running account starts a poll itself). A message that the
 * server does not take is discarded, and lastDiscard and lastDiscardCause tell when and why.
 */
public class BOutgoingAccount
  extends BEmailAccount
{
  /**
   * The default is 25, the standard SMTP port; the min facet allows values down to -1.
   */
  public static final Property port = newProperty(0, 25, BFacets.make("min", BInteger.make(-1)));
  /**
   * These three status slots are transient and read-only. They are not saved, and they are set
   * only by poll().
   */
  public static final Property lastSend = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property lastDiscard = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property lastDiscardCause = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);

  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public BAbsTime getLastSend() { return (BAbsTime)get(lastSend); }
  public void setLastSend(BAbsTime v) { set(lastSend, v, null); }

  public BAbsTime getLastDiscard() { return (BAbsTime)get(lastDiscard); }
  public void setLastDiscard(BAbsTime v) { set(lastDiscard, v, null); }

  public String getLastDiscardCause() { return getString(lastDiscardCause); }
  public void setLastDiscardCause(String v) { setString(lastDiscardCause, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutgoingAccount.class);

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("outbox.png");

////////////////////////////////////////////////////////////////
// Sending
////////////////////////////////////////////////////////////////

  /**
   * Check the message and queue a copy of it. A message without any recipient, or with an
   * empty or malformed recipient address, is refused with IllegalArgumentException.
   */
  public void send(BEmail email)
  {
    // To, Cc and Bcc are all checked, and a recipient in any of them counts towards n.
    BEmailAddress[][] lists = { email.getTo().getAddresses(), email.getCc().getAddresses(), email.getBcc().getAddresses() };
    int n = 0;
    for (int i=0; i<lists.length; ++i)
    {
      for (int j=0; j<lists[i].length; ++j)
      {
        // Trimming first makes an address of only spaces count as empty rather than malformed.
        String a = lists[i][j].getAddress().trim();
        if (a.length() == 0) throw new IllegalArgumentException("Empty recipient address");
        BEmailAddressList.checkAddress(a);
        ++n;
      }
    }
    // All checks run before anything is queued, so a refused message leaves the queue unchanged.
    if (n == 0) throw new IllegalArgumentException("Email has no recipients");

    // send() locks only the queue, while poll() holds the account's lock. So send() never waits
    // for a poll in progress.
    synchronized (queue) { queue.add(email.newCopy()); }
    if (isRunning())
    {
      // Every send on a running account starts its own daemon thread. Because poll() is
      // synchronized, these threads send one after another. A thread that finds the queue already
      // drained returns at once.
      Thread t = new Thread("email:" + getName())
      {
        public void run()
        {
          // Nothing waits on this thread, so errors escaping poll() are only logged.
          try { poll(); }
          catch (Exception e) { BEmailService.log.error("Cannot send email", e); }
        }
      };
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * The number of messages waiting to be sent.
   */
  public int getQueueSize()
  {
    synchronized (queue) { return queue.size(); }
  }

  /**
   * Send every queued message to the server.
   */
  public synchronized void poll()
    throws Exception
  {
    Object[] todo;
    synchronized (queue)
    {
      // The queue is drained under its lock before any network work. Messages sent meanwhile stay
      // queued for the next poll.
      todo = queue.toArray();
      queue.clear();
    }
    if (todo.length == 0) return;
    Session session = mailPlatformHandler.getOutgoingSession(this);
    for (int i=0; i<todo.length; ++i)
    {
      BEmail email = (BEmail)todo[i];
      try
      {
        MimeMessage message = EmailUtil.toMessage(email, session);
        // An empty account name sends without SMTP login; otherwise the account and password
        // authenticate.
        if (getAccount().length() > 0)
          Transport.send(message, getAccount(), getPassword().getValue());
        else
          Transport.send(message);
        // lastSend is set after each message the server takes, not once per poll.
        setLastSend(BAbsTime.now());
        BEmailService.log.trace("Sent email \"" + email.getSubject() + "\"");
      }
      catch (Exception e)
      {
        // A failed message is not requeued: its time and cause are recorded and the loop goes on
        // with the next one.
        setLastDiscard(BAbsTime.now());
        setLastDiscardCause(e.toString());
        BEmailService.log.error("Discarded email \"" + email.getSubject() + "\": " + e);
      }
    }
  }

  private final ArrayList queue = new ArrayList();
}
