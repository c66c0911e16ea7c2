package com.tridium.workbench.auth;

import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.util.ThrowableUtil;
import com.tridium.workbench.auth.kerb.KerberosInfo;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.NHyperlinkInfo;

import java.security.PrivilegedAction;

import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.util.UiLexicon;
import javax.baja.nre.util.TextUtil;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * AuthUtil prompts the user for authentication credentials
 * and handles opening connections.
 */
public class AuthUtil
{
////////////////////////////////////////////////////////////////
// AuthUtil
////////////////////////////////////////////////////////////////

  /**
   * Prompt the user for login credentials such as username
   * and password.  The specified shell is blocked until
   * the challenge session is resolved one way or another.
   * Credentials are extracted into the underlying fox session.
   *
   * @return true if a retry attempt should be made, false
   * if the authentication attempt should be aborted.
   */
  public static boolean challenge(BWidget parent, AuthenticationException challenge)
  {
    // Passes false so the save option follows the workbench caching setting.
    return challenge(parent, challenge, false);
  }
  
  /**
   * Prompt the user for login credentials such as username
   * and password.  The specified shell is blocked until
   * the challenge session is resolved one way or another.
   * Credentials are extracted into the underlying fox session.
   * 
   * @param showSaveOption When true the password save dialog option
   * will be shown even when credential caching is not allowed by
   * workbench options.
   * 
   * @return true if a retry attempt should be made, false
   * if the authentication attempt should be aborted.
   */
  public static boolean challenge(BWidget parent, AuthenticationException challenge, boolean showSaveOption)
  {
    if (challenge == null)
    {
      return false;
    } else {
      AuthenticationRealm realm = challenge.getAuthenticationRealm();
      
      FoxMessage msg = null;
      // Only a FoxAuthenticationException carries the station's message; any other cause leaves
      // msg null.
      Throwable cause = challenge.getCause();
      if (cause instanceof FoxAuthenticationException)
        msg = ((FoxAuthenticationException)cause).data;
      
      return challenge(parent, realm, showSaveOption, msg);
    }
  }
  
  /**
   * Prompt the user for login credentials such as username
   * and password.  The specified shell is blocked until
   * the challenge session is resolved one way or another.
   * Credentials are extracted into the underlying fox session.
   *
   * @return true if a retry attempt should be made, false
   * if the authentication attempt should be aborted.
   */
  public static boolean challenge(BWidget parent, AuthenticationRealm realm)
  {
    return challenge(parent, realm, false, null);
  }
  
  /**
   * Prompt the user for login credentials such as username
   * and password.  The specified shell is blocked until
   * the challenge session is resolved one way or another.
   * Credentials are extracted into the underlying fox session.
   * 
   * @param showSaveOption When true the password save dialog option
   * will be shown even when credential caching is not allowed by
   * workbench options.
   * 
   * @return true if a retry attempt should be made, false
   * if the authentication attempt should be aborted.
   */
  public static boolean challenge(BWidget parent, 
                                  AuthenticationRealm realm, 
                                  boolean showSaveOption, 
                                  FoxMessage msg)
  {
    // proposed credentials from fox session or cache
    BICredentials creds = getCredentials(realm);
    
    // open the dialog
    String title = UiLexicon.bajaui().getText("auth.title");
    
    // This static flag is shared with connect() and open(), which return its last value. When
    // caching is disallowed, the save option starts off. Otherwise it starts on only if this realm
    // already has an entry in the credentials list.
    if (!BGeneralOptions.make().getAllowUserCredentialCaching())
    {
      saveCredentials = false;
    } 
    else
    {
      saveCredentials = hasSavedCredentials(realm);  // default save state to true if a password has been previously saved.
    }
      
    KerberosInfo info = null;
    
    // Always made, so the login pane gets a KerberosInfo even for non-Kerberos schemes.
    info = new KerberosInfo();

    if (realm.getAuthenticationScheme().contains("kerberos"))
    {
      try
      {
        // A null msg or a message without an "ldap" entry throws here. The empty catch then leaves
        // info without a realm or credentials, and the dialog still opens.
        String kerbRealm = msg.getMessage("ldap").getString("kerberosRealm");
        info.setRealm(kerbRealm);
        if (realm instanceof BFoxSession)
          info.setStationName(((BFoxSession)realm).getStationName());
        BKerberosCredentials kerberosCreds = getCurrentKerberosCredentials();
        
        // Existing Kerberos credentials are offered only if they belong to the realm the station
        // names and have not expired.
        if ((kerberosCreds != null)
          && (kerbRealm.equals(kerberosCreds.getRealm()))
          && (!kerberosCreds.isExpired()))
        {
          info.setCreds(kerberosCreds);
        }
      }
      catch (Exception e)
      {
      }
    }

    BWbLoginPane pane = new BWbLoginPane(realm, showSaveOption, info);
    
    int ret = BDialog.open(parent, title, pane, BDialog.OK_CANCEL);
    if (ret == BDialog.CANCEL) 
    {
      // Cancel clears anything typed into the pane and aborts with no retry.
      pane.getCredInputPane().cleanCredentials();
      return false;
    }
    
    // extract credentials from input pane - any errors we abort the
    // login attempt, but keep prompting them for retry until resolved
    // or they cancel
    try
    {
      creds = pane.getCredInputPane().extractCredentials();
    }
    catch(Exception e)
    {
      // An extraction failure is shown to the user and ends this attempt. The caller decides
      // whether to challenge again.
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null) cause.printStackTrace();
      String title2 = UiLexicon.bajaui().getText("dialog.error");
      BDialog.error(parent, title2, e.getMessage(), e);
      return false;
    }
    
