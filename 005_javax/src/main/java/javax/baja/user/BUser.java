package javax.baja.user;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.user.BUserPasswordConfiguration;

import javax.baja.category.BCategoryMask;
import javax.baja.license.LicenseException;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.NavFileDecoder;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

public class BUser
   extends BComponent
   implements BIStatus, Context
{
  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }
  public static final Property fullName = newProperty(0, "", null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public static final Property enabled = newProperty(0, true, null);

  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }
  public static final Property expiration = newProperty(0, BAbsTime.NULL, BFacets.make("fieldEditor", "wbutil:ExpirationFE"));

  public boolean getLockOut() { return getBoolean(lockOut); }
  public void setLockOut(boolean v) { setBoolean(lockOut, v, null); }
  public static final Property lockOut = newProperty(1, false, null);

  public BPermissionsMap getPermissions() { return (BPermissionsMap)get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);

  public String getLanguage() { return getString(language); }
  public void setLanguage(String v) { setString(language, v, null); }
  public static final Property language = newProperty(0, "", BFacets.make("fieldWidth", BInteger.make(6)));

  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }
  public static final Property email = newProperty(256, "", null);

  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }
  public static final Property password = newProperty(256, BPassword.DEFAULT, BFacets.make("fieldEditor", "wbutil:UserPasswordFE"));

  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
  public static final Property facets = newProperty(256, BFacets.NULL, BFacets.make("fieldEditor", "wbutil:UserFacetsFE"));

  public BOrd getNavFile() { return (BOrd)get(navFile); }
  public void setNavFile(BOrd v) { set(navFile, v, null); }
  public static final Property navFile = newProperty(0, BOrd.NULL, null);

  public String getPrototypeName() { return getString(prototypeName); }
  public void setPrototypeName(String v) { setString(prototypeName, v, null); }
  public static final Property prototypeName = newProperty(0, "", BFacets.make("fieldEditor", BString.make("workbench:UserPrototypeFE")));

  public boolean getNetworkUser() { return getBoolean(networkUser); }
  public void setNetworkUser(boolean v) { setBoolean(networkUser, v, null); }
  public static final Property networkUser = newProperty(0, false, BFacets.make("fieldEditor", "wbutil:NetworkUserFE"));

////////////////////////////////////////////////////////////////
// version
////////////////////////////////////////////////////////////////

  /**
   * Version changes when a BUser is modified.
   */
  public String getVersion() { return getString(version); }
  public void setVersion(String v) { setString(version, v, null); }
  public static final Property version = newProperty(5, "", null);

  /**
   * Version of the prototype user used to prototype this user
   */
  public String getPrototypeVersion() { return getString(prototypeVersion); }
  public void setPrototypeVersion(String v) { setString(prototypeVersion, v, null); }
  public static final Property prototypeVersion = newProperty(5, "", null);

