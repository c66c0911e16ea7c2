package javax.baja.email;

import com.tridium.email.MailPlatformHandler;

import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmailAccount is a mail server account: the server's host name, and the account name and
 * password to log in with (no log in when the account name is empty).
 */
public abstract class BEmailAccount
  extends BComponent
{
  public static final Property hostname = newProperty(0, "", null);
  /**
   * An empty account name turns login off in MailPlatformHandler: no user, no auth flag, no
   * authenticator.
   */
  public static final Property account = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public String getHostname() { return getString(hostname); }
  public void setHostname(String v) { setString(hostname, v, null); }

  public String getAccount() { return getString(account); }
  public void setAccount(String v) { setString(account, v, null); }

  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAccount.class);

  /**
   * The service this account lives in, or null.
   */
  public BEmailService getService()
  {
    // An account whose parent is not a BEmailService gives null, so callers must check before
    // using the service.
    BComplex p = getParent();
    return p instanceof BEmailService ? (BEmailService)p : null;
  }

  /**
   * Makes the mail sessions of the accounts.
   */
  protected static MailPlatformHandler mailPlatformHandler = new MailPlatformHandler();
}
