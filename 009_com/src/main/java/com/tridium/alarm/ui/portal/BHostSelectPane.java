/*
 * Builds a dialog pane for choosing a station connection: a host ord editor, a port number, a foxs
 * check box, a username and password editor and a check box for saving credentials. Two actions
 * tie these together. Editing the host invokes addressModified, which builds a realm string from
 * host, port and foxs flag, looks up stored credentials for it and loads them into the credentials
 * editor. Toggling foxs invokes foxsModified, which resets the port to that scheme's default.
 * Callers read the chosen values back through the getters, which return a fallback instead of
 * throwing when an editor cannot save its value.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.BUsernameAndPasswordFE;
import com.tridium.workbench.auth.CredentialsList;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;
import com.tridium.workbench.ord.BHostOrdFE;
import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbPlugin;

/**
 * BHostSelectPane is used to select a host and credentials.
 *
 */
public class BHostSelectPane
  extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Action "addressModified"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code addressModified} action.
   * @see com.tridium.alarm.ui.portal.BHostSelectPane#addressModified()
   */
  public static final Action addressModified = newAction(0, null);

  /**
   * Invoke the {@code addressModified} action.
   * @see com.tridium.alarm.ui.portal.BHostSelectPane#addressModified
   */
  public void addressModified() { invoke(addressModified, null, null); }