////////////////////////////////////////////////////////////////
// cellPhoneNumber
////////////////////////////////////////////////////////////////

  public String getCellPhoneNumber() { return getString(cellPhoneNumber); }
  public void setCellPhoneNumber(String v) { setString(cellPhoneNumber, v, null); }
  public static final Property cellPhoneNumber = newProperty(256, "", null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void clearLockOut() { invoke(clearLockOut, null, null); }
  public static final Action clearLockOut = newAction(0, null);

  public void setModified() { invoke(setModified, null, null); }
  public static final Action setModified = newAction(0, null);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);
  private static final BIcon icon = BIcon.std("user.png");

  /**
   * Flag 1 is added to permissions and expiration before checkAdmin runs, so the admin is created
   * with a super user map and no expiration.
   */
  static BUser makeAdmin()
  {
    BUser user = new BUser();
    user.setFlags(permissions, user.getFlags(permissions) | 1);
    user.setFlags(expiration, user.getFlags(expiration) | 1);
    user.checkAdmin();
    return user;
  }

  static BUser makeGuest()
  {
    BUser user = new BUser();
    user.setEnabled(false);
    user.checkGuest();
    return user;
  }

  private void checkAdmin()
  {
    // Resetting only when the values differ avoids a set that would fire another changed callback,
    // which would call this method again.
    if (!getExpiration().isNull())
      setExpiration(BAbsTime.NULL);
    if (!getPermissions().isSuperUser())
      setPermissions(BPermissionsMap.SUPER_USER);
  }

  static final Log log = Log.getLog("sys.service");

  /**
   * Does nothing until the user is running, so the license is read only once the station is up;
   * the outcome is cached in static fields and shared by every BUser.
   */
  private void checkGuest()
  {
    if (!isRunning()) return;

    if (checkLicense)
    {
      try
      {
        // Any failure to read the license counts as not licensed, which keeps the guest disabled
        // and read only.
        guestLicensed = Sys.getLicenseManager().getFeature("tridium", "station").getb("guestEnabled", false);
      }
      catch (LicenseException e)
      {
        guestLicensed = false;
      }
      checkLicense = false;
      if (!guestLicensed && log.isTraceOn())
        log.trace("Guest user account not licensed. Guest user is disabled.");
    }

    BComplex p = getParent();
    Property propInParent = getPropertyInParent();
    if (guestLicensed)
    {
      if ((p != null) && (propInParent != null))
      {
        int flags = p.getFlags(propInParent);
        // Flags 4 and 1 on the guest slot in its parent are cleared when licensed and set when
        // not, so they track the license state on every check.
        if ((flags & 4) != 0) flags &= ~4;
        if ((flags & 1) != 0) flags &= ~1;
        p.setFlags(propInParent, flags);
        // Every property of the guest is made writable again here, matching the read only state
        // set in the unlicensed branch.
        Flags.setAllReadonly(this, false, null);
      }
    }
    else
    {
      // The guest is disabled before it is locked down, because setAllReadonly would otherwise
      // leave an enabled but uneditable account.
      if (getEnabled())
        setEnabled(false);

      if ((p != null) && (propInParent != null))
      {
        int flags = p.getFlags(propInParent);
        if ((flags & 4) == 0) flags |= 4;
        if ((flags & 1) == 0) flags |= 1;
        p.setFlags(propInParent, flags);
        Flags.setAllReadonly(this, true, null);
      }
    }
  }


  private static volatile boolean    checkLicense   = true;
  private static           boolean    guestLicensed  = false;

////////////////////////////////////////////////////////////////
// Username
////////////////////////////////////////////////////////////////

  /**
   * Get the slot name scrubbed of escapes as the username.
   */
  public String getUsername()
  {
    String s = getName();
    if (s == null) return "";
    return SlotPath.unescape(s);
  }

////////////////////////////////////////////////////////////////
// Expiration
////////////////////////////////////////////////////////////////

  /**
   * Return if the expiration has passed as determined
   * by Clock.millis().  Note that a null (empty) time means
   * the account will never expire.
   */
  public boolean isExpired()
  {
    return isExpired(getExpiration());
  }

  /**
   * Static worker for isExpired().
   */
  public static boolean isExpired(BAbsTime at)
  {
    // A null time means the account never expires; otherwise it is expired once its millis are
    // strictly below Clock.millis().
    if (at.isNull()) return false;

    return at.getMillis() < Clock.millis();
  }