    // are we supposed to save their preferences?
    if (pane.getCredInputPane().shouldSaveCredentials())
    {
      saveCredentials = true;
      // Saving and deleting both rewrite the credentials file straight away.
      saveCredentials(realm.getAuthenticationRealmName(), creds);
    } 
    else 
    {
      if (pane.getCredInputPane().shouldDeleteCredentials())
      {
        saveCredentials = false;
        removeCredentials(realm.getAuthenticationRealmName());
      }
    }
    
    // With the Kerberos option chosen, username "user1" is sent as "kerberos:user1", keeping the
    // same password.
    kerberosUser = pane.getCredInputPane().getKerbUserState();
    if (kerberosUser)
    {
      if (creds instanceof BUsernameAndPassword)
      {
        BUsernameAndPassword bUsrAndPwd = (BUsernameAndPassword)creds;
        String newUsername = "kerberos:" + bUsrAndPwd.getUsername();    
        creds = new BUsernameAndPassword(newUsername, bUsrAndPwd.getPassword());
      }
    }
    
    // otherwise cool, give credentials to underlying fox session
    realm.setCredentials(creds);
    
    return true;   // try again
  }
  
  /**
   * Obtains the default initiator GSS credential, or null if unavailable.
   */
  static class ExtractGSSCredentialAction implements PrivilegedAction {
  	
    public Object run() {
      try {
        return GSSManager.getInstance().createCredential(
          GSSCredential.INITIATE_ONLY);
      } 
      catch(GSSException e) {
      }

      return null;
    }
  }
  
  /**
   * Logs in through the named JAAS entry and turns any default GSS credential into
   * BKerberosCredentials. Returns null if login fails or no credential is available. The login
   * context is always logged out afterwards.
   */
  public static BKerberosCredentials getCurrentKerberosCredentials()
  {
    BKerberosCredentials kerberosCreds = null;
    KerberosConfig config = new KerberosConfig(true, true);
    LoginContext context = null;
    try
    {
      context = new LoginContext("com.tridium.workbench.auth.AuthUtil", null, null, config);
      context.login();        
      GSSCredential cred = (GSSCredential)Subject.doAs(context.getSubject(), new ExtractGSSCredentialAction());          
      
      if (cred != null)
      {                  
        kerberosCreds = new BKerberosCredentials(cred);                  
      }
      else
      {
        kerberosCreds = null;
      }      
    }
    catch (LoginException e)
    {
      kerberosCreds = null;  
    }
    finally
    {
      try
      {
        context.logout();                
      }
      catch (LoginException e)
      {        
      }        
    }    
    
    return kerberosCreds;
  }
  