////////////////////////////////////////////////////////////////
// Action "foxsModified"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code foxsModified} action.
   * @see com.tridium.alarm.ui.portal.BHostSelectPane#foxsModified()
   */
  public static final Action foxsModified = newAction(0, null);

  /**
   * Invoke the {@code foxsModified} action.
   * @see com.tridium.alarm.ui.portal.BHostSelectPane#foxsModified
   */
  public void foxsModified() { invoke(foxsModified, null, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostSelectPane.class);


  ////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BHostSelectPane()
  {
    // With no arguments the pane starts with a null host and takes the foxs flag from the general
    // options, pairing it with port 4911 when set and 1911 when not.
    this(BOrd.NULL, BGeneralOptions.make().getIsDefaultConnectionTypeSsl() ? 4911 : 1911, BGeneralOptions.make().getIsDefaultConnectionTypeSsl());
  }

  public BHostSelectPane(BOrd hostOrd, int port, boolean useFoxs)
  {
    UiLexicon lexicon = UiLexicon.bajaui;

    BLabel logoLabel = new BLabel(logo);
    logoLabel.setValign(BValign.top);

    String title = lexicon.getText("auth.title");
    String description = lexicon.getText("auth.description");
    String labelHost = lexicon.getText("auth.host");
    String labelPort = lexicon.getText("auth.port");
    String labelFoxS = lexicon.getText("auth.foxs");
    String labelAth = lexicon.getText("auth.credentials");
    String labelSave = lexicon.getText("auth.saveCredentials");

    BFont bfont = Theme.widget().getBoldText();

    // connection section
    BGridPane p1 = new BGridPane(2);
    p1.setHalign(BHalign.left);
    p1.add(null, new BLabel(labelHost, bfont));
    hostOrdFE = new BHostOrdFE();

    // The host editor is loaded with facets that switch off ord relativizing and automatic saving
    // of its recent-use list.
    BFacets faceted = BFacets.make("ordRelativize", BBoolean.FALSE, "mruAutoSave", BBoolean.FALSE);
    boolean allowSaveCreds = BGeneralOptions.make().getAllowUserCredentialCaching();
    if (!allowSaveCreds)
    {
      // AuthUtil.saveCredentials is static, so when caching is disallowed this clears the flag for
      // every later reader of AuthUtil, not only this pane. The check box then starts unchecked
      // and disabled.
      AuthUtil.saveCredentials = false;
    }
    saveCredentials = new BCheckBox(labelSave, AuthUtil.saveCredentials);
    saveCredentials.setEnabled(allowSaveCreds);
    hostOrdFE.loadValue(hostOrd, faceted);
    // The link is kept in a field because getHostOrd removes and recreates it. The foxs link below
    // is not kept, since nothing removes it.
    link = linkTo(hostOrdFE, BHostOrdFE.pluginModified, addressModified);

    p1.add(null, hostOrdFE);
    p1.add(null, new BLabel(labelPort, bfont));
    portFE = new BIntegerFE();
    portFE.loadValue(BInteger.make(port));
    p1.add(null, portFE);
    p1.add(null, new BLabel(labelFoxS, bfont));
    useFoxsFE = new BBooleanFE();
    useFoxsFE.loadValue(BBoolean.make(useFoxs));
    p1.add(null, useFoxsFE);
    linkTo(useFoxsFE, BWbPlugin.pluginModified, foxsModified);

    // credentials section
    credentialsEditor = new BUsernameAndPasswordFE();
    credentialsEditor.loadValue(new BUsernameAndPassword());
    BGridPane p2 = new BGridPane(1);
    p2.setHalign(BHalign.left);
    p2.add(null, new BLabel(labelAth, bfont));
    p2.add(null, new BBorderPane(credentialsEditor, 0, 0, 0, 20));

    BGridPane p = new BGridPane(1);
    p.setHalign(BHalign.left);
    p.setRowGap(10);
    p.add(null, p1);
    p.add(null, p2);
    p.add(null, saveCredentials);

    setCenter(new BBorderPane(p, 5, 5, 5, 5));
    // With a preset host, the save box is unchecked when the realm has no stored username, unless
    // the host editor holds the bare ip: ord. Any exception here is printed and construction
    // continues.
    if (hostOrd != BOrd.NULL) {
      String realm = addressToOrdString(getHostOrd(), getPort(), useFoxs);
      BUsernameAndPassword uap = (BUsernameAndPassword)CredentialsList.INSTANCE.lookup(realm);

      try {
        if (!((BOrd) hostOrdFE.saveValue()).equals(BOrd.make("ip:")) && (uap == null || uap.getUsername() == null || uap.getUsername().isEmpty()))
        {
          saveCredentials.setSelected(false);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    // Run once at the end so the credentials editor shows what is stored for the initial realm,
    // replacing the empty value loaded above.
    doAddressModified();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get host name.
   */
  public String getHostString()
  {
    try
    {
      // Gives null, not an exception, when the host editor cannot save its value.
      return hostOrdFE.saveValue().toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Get port number.
   */
  public int getPort()
  {
    try
    {
      return ((BInteger)portFE.saveValue()).getInt();
    }
    catch (Exception e)
    {
      // Falls back to 1911 when the port cannot be read, even if foxs is selected.
      return 1911;
    }
  }

  public boolean getUseFoxs()
  {
    try
    {
      return ((BBoolean)useFoxsFE.saveValue()).getBoolean();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public BOrd getHostOrd()
  {
    try
    {
      // The link is removed while setModified runs so that marking the editor modified cannot
      // invoke addressModified through it, whose handler calls this method again. The link is then
      // recreated and stored, and any failure gives BOrd.NULL.
      this.remove(link);
      hostOrdFE.setModified();
      String realm = addressToOrdString((BOrd)hostOrdFE.saveValue(), getPort(), getUseFoxs());
      link = linkTo(hostOrdFE, BHostOrdFE.pluginModified, addressModified);
      return (BOrd)hostOrdFE.saveValue();
    }
    catch (Exception e)
    {
      return BOrd.NULL;
    }
  }

  /**
   * Get credentials - this is never null.
   */
  public BICredentials getCredentials()
  {
    try
    {
      // A failure to save the editor is printed and replaced by a new empty BUsernameAndPassword.
      BICredentials creds = (BICredentials)credentialsEditor.saveValue();
      BUsernameAndPassword uap = (BUsernameAndPassword)creds;
      return creds;
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return new BUsernameAndPassword();
    }
  }
  
  public boolean getRememberCredentials()
  {
    return saveCredentials.isSelected();
  }
  
  public String getRealm()
  {
    // This is the same key that doAddressModified and the constructor use for CredentialsList
    // lookups.
    return addressToOrdString(getHostOrd(), getPort(), getUseFoxs());
  }

  protected String addressToOrdString(BOrd hostOrd, int port, boolean useFoxs)
  {
      StringBuffer host    = new StringBuffer(hostOrd.toString());
      int   defaultPort;
      
      // For example, an ord printing as ip:hostA with port 1911 and no foxs gives "ip:hostA|fox:".
      // With foxs and port 5000 it gives "ip:hostA|foxs:5000".
      if (useFoxs)
      {
          host.append("|foxs:");
          defaultPort = 4911;
      }
      else
      {
          host.append("|fox:");
          defaultPort = 1911;
      }
      
      // The port is appended only when it differs from the scheme default, so the default port and
      // an explicit entry of the same number give one realm.
      if (port != defaultPort)
      {
          host.append(port);
      }
      
      return host.toString();
  }

  ////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void doAddressModified()
  {
    try
    {
      // Credentials are looked up per host, scheme and non-default port. When nothing is stored,
      // the editor is cleared to an empty value rather than keeping the previous host's entry.
      String realm = addressToOrdString(getHostOrd(), getPort(), getUseFoxs());
      BUsernameAndPassword uap = (BUsernameAndPassword)CredentialsList.INSTANCE.lookup(realm);
      if (uap != null)
      {
        credentialsEditor.loadValue(uap);
      }
      else
      {
        credentialsEditor.loadValue(new BUsernameAndPassword());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void doFoxsModified()
  {
    // Switching the scheme overwrites any port typed earlier with the scheme default. No link ties
    // the port editor to addressModified, so the credentials are not looked up again here.
    if (getUseFoxs())
        portFE.loadValue(BInteger.make(4911));
    else
        portFE.loadValue(BInteger.make(1911));
  }

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BIntegerFE portFE;
  BBooleanFE useFoxsFE;
  
  BHostOrdFE hostOrdFE;
  BLink link = null;
  BUsernameAndPasswordFE credentialsEditor;
  BCheckBox saveCredentials;

  ////////////////////////////////////////////////////////////////
// Icons
////////////////////////////////////////////////////////////////

  public final static BImage logo = BImage.make("module://icons/x32/connect.png");
  public final static BImage keys = BImage.make("module://icons/x16/keys.png");
}