////////////////////////////////////////////////////////////////
// HomePage
////////////////////////////////////////////////////////////////

  /**
   * Get the ord of this user's home page.
   * This is worked out by parsing the navFile ord property.
   * If no navFile is defined, then DEFAULT_HOME_PAGE is returned.
   */
  public BOrd getHomePage()
  {
    // Any failure to load or decode the nav file is printed and ignored, so a broken navFile falls
    // back to DEFAULT_HOME_PAGE and never throws.
    try
    {
      BOrd navFile = getNavFile();
      if (!navFile.isNull())
        return NavFileDecoder.load(navFile).getRootNode().getOrdInSession();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return DEFAULT_HOME_PAGE;
  }
  final static BOrd DEFAULT_HOME_PAGE = BOrd.make("station:|slot:/");

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  public final Context getBase() { return null; }
  public final BUser getUser() { return this; }
  public final BObject getFacet(String name) { return getFacets().get(name); }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  /**
   * Status bits reflect whether the account is disabled,
   * expired or locked out due to too many bad logins.
   */
  public BStatus getStatus()
  {
    // Bit values: disabled 1, expired 2, locked out 8; for example, a disabled and locked out user
    // gives 9.
    int bits = 0;
    if (!getEnabled())
      bits |= 1;
    if (isExpired())
      bits |= 2;
    if (getLockOut())
      bits |= 8;
    return BStatus.make(bits);
  }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  /**
   * Callback when authentication succeeds for this user.
   */
  public void authenticateOk(BUserService service)
  {
    authFailTimes.clear();
  }

  /**
   * Callback when authentication fails for this user.
   */
  public void authenticateFailed(BUserService service)
  {
    if (!service.getLockOutEnabled()) return;

    // add another bad login to the queue
    BAbsTime now = BAbsTime.now();
    authFailTimes.enqueue(now);

    // calculate start of the lock out window
    BAbsTime windowStart = now.subtract(service.getLockOutWindow());

    // purge any old bad logins outside the window
    while(((BAbsTime)authFailTimes.peek()).isBefore(windowStart))
      authFailTimes.dequeue();

    // if we are greater than or equal to max bad logins, then lock out
    if (authFailTimes.size() >= service.getMaxBadLoginsBeforeLockOut())
    {
      setLockOut(true);
      // Clearing the fail times here means that after the lock out expires the count starts from
      // zero, so one more bad login does not lock the account again at once.
      authenticateOk(service); // flush fail times
      // The scheduled clearLockOut is the only path back to an unlocked state besides an explicit
      // action; fwStarted schedules it again after restart because the schedule is not persisted.
      Clock.schedule(this, service.getLockOutPeriod(), clearLockOut, null);
    }
  }

  /**
   * Implementation of the clearLockOut action.
   */
  public void doClearLockOut()
  {
    setLockOut(false);
  }

  /**
   * Times of the bad login attempts within the lock out window.
   * If enough of them pile up without a good login, the account
   * is locked out.  Once we get a good login, the queue is flushed.
   */
  Queue authFailTimes = new Queue();

////////////////////////////////////////////////////////////////
// Permissions
////////////////////////////////////////////////////////////////

  /**
   * Get the permissions map for this user.
   */
  private final BPermissionsMap getPermissionsMap(BIProtected target)
  {
    // if parent is a user service, then ask permissions manager
    if (getParent() instanceof BUserService)
    {
      // Managers are asked in array order and the first non null map wins; if none answers, or the
      // parent is not a user service, the user's own permissions property is used.
      PermissionsManager[] managers = ((BUserService)getParent()).getPermissionsManagers();
      for(int i=0; i<managers.length; ++i)
      {
        BPermissionsMap map = managers[i].getPermissionsMap(this, target);
        if (map != null) 
          return map;
      }
    }

    // otherwise use permissions map in user's permissions property
    return getPermissions();
  }

  /**
   *  Get the permissions on this user.  This method takes into
   *  account the user of the context.  If that user is a different
   *  user object, then:
   *    <ul>
   *    <li>no access is granted without admin read</li>
   *    <li>the write bit is masked off without admin write</li>
   *    <li>a non-superuser gets further bits masked off
   *        on a superuser account</li>
   *    </ul>
   */
  public BPermissions getPermissions(Context ctx)
  {
    BPermissions perms = super.getPermissions(ctx);
    BUser owner = (ctx != null) ? ctx.getUser() : null;
    // A null context or a context with no user returns the inherited permissions unchanged.
    if (owner == null) return perms;
    if (owner != this)
    {
      // if old permissions restrict reading this user, then 
      // deny any access to this user
      if (!perms.hasAdminRead())
        return BPermissions.none;

      // if old permissions restrict writing this user
      // then mask off the write bit
      if (!perms.hasAdminWrite())
        perms = BPermissions.make(perms.getMask() & ~2);

      // a non-superuser owner gets reduced rights on a superuser
      else
      if (getPermissions().isSuperUser() && !owner.getPermissions().isSuperUser())  
      {
        // Mask bits 0x20 and 2 are removed for a non super user owner on a super user account;
        // this runs only when admin write is held, since the branch above already removed bit 2
        // otherwise.
        perms = BPermissions.make(perms.getMask() & ~0x20);
        perms = BPermissions.make(perms.getMask() & ~2);
      }
    }
    return perms;
  }

  /**
   *  Get the permissions assigned to this user for a given resource,
   *  based on the target's applied categories and the user's
   *  permissions map.
   */
  public BPermissions getPermissionsFor(BIProtected target)
  {
    // get applied category mask
    BCategoryMask mask = target.getAppliedCategoryMask();
    
    // if not mounted within a hierarchy, and has null category
    // mask, then we always grant full access (any user)
    if (target instanceof BComponent &&
        !((BComponent)target).isMounted() &&
        mask.isNull())
    {
        return BPermissions.all;
    }

    // get explicit permissions map assigned to user
    BPermissionsMap explicitPermissionsMap = getPermissions();

    // if user doesn't have "superuser" permission map
    // assigned to him, then delegate to PermissionManagers
    BPermissionsMap limitingPermissionsMap = explicitPermissionsMap;
    // A super user map is used directly; only other users go through the permissions managers.
    if (!explicitPermissionsMap.isSuperUser()) limitingPermissionsMap = getPermissionsMap(target);
    
    // now compute permissions based on the target's
    // categories and the limiting permissions map
    BPermissions permissions = limitingPermissionsMap.getPermissions(mask);
    
    // check if the user should get operator read.
    // if the permission map gives the user any deep or 
    // category access to the component, then the user
    // should get operator rights (i.e. can see operator proxies)
    if (!permissions.hasOperatorRead())
    {
      // Operator read is granted if the map gives any permission at all on the deep category mask
      // of the component or space root, so users can reach operator items below.
      BComponent node = null;
      if (target instanceof BComponent)
        node = (BComponent)target;
      else if (target instanceof BComponentSpace)
        node = ((BComponentSpace)target).getRootComponent();
      // Targets that are neither a component nor a space never reach node, which stays null only
      // in that case.
      if (target instanceof BComponent || target instanceof BComponentSpace)
      {
        BCategoryMask deep = ((ComponentSlotMap)node.fw(1)).getDeepOrCategoryMask();
        BPermissions dp = limitingPermissionsMap.getPermissions(deep);
        if (dp.getMask() != 0) permissions = BPermissions.operatorRead;
      }
    }
    
    // if the target's parent is a user, then check
    // against that user instead
    if (target instanceof BComplex)
    {
      // A slot value held by a user is judged as the user itself, so the super user rule below
      // also covers the user's child components.
      BComplex p = ((BComplex)target).getParent();
      if (p instanceof BUser)
      {
        target = (BIProtected)p;
      }
    }
    
    // a non-superuser gets reduced rights on another
    // user that has superuser permissions
    if (target instanceof BUser)
    {
      BUser remote = (BUser)target;
      // The same masks as in getPermissions(Context) apply here, so a non super user cannot gain
      // those bits on a super user, though a super user keeps them on itself.
      if (remote != this && !limitingPermissionsMap.isSuperUser() && remote.getPermissions().isSuperUser())
      {
        permissions = BPermissions.make(permissions.getMask() & ~0x20);
        permissions = BPermissions.make(permissions.getMask() & ~2);
      }
    }

    return permissions;
  }

  /**
   * Check that the user has the specified permissions for the
   * specified target (throws PermissionException if not).
   */
  public void check(BIProtected target, BPermissions test)
    throws PermissionException
  {
    BPermissions realized = getPermissionsFor(target);
    // The exception message holds the realized permissions followed by the requested ones.
    if (!realized.has(test))
      throw new PermissionException(realized + " < " + test);
  }

  /**
   * Check read access, using operator permissions
   * for operator slots and admin permissions otherwise.
   */
  public void checkRead(BComponent c, Slot slot)
  {
    if (Flags.isOperator(c, slot))
      check(c, BPermissions.operatorRead);
    else
      check(c, BPermissions.adminRead);
  }

  /**
   * Check write access, using operator permissions
   * for operator slots and admin permissions otherwise.
   */
  public void checkWrite(BComponent c, Slot slot)
  {
    // Changing the permissions of a super user requires the caller to be a super user, checked
    // before any operator or admin check.
    if ((c instanceof BUser) && slot.equals(BUser.permissions))
    {
      if (((BUser)c).getPermissions().isSuperUser() && !getPermissions().isSuperUser() ) // not a superuser
        throw new PermissionException("SuperUser required");
    }
  
    if (Flags.isOperator(c, slot))
      check(c, BPermissions.operatorWrite);
    else
      check(c, BPermissions.adminWrite);
  }

  /**
   * Check invoke access, using operator permissions
   * for operator slots and admin permissions otherwise.
   */
  public void checkInvoke(BComponent c, Slot slot)
  {
    if (Flags.isOperator(c, slot))
      check(c, BPermissions.operatorInvoke);
    else
      check(c, BPermissions.adminInvoke);
  }
  
////////////////////////////////////////////////////////////////
// lifecycle
////////////////////////////////////////////////////////////////
  
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      case 11: // started
        fwStarted();
        break;
        
      case 13: // descendants started
        fwDescendantsStarted();
        break;
        
      case 2: // changed
        BComponentSpace space = getComponentSpace();
        // Changed callbacks run only with no component space or when the space fires direct
        // callbacks, so spaces that do not leave password conversion and admin rules untouched.
        if (space == null || space.fireDirectCallbacks()) fwChanged((Property)a, (Context)b);
        break;
    }
    // The base class still gets every id, including the ones handled above.
    return super.fw(id, a, b, c, d);
  }

  private final void fwStarted()
  {
    // ensure admin has admin privilege and can't expire
    BComplex p = getParent();
    if (p instanceof BUserService)
    {
      // The users named "admin" and "guest" inside a user service are rechecked at start and after
      // every change, so their rules cannot be undone by editing.
      if (getName().equals("admin"))
        checkAdmin();
      else
      if (getName().equals("guest"))
        checkGuest();
      
      if (getLockOut()) // Put user back in scheduler
      {
        BRelTime lockOutPeriod = ((BUserService)p).getLockOutPeriod();
        Clock.schedule(this, lockOutPeriod, clearLockOut, null);
      }           
    }
    else
    {
      // A user outside a user service has no lock out period to schedule, so any lock out is
      // dropped at start.
      if (getLockOut())
        setLockOut(false);
    }
    
    // check if new
    if (getVersion().length() == 0) 
      updateVersion();
  }

  private final void fwDescendantsStarted() {}

  private final void fwChanged(Property prop, Context cx)
  {
    // ensure admin has admin privilege and can't expire
    BComplex p = getParent();
    if (p instanceof BUserService)
    {
      if (getName().equals("admin"))
        checkAdmin();
      else
      if (getName().equals("guest"))
        checkGuest();

      // The conversion writes the password with the pwConverted context; without this check, that
      // write would fire another changed callback and convert again.
      if (prop.equals(password) && cx != pwConverted)
      {
        convertToPbkdf2Password();
      }

      if (prop.equals(enabled) && ((BUserService)p).isRunning())
        ((BUserService)p).fireUserEvent(new BUserEvent(BUserEvent.USER_ENABLED_CHANGED, getName()));
    }

    // Changing the prototype name clears the prototype version, but only once running, so values
    // loaded at start stay as they are.
    if (isRunning() && prop.equals(prototypeName))
    {
      setPrototypeVersion("");
    }
  }