////////////////////////////////////////////////////////////////
// Connect
////////////////////////////////////////////////////////////////

  /**
   * Open dialog to specify a connection, then hyperlink the
   * shell to the resulting ord.  Returns false if canceled
   * or failed, otherwise the current save credentials state.
   */
  public static boolean connect(BWidget parent, BCnxHandler[] cnxHandlers)
  {
    // open dialog
    BCnxConfigPane dialog = new BCnxConfigPane(cnxHandlers);
    String title = UiLexicon.bajaui().get("auth.connect", "Connect");
    int ret = BDialog.open(parent, title, dialog, BDialog.OK_CANCEL);
    // Anything but OK, including closing the dialog, drops the handlers and reports failure.
    if (ret != BDialog.OK) 
    {      
      dialog.clearCnxHandlers();
      return false;
    }
    
    // save
    BOrd ord = null;
    try
    {
      BCnxHandler cnxHandler = dialog.saveCnxHandler();      
      // The security of the chosen handler becomes the default connection type for later dialogs.
      BGeneralOptions.make().setIsDefaultConnectionTypeSsl(cnxHandler.isSecure());
      cnxHandler.saveCnx();
      ord = cnxHandler.toHyperlink().normalize();
      dialog.clearCnxHandlers();
    }
    catch(Exception e)
    {
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null) cause.printStackTrace();
      String title2 = UiLexicon.bajaui().getText("dialog.error");
      BDialog.error(parent, title2, e.getMessage(), e);
      return false;
    }
    
    // The hyperlink carries empty credentials, so the session is challenged for real credentials
    // when it connects.
    BUsernameAndPassword newCred = new BUsernameAndPassword();

    // now hyperlink to that ord
    BWidgetShell shell = parent.getShell();
    if (shell instanceof BNiagaraWbShell)
      ((BNiagaraWbShell)shell).hyperlink(new NHyperlinkInfo(ord, BHyperlinkMode.replace, true, newCred));
    
    // Returns the save flag as last set by challenge() or open(), not anything chosen in this
    // dialog.
    return saveCredentials;
  }
  
