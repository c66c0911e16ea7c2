/*
 * Receives mail for one account: poll connects through getInbox to the INBOX folder of a POP3 or
 * IMAP store, turns each message into a BEmail with EmailUtil.fromMessage and fires it on the
 * received topic, then marks, unmarks or deletes the message according to the delivery policy. The
 * store property's ordinal picks the protocol name used for both the session and the store. Once
 * getInbox has returned, poll closes the store in its finally block, so each poll connects again.
 */
package javax.baja.email;

import com.tridium.email.EmailUtil;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

/**
 * BIncomingAccount is a mail account used to receive
 * email.
 *
 */
public class BIncomingAccount extends BEmailAccount {

  /**
   * Defaults to 110; the facet sets a minimum of -1.
   */
  public static final Property port = newProperty(0, 110, BFacets.make("min", BInteger.make(-1)));

  public static final Property store = newProperty(0, BStore.pop3, null);

  public static final Property deliveryPolicy = newProperty(0, BDeliveryPolicy.delete, null);

  public static final Topic received = newTopic(0, null);

  public static final Type TYPE;
  private static final BIcon icon;
  static Class cachedClass;
  static

    {
    Class cls = cachedClass;
    if(cls == null)
    {
      cls = loadClass("[Ljavax.baja.email.BIncomingAccount;", false);
      cachedClass = cls;
    }
    TYPE = Sys.loadType(cls);
    icon = BIcon.std("inbox.png");
  }

  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  /**
   * Get the store property.
   */
  public BStore getStore() {
    return (BStore)get(store);
  }

  /**
   * Set the store property.
   */
  public void setStore(BStore v) {
    set(store,v,null);
  }

  /**
   * Get the deliveryPolicy property.
   */
  public BDeliveryPolicy getDeliveryPolicy() {
    return (BDeliveryPolicy)get(deliveryPolicy);
  }

  /**
   * Set the deliveryPolicy property.
   */
  public void setDeliveryPolicy(BDeliveryPolicy v) {
    set(deliveryPolicy,v,null);
  }

  /**
   * Fire an action on the received topic.
   */
  public void fireReceived(BEmail e) {
    fire(received,e,null);
  }

  /**
   * Get the type for this object.
   */
  public Type getType() {
    return TYPE;
  }

  public BIcon getIcon() {
    return icon;
  }

  /////////////////////////////////////////////////////////////////
  // Mailbox Operations
  /////////////////////////////////////////////////////////////////

  /**
   * Read the inbox, fire received for each message and apply
   * the delivery policy.
   */
  public void poll()
      throws Exception {
    Folder folder = getInbox();
    try {
    folder.open(2);
    if(folder.getMessageCount() == 0) {
      folder.close(false);
      return;
    }
    BEmailService.log.trace("BIncomingAccount just received " + folder.getMessageCount() + " email(s)." );
    Message message[] = folder.getMessages();
    // Prefetches envelope, flags and the X-Mailer header for all messages in one fetch call
    // instead of separate lookups per message.
    FetchProfile fetchprofile = new FetchProfile();
    fetchprofile.add(javax.mail.FetchProfile.Item.ENVELOPE);
    fetchprofile.add(javax.mail.FetchProfile.Item.FLAGS);
    fetchprofile.add("X-Mailer");
    folder.fetch(message, fetchprofile);
    for(int i = 0; i < message.length; i++) {
      // Stays "?" in the log when getSubject itself throws.
      String subject = "?";
      try {
        subject = message[i].getSubject();
        fireReceived(EmailUtil.fromMessage(message[i]));
      } catch(Exception e) {
        e.printStackTrace();
        // The error is logged only when getService() returns non-null; the stack trace is printed
        // either way.
        if(getService() != null)
          BEmailService.log.error("BIncomingAccount could not process message: " + subject, e);
      }
      // The policy runs whether or not firing succeeded, so a message that failed to convert is
      // still deleted under delete. Each continue ends the iteration once a policy matched; any
      // other policy leaves the flags alone.
      if(getDeliveryPolicy() == BDeliveryPolicy.delete) {
        message[i].setFlag(Flags.Flag.DELETED, true);
        continue;
      }
      if(getDeliveryPolicy() == BDeliveryPolicy.markAsRead) {
        message[i].setFlag(Flags.Flag.SEEN, true);
        continue;
      }
      if(getDeliveryPolicy() == BDeliveryPolicy.markAsUnread) {
        message[i].setFlag(Flags.Flag.SEEN, false);
      }
    }

    //run the DeliveryPolicy
    if(getDeliveryPolicy() == BDeliveryPolicy.delete) 
      folder.close(true);
    else
      folder.close(false);
    } finally {
      // Runs even when an exception is thrown, closing the store that getInbox connected; the
      // folder itself is closed only on the normal and empty paths.
      folder.getStore().close();
    }
  }

  /**
   * Get the inbox folder.
   */
  private final Folder getInbox()
      throws Exception {
    // The protocol name from store() selects both the session obtained from mailPlatformHandler
    // and the store; connect is then called with no arguments.
    Store store1 = mailPlatformHandler.getIncomingSession(this, store()).getStore(store());

    // Connect to the incoming mail server
    store1.connect();

    // Get the default mailbox
    Folder folder = store1.getDefaultFolder();
    // Either missing folder aborts poll with IllegalStateException before any message is read.
    if(folder == null)
      throw new IllegalStateException("No default mail folder");

    // Get Inbox folder
    folder = folder.getFolder("INBOX");
    if(folder == null)
      throw new IllegalStateException("No inbox folder.");
    else
      return folder;
  }

  private final String store() {
    // Ordinal 0 maps to pop3 and 1 to imap; any other ordinal throws IllegalStateException.
    switch(getStore().getOrdinal()) {
      case 0:
        return "pop3";

      case 1:
        return "imap";
    }
    throw new IllegalStateException();
  }

  static Class loadClass(String s, boolean flag) {
    Class cls;
    try {
      cls = Class.forName(s);
      if(!flag)
        cls = cls.getComponentType();
      return cls;
    } catch (ClassNotFoundException _ex) {
      s = _ex.getMessage();
    }
    throw new NoClassDefFoundError(s);
  }
}