////////////////////////////////////////////////////////////////
// Display
////////////////////////////////////////////////////////////////

  public String toString(Context cx) { return getUsername(); }

  /**
   * Get the icon for the component.
   */
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// password history
////////////////////////////////////////////////////////////////

  private final BUserPasswordConfiguration getPasswordConfig()
  {
    return (BUserPasswordConfiguration)getMixIn(BUserPasswordConfiguration.TYPE);
  }

  private final void updatePasswordHistory()
  {
    BUserService service = (BUserService)this.getParent();
    if (service.canUsePasswordFeatures(this) == false) return;
    BUserPasswordConfiguration pwConfig = getPasswordConfig();
    if (pwConfig == null) return;
    pwConfig.passwordModified();
  }

  public static final Context pwConverted = new BasicContext()
  {
    // Identity equality makes this context match only itself, which lets fwChanged recognize its
    // own conversion write.
    public final boolean equals(Object obj) { return this == obj; }
    public final String toString() { return "Context.pwConverted"; }
  };

  boolean convertToPbkdf2Password()
  {
    BPassword pw = getPassword();
    // Only reversible encodings can yield the plain value needed to rehash, so hashed passwords
    // are left as they are and false is returned.
    if (pw.getPasswordEncoder().isReversible())
    {
      // History is updated before the new value is set, so the configuration records the change
      // for the password being replaced.
      updatePasswordHistory();
      set("password", BPassword.make(pw.getValue(), "pbkdf2hmacsha256/text"), pwConverted);
      return true;
    }

    return false;
  }

////////////////////////////////////////////////////////////////
// Version
////////////////////////////////////////////////////////////////

  /**
   * Implementation of the setModified action.
   */
  public void doSetModified()
  {
    // hook into parent userService's setModified() method if available
    BComponent parent = (BComponent)getParent();
    // Within a user service the service handles the version change; elsewhere the user sets its
    // own version.
    if(parent instanceof BUserService)
    {
      ((BUserService)parent).setModified(this);
    }    
    else
    {
      // if we are not in the userService - then push out a new version at the
      // user level
      updateVersion();
    }
  }

  /**
   * Update the version to the station name and the current time.
   */
  public void updateVersion()
  {
    String stationName = "";
    // Without a station the version begins with an empty name, for example ":1700000000000".
    if (Sys.getStation() != null) stationName = Sys.getStation().getStationName();
    StringBuffer sb = new StringBuffer();
    sb.append(stationName).append(':').append(System.currentTimeMillis());
    setVersion(sb.toString());
  }
}