////////////////////////////////////////////////////////////////
// Open
////////////////////////////////////////////////////////////////

  /**
   * Give each registered BIAuthResponseHandler a chance to
   * process the authentication failure.  Return true if one
   * of them handled it.
   */
  public static boolean handleAuthResponse(AuthenticationException aex, BWidgetShell shell, BICredentials creds)
  {
    // Handlers are tried in registry order, and the first one that accepts and processes the
    // failure wins.
    TypeInfo[] infos = Sys.getRegistry().getTypes(BIAuthResponseHandler.TYPE.getTypeInfo());
    for (int i = 0; i < infos.length; i++)
    {
      TypeInfo info = infos[i];
      // Interfaces and abstract types cannot be instantiated, so they are skipped.
      if (info.isInterface() || info.isAbstract()) continue;
      BIAuthResponseHandler handler = (BIAuthResponseHandler)info.getInstance();
      try
      {
        if (handler.canAccept(aex, creds))
          if(handler.processResponse(aex, shell, creds))
            return true;
      }
      catch (AbstractMethodError ex) 
      { 
        // A handler built against an older interface may lack one of these methods. It is logged
        // and skipped so the remaining handlers still run.
        log.message("Skipping unsupported BIAuthResponseHandler: ", ex); 
      }
    }
    
    return false;
  }
  
  /**
   * Open dialog to specify host/credentials to connect to
   * or open a resource for the specified scheme.  If the 
   * user selects the save credentials check box, then the 
   * credentials are added to the cache.  Errors are reported
   * in a dialog; return false if the operation fails or is
   * canceled.
   */
  public static boolean open(BWidget parent, OpenHandler h)
  {
    // open dialog
    BOpenPane dialog = h.makeOpenPane();
    int ret = BDialog.open(parent, h.title, dialog, BDialog.OK_CANCEL);
    if (ret != BDialog.OK) return false;
    
    // save 
    BICredentials newCreds = null;
    String realm = null;
    BOrd ord = null;
    try
    {
      // editor
      newCreds = (BICredentials)dialog.credentialsEditor.saveValue();
      
      // host
      dialog.saveAddress();
      dialog.host.saveHistory();
      
      // realm and hyperlink
      realm = h.toAuthenticationRealm();
      ord = h.toHyperlink().normalize();
    }
    catch(Exception e)
    {
      Throwable cause = ThrowableUtil.getCause(e);
      if (cause != null) cause.printStackTrace();
      String title = UiLexicon.bajaui().getText("dialog.error");
      BDialog.error(parent, title, e.getMessage(), e);
      return false;
    }

    // The checkbox decides whether the entry for this realm is added or removed. With no realm,
    // the cache is left alone.
    saveCredentials = dialog.saveCredentials.isSelected();
    if (realm != null)
    {
      if (saveCredentials)
        saveCredentials(realm, newCreds);
      else
        removeCredentials(realm);
    }
      
    // now hyperlink to that ord
    BWidgetShell shell = parent.getShell();
    if (shell instanceof BNiagaraWbShell)
    {
      BNiagaraWbShell niagaraShell = (BNiagaraWbShell)shell;
      niagaraShell.hyperlink(new NHyperlinkInfo(ord, BHyperlinkMode.replace, true, newCreds));
      // The tree is synced only if the hyperlink produced an active target.
      if (niagaraShell.getActiveOrdTarget() != null)
        ((BNiagaraWbShell)shell).syncTree();
    }
    return saveCredentials;
  }
  
  public static boolean hasSavedCredentials(AuthenticationRealm realm)
  {
    String key = realm.getAuthenticationRealmName();
    BICredentials creds = CredentialsList.INSTANCE.lookup(key);
 
    if (creds != null)
      return true;
    
    return false;
  }
  
  public static BICredentials getCredentials(AuthenticationRealm realm)
  {
    // The session's own credentials are copied so that edits do not change the live session
    // object.
    BICredentials creds = realm.getCredentials();
    if (creds == null)
    {
      String key = realm.getAuthenticationRealmName();
      creds = CredentialsList.INSTANCE.lookup(key);
      if (creds == null) 
        creds = realm.makeCredentials();
      // don't copy since make defaults, otherwise clone
    }
    else
    {
      creds = (BICredentials)((BValue)creds).newCopy();
    }
    return creds;
  }
  
  public static void saveCredentials(String realm, BICredentials creds)
  {
    // Kerberos credentials are never written to the credentials list.
    if (creds instanceof BKerberosCredentials)
      return;
      
    // add to credentials file
    CredentialsList.INSTANCE.put(realm, creds);
    
    saveCredentials();
  }
  
  public static void removeCredentials(String realm)
  {
    CredentialsList.INSTANCE.remove(realm);
    saveCredentials();
  }
  
  public static void manageCredentials(BWidget parent, String title)
  {
    // The manager edits a copy, so Cancel discards every change. Only OK copies the result back
    // and writes the file.
    CredentialsList temp = new CredentialsList(CredentialsList.INSTANCE);
    BCredentialsManager edit = new BCredentialsManager(parent, temp);
    if (BDialog.open(parent, title, edit, BDialog.OK_CANCEL) == BDialog.OK)
    {
      CredentialsList.INSTANCE.copyFrom(temp);
      saveCredentials();
    }
  }
  
  public static void saveCredentials()
  {
    try
    {
      // A failed write is logged, and the in-memory list keeps the change.
      CredentialsList.INSTANCE.save();
    }
    catch (Exception e)
    {
      log.error("Cannot save credentials list", e);
    }
  }

