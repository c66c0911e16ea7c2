package javax.baja.user;

import com.tridium.sys.Nre;

import javax.baja.naming.SlotPath;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BUserService holds the BUser children of a station, looks users
 * up by name, decides whether a user may log in, and holds the
 * lock out rules applied after bad logins.
 */
public class BUserService
  extends BComponent
  implements BIService
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>lockOutEnabled</code> Property: lock a user
   * out after too many bad logins.
   */
  public static final Property lockOutEnabled = newProperty(0, true, null);
  public boolean getLockOutEnabled() { return getBoolean(lockOutEnabled); }
  public void setLockOutEnabled(boolean v) { setBoolean(lockOutEnabled, v, null); }

  /**
   * Slot for the <code>lockOutPeriod</code> Property: how long a
   * locked out user stays locked out.
   */
  public static final Property lockOutPeriod = newProperty(0, BRelTime.makeSeconds(10), null);
  /**
   * Default 10 seconds.
   */
  public BRelTime getLockOutPeriod() { return (BRelTime)get(lockOutPeriod); }
  public void setLockOutPeriod(BRelTime v) { set(lockOutPeriod, v, null); }

  /**
   * Slot for the <code>maxBadLoginsBeforeLockOut</code> Property.
   */
  public static final Property maxBadLoginsBeforeLockOut = newProperty(0, 5, BFacets.makeInt(1, 100));
  /**
   * Facets limit the value to 1..100; the default is 5.
   */
  public int getMaxBadLoginsBeforeLockOut() { return getInt(maxBadLoginsBeforeLockOut); }
  public void setMaxBadLoginsBeforeLockOut(int v) { setInt(maxBadLoginsBeforeLockOut, v, null); }

  /**
   * Slot for the <code>lockOutWindow</code> Property: bad logins
   * older than this no longer count.
   */
  public static final Property lockOutWindow = newProperty(0, BRelTime.makeSeconds(30), null);
  /**
   * Default 30 seconds, three times the default lock out period.
   */
  public BRelTime getLockOutWindow() { return (BRelTime)get(lockOutWindow); }
  public void setLockOutWindow(BRelTime v) { set(lockOutWindow, v, null); }

  /**
   * Slot for the <code>admin</code> Property: the super user, who
   * always keeps full permissions and never expires.
   */
  public static final Property admin = newProperty(0, BUser.makeAdmin(), null);
  public BUser getAdmin() { return (BUser)get(admin); }
  public void setAdmin(BUser v) { set(admin, v, null); }

  /**
   * Slot for the <code>guest</code> Property: the user of sessions
   * which did not log in; disabled by default.
   */
  public static final Property guest = newProperty(0, BUser.makeGuest(), null);
  public BUser getGuest() { return (BUser)get(guest); }
  public void setGuest(BUser v) { set(guest, v, null); }

  /**
   * Slot for the <code>userPrototypes</code> Property: the prototypes
   * of users synchronized from other stations.
   */
  public static final Property userPrototypes = newProperty(0, new BUserPrototypes(), null);
  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }
  public void setUserPrototypes(BUserPrototypes v) { set(userPrototypes, v, null); }

  /**
   * Slot for the <code>passwordStrength</code> Property: the rules a
   * new password of a user must meet.
   */
  public static final Property passwordStrength = newProperty(0, new BPasswordStrength(), null);
  public BPasswordStrength getPasswordStrength() { return (BPasswordStrength)get(passwordStrength); }
  public void setPasswordStrength(BPasswordStrength v) { set(passwordStrength, v, null); }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>userEvent</code> Topic: fired with a BUserEvent
   * when a user is removed or its enabled property changes.
   */
  public static final Topic userEvent = newTopic(0, null);
  public void fireUserEvent(BUserEvent v) { fire(userEvent, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);

  /**
   * The running user service, or null if the station has none.
   */
  public static BUserService getService()
  {
    try
    {
      // Sys.getService throws when no service of this type is registered. Callers get null instead
      // and must check for it.
      return (BUserService)Sys.getService(TYPE);
    }
    catch (javax.baja.sys.ServiceNotFoundException e)
    {
      return null;
    }
  }

  /**
   * The first authentication agent on this service whose type is
   * (or extends) t, or null if none is installed.
   */
  public BAuthAgent getAuthAgent(Type t)
  {
    // Agents registered on this service's type. The first one in list order that matches wins.
    javax.baja.agent.AgentList agents = getAgents(null);
    for (int i=0; i<agents.size(); ++i)
    {
      javax.baja.agent.AgentInfo ai = agents.get(i);
      // is() matches t and its subtypes. An agent that matches but whose instance is no BAuthAgent
      // is skipped, and the search goes on.
      if (ai.getAgentType().is(t.getTypeInfo()))
      {
        BObject agent = ai.getInstance();
        if (agent instanceof BAuthAgent) return (BAuthAgent)agent;
      }
    }
    return null;
  }

  /**
   * Checks the credentials of HTTP fox connections against the web
   * sessions; the web service installs one while it runs.
   */
  public static abstract class HttpCredentialsHandler
  {
    public abstract BUser processCredentials(javax.baja.security.BHttpFoxCredentials credentials, String realm);
  }

  /**
   * Static, so one handler is shared by every user service in the VM. It stays null until
   * something sets it, so callers must check it.
   */
  public static HttpCredentialsHandler httpHandler;

////////////////////////////////////////////////////////////////
// Users
////////////////////////////////////////////////////////////////

  /**
   * Get all the users.
   */
  public BUser[] getUsers()
  {
    return (BUser[])getChildren(BUser.class);
  }

  /**
   * Whether the users of this service may be shared with other stations (user synchronisation
   * of the station network): a station's own user service keeps its users itself, so yes.
   */
  public boolean isDistributable()
  {
    // Always true for this class.
    return true;
  }

  /**
   * Get the user with the specified username (the unescaped
   * slot name) or null.
   */
  public BUser getUser(String username)
  {
    // Null and empty names return null before escaping.
    if (username == null || username.length() == 0) return null;
    // Users live under their escaped slot names, so the name is escaped first. That way a name
    // with characters not allowed in slot names still finds its slot.
    BValue v = get(SlotPath.escape(username));
    // A slot holding something else gives null. For example, getUser("userPrototypes") is null,
    // while getUser("admin") returns the admin property.
    if (v instanceof BUser) return (BUser)v;
    return null;
  }

  /**
   * Get the guest user.
   */
  public BUser getGuestUser()
  {
    return getGuest();
  }

  /**
   * May the user log in now: enabled, not expired and
   * not locked out.
   */
  public boolean canLogin(BUser user)
  {
    // All three must hold. The lockOut flag is only read here, not worked out from bad logins. A
    // null user throws NullPointerException.
    return user.getEnabled() && !user.isExpired() && !user.getLockOut();
  }

  /**
   * Do password expiration and history apply to the user:
   * they do for the station's own users, not for network users
   * whose password is kept elsewhere.
   */
  public boolean canUsePasswordFeatures(BUser user)
  {
    // Only direct children count. Prototypes, whose parent is BUserPrototypes, get false.
    return user.getParent() == this && !user.getNetworkUser();
  }

  /**
   * A user removed from a running service fires a userEvent.
   */
  public void removed(Property property, BValue oldValue, Context context)
  {
    // Only removals fire here. USER_ENABLED_CHANGED is not fired by this method.
    if (isRunning() && oldValue instanceof BUser)
      fireUserEvent(new BUserEvent(BUserEvent.USER_REMOVED, property.getName()));
  }

  /**
   * Called when a user has been modified: give it a new version.
   */
  public void setModified(BUser user)
  {
    // Any change to a user must come through here so its version moves on.
    user.updateVersion();
  }

  /**
   * Get the permissions managers installed as children of the
   * service.  BUser asks them in this order before using its own
   * permissions map.
   */
  public PermissionsManager[] getPermissionsManagers()
  {
    // Managers are in child order. Per PermissionsManager, the first non-null map wins.
    return (PermissionsManager[])getChildren(PermissionsManager.class);
  }

////////////////////////////////////////////////////////////////
// Audit
////////////////////////////////////////////////////////////////

  /**
   * Report a login attempt of the user to the station's auditor.
   */
  public void auditLoginAttempt(boolean success, BUser user, Context cx)
  {
    // With no auditor installed, the attempt is silently not recorded.
    Auditor auditor = Nre.auditor;
    if (auditor == null) return;
    // A service with no slot path (not mounted) audits an empty target.
    String target = getSlotPath() == null ? "" : getSlotPath().toString();
    // The operation is "Login" or "Login Failure". Both the user's slot name and its username are
    // recorded.
    auditor.audit(new AuditEvent(success ? "Login" : "Login Failure", target, user.getName(), null, null, user.getUsername()));
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    // The service is registered under its own type only.
    return new Type[] { TYPE };
  }

  /**
   * Nothing to start; users are plain children.
   */
  public void serviceStarted()
  {
  }

  public void serviceStopped()
  {
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("userService.png");
}
