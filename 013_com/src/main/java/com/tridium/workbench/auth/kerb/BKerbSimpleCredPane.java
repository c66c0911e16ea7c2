/*
 * Builds a Kerberos login pane from a credential field editor, a domain drop-down and a
 * save-credentials check box, nested in indented single-column grid panes. buildSimpleKerbPane is
 * the one builder, and it sets the shared editor, domainList, domain label strings and saveCredBox
 * fields. It must run before getKerbUserState, which compares the selected drop-down entry with
 * the LDAP label. The no-argument constructor builds nothing.
 */
package com.tridium.workbench.auth.kerb;

import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.BSaveCredInputPane;
import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.security.BICredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BKerbSimpleCredPane
  extends BSaveCredInputPane
{

  public static final Type TYPE = Sys.loadType(BKerbSimpleCredPane.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Default Constructor
   */
  public BKerbSimpleCredPane()
  {

  }

  /**
   * Constructor for simple cred pane. Adds the credential editor,
   * domain list and save check box.
   */
  public BKerbSimpleCredPane(BICredentials creds, KerberosInfo kInfo)
  {
    add(null, buildSimpleKerbPane(creds, kInfo));
  }


  /**
   * Common pane used by both simple and select Kerb credential panes
   */
  protected BGridPane buildSimpleKerbPane(BICredentials creds, KerberosInfo kInfo)
  {
    // Label for the save credentials check box
    String saveLabel = UiLexicon.bajaui().getText("auth.saveCredentials");
    // The editor is chosen for the credentials object's own type and starts with its current
    // values, so creds must not be null.
    editor = BWbFieldEditor.makeFor(creds.asObject());
    editor.loadValue(creds.asObject());
    domainList = new BListDropDown();

    stationDomainItem = buildStationString(kInfo);
    ldapDomainItem = buildLdapString(kInfo);

    // The LDAP label is added first and preselected, so getKerbUserState reports true until the
    // user picks the station entry.
    domainList.getList().addItem(ldapDomainItem);
    domainList.getList().addItem(stationDomainItem);
    domainList.setSelectedItem(ldapDomainItem);

    BGridPane kIdPane = new BGridPane(2);
    kIdPane.add(null, new BLabel("Domain"));
    kIdPane.add(null, new BBorderPane(domainList, 0, 0, 0, 30));

    // The box starts checked or unchecked from AuthUtil.saveCredentials but stays disabled when
    // user credential caching is turned off in the general options.
    boolean caching = BGeneralOptions.make().getAllowUserCredentialCaching();
    saveCredBox = new BCheckBox(saveLabel, AuthUtil.saveCredentials);
    saveCredBox.setEnabled(caching);

    BGridPane gridForBorder = new BGridPane(1);
    gridForBorder.setHalign(BHalign.left);
    gridForBorder.add(null, editor);
    gridForBorder.add(null, kIdPane);
    gridForBorder.add(null, saveCredBox);

    BGridPane grid2 = new BGridPane(1);
    grid2.setHalign(BHalign.left);
    grid2.add(null, new BBorderPane(gridForBorder, 0, 0, 0, 10));
    return grid2;
  }

  /*
   * Used by both select and simple
   */
  private String buildStationString(KerberosInfo kInfo)
  {
    String retStr;
    String userStationName = kInfo.getStationName();
    if (userStationName != null)
    {
      // A station name of S1, for example, yields the label "Station (S1)".
      retStr = "Station (" + userStationName + ")";
    }
    else
    {
      retStr = "Station";
    }
    return retStr;
  }

  /*
   * Used by both select and simple
   */
  private String buildLdapString(KerberosInfo kInfo)
  {
    String ldapLabel = null;
    // A null kInfo or a null realm both fall back to the fixed "LDAP" label.
    if (kInfo != null)
    {
      ldapLabel = kInfo.getRealm();
    }
    if (ldapLabel == null)
    {
      ldapLabel = "LDAP";
    }
    return ldapLabel;
  }

  /*
   * Returns true if the LDAP (Kerberos) domain is selected.
   */
  public boolean getKerbUserState()
  {
    return (domainList.getSelectedItem().equals(ldapDomainItem));
  }


  /**
   * These stay null until buildSimpleKerbPane runs.
   */
  protected BListDropDown domainList;
  protected String stationDomainItem;
  protected String ldapDomainItem;
}