////////////////////////////////////////////////////////////////
// SSO
////////////////////////////////////////////////////////////////
  
  /**
   * Resolve credentials for single sign on by reusing the
   * credentials of a connected session in a shared realm.
   */
  public static boolean resolveSSO(AuthenticationException aex)
  {
    
    // fox only
    if (!(aex.getCause() instanceof FoxAuthenticationException))
      return false;
    FoxAuthenticationException fex = (FoxAuthenticationException) aex.getCause();

    // iterate over current sessions
    BFoxSession cur = null;
    // A candidate session is any open session whose station advertises a realm shared with the
    // failing station. The most recently connected one is chosen, and its credentials are reused.
    BFoxSession[] sessions = BFoxSession.list();
    
    // extract remote SSO sources
    String[] realms =  extractSSO(fex.session.getRemoteHello());
    // A station that advertises no realms never takes part in SSO.
    if (realms.length == 0) return false;
    
    // find the most recently connected session
    for (int i=0; i<sessions.length; ++i)
    {
      
      // if not within SSO realms
      if (!inSSORealm(sessions[i], realms))
        continue;
      
      // find candidate that is most recent
      if ((cur == null) || sessions[i].getConnection().getLastConnectTime().isAfter(cur.getConnection().getLastConnectTime()))
        cur = sessions[i];
    }
    
    // no candidate
    if (cur == null)
      return false;
    
    // we can use same credentials
    aex.getAuthenticationRealm().setCredentials(cur.getCredentials());
    return true;
  }
  
  private static boolean inSSORealm(BFoxSession session, String[] realms)
  {
    FoxSession fox = session.getConnection().session();
    // A session with no live fox session has no remote hello to compare, so it cannot match.
    if (fox == null)
      return false;
      
    String[] target = extractSSO(fox.getRemoteHello());
    if (target.length == 0)
      return false;
      
    for (int i=0; i<target.length; ++i)
    {
      // skip me
      if (target[i].length() == 0)
        continue;
      
      // match
      for (int j=0; j<realms.length; ++j)
      {
        if (target[i].equals(realms[j])) return true;
      }
    }
    return false;
  }

  private static String[] extractSSO(FoxMessage fox)
  {
    if (null==fox)
      return new String[0];

    // return the list of realms advertised by the remote end
    String realms;
    // The "realms" value is split on SSO_SEP and trimmed, so "siteA; siteB" gives {"siteA",
    // "siteB"}. A null message or missing key gives an empty array.
    if ((realms = fox.getString("realms", null)) != null)
      return TextUtil.splitAndTrim(realms, SSO_SEP);
    return new String[0];
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static final char SSO_SEP = ';';

  static
  {
    if (!BGeneralOptions.make().getAllowUserCredentialCaching())
      saveCredentials = false;
  }

  public static boolean saveCredentials = false;
  public static boolean kerberosUser = false;
  final static BImage icon = BImage.make("module://icons/x32/keys.png");
  final static Log log = Log.getLog("workbench.auth");    
  
////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  /**
   * Handler for Open dialog
   */
  public static class OpenHandler
  {
    public OpenHandler(String title, String description, BHost host, String sessionSchemeName, int defSessionPort, BICredentials creds)
    {
      this(title, description, host, sessionSchemeName, defSessionPort, creds, null);
    }
    
    public OpenHandler(String title, String description, BHost host, String sessionSchemeName, int defSessionPort, BICredentials creds, String[] tunnelGateways)
    {
      this.title = title;
      this.description = description;
      // With a null host, hostOrd stays null, and addressToOrd() will then throw.
      if (host != null) this.hostOrd = host.getAbsoluteOrd();
      this.sessionScheme = sessionSchemeName;
      this.defaultPort = defSessionPort;
      this.port = defSessionPort;
      this.credentials = creds;
      this.tunnelAuthorities = tunnelGateways;
    }
    
    public BOpenPane makeOpenPane()
    {
      return new BOpenPane(this);
    }
    
    public BOrd toHyperlink()
    {
      return BOrd.make(addressToOrd());
    }

    public String toAuthenticationRealm()
    {
      return addressToOrd();
    }
    
    /**
     * This string is both the hyperlink and the key in the credentials list. For example, hostOrd
     * "ip:h", scheme "fox", port 5000 with default 4911, and tunnels {"a", "b"} give
     * "ip:h|fox:5000/a/b". At the default port, the number is left out: "ip:h|fox:/a/b".
     */
    protected String addressToOrd()
    {
      String s = hostOrd.toString() + "|" + sessionScheme + ":";
      if (port != defaultPort) s += port;
      
      if (tunnelAuthorities != null)
      {
        s += "/" + TextUtil.join(tunnelAuthorities, '/');
      }
      
      return s;
    }
    
    public String title;
    public String description;
    public BICredentials credentials;
    public BOrd hostOrd;
    public String sessionScheme;
    public int port;
    public int defaultPort;    
    public String[] tunnelAuthorities = null;
  }
  
}
