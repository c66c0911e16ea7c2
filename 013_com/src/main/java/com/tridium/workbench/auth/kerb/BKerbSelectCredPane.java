package com.tridium.workbench.auth.kerb;

import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;

/**
 * Login pane offering the current user's Kerberos ticket or a different account entered through
 * the simple pane's editor, domain list and save box.
 */
public class BKerbSelectCredPane
  extends BKerbSimpleCredPane
{

  public static final Type TYPE = Sys.loadType(BKerbSelectCredPane.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * constructor
   */
  public BKerbSelectCredPane(BICredentials creds, KerberosInfo kInfo)
  {

    BRadioButton buttonNU;
    BGridPane selectPaneNU = null;
    if (creds == null)
    {
      // A null creds argument is replaced with an empty username and password so the editor always
      // has a value to load.
      creds = new BUsernameAndPassword();
    }

    // presumably for the current user
    if (kInfo.getCreds() == null)
    {
      // A current-user Kerberos credential is required; without it the pane refuses to build.
      throw new IllegalArgumentException();
    }
    kCredentials = kInfo.getCreds();

    String username = kCredentials.getUsername();

    curUserCommand = new ToggleCommand(this, "Log in as current user (" + username + ")");
    BRadioButton buttonCur = new BRadioButton(curUserCommand);

    BGridPane selectPaneCurrent = new BGridPane(1);
    selectPaneCurrent.setHalign(BHalign.left);
    selectPaneCurrent.add(null, new BBorderPane(buttonCur, 0, 0, 0, 10));


    /*  Build pane for new user option */
    newUserCommand = new CredToggleCommand(this, this, "Log in as different user");


    buttonNU = new BRadioButton(newUserCommand);

    selectPaneNU = new BGridPane(1);
    selectPaneNU.setHalign(BHalign.left);
    selectPaneNU.add(null, buttonNU);

    // Builds the shared editor, domain list and save box; these fields must exist before the
    // toggle commands are invoked.
    selectPaneNU.add(null, buildSimpleKerbPane(creds, kInfo));
    BGridPane selectOptions = new BGridPane(1);
    selectOptions.setHalign(BHalign.left);
    selectOptions.add(null, new BBorderPane(selectPaneNU, 0, 0, 0, 10));

    this.add(null, selectPaneCurrent);
    this.add(null, selectOptions);

    // The group makes the two options mutually exclusive, so exactly one of the commands reports
    // selected.
    ToggleCommandGroup mutex = new ToggleCommandGroup();
    mutex.add(newUserCommand);
    mutex.add(curUserCommand);
    // Current user is the default choice when the pane opens.
    curUserCommand.setSelected(true);

  }

  /**
   * Extract the credentials from this field editor.
   *
   * @return the credentials or null if user cancelled
   */
  protected BICredentials doGetCredentials()
    throws Exception
  {
    BICredentials curCred = null;
    if (curUserCommand.isSelected())
    {
      curCred = kCredentials;
      // Marks the ticket as in use so doCleanCredentials leaves it intact.
      preserveKerberosTicket = true;
    }
    else if (newUserCommand.isSelected())
    {
      // Returns null only when neither option is selected.
      curCred = (BICredentials)editor.saveValue();
    }
    return curCred;
  }

  /**
   * Destroy the current user's Kerberos ticket unless it was chosen
   * for login, then release the credentials and the editor.
   */
  protected void doCleanCredentials()
  {
    if (!preserveKerberosTicket)
    {
      // The ticket is destroyed whenever the current-user option was not taken, including when
      // credentials were never requested.
      kCredentials.destroyTicket();
    }
    kCredentials = null;
    editor = null;
  }

  /**
   * Get the information on the kerberos user. Note that this can only return
   * true if newUserCommand is selected and the domain is set to Ldap authentication.
   *
   * @return true if the user has entered a kerberos user.
   */
  public boolean getKerbUserState()
  {
    // True only for the other-account option with the realm or LDAP item chosen; the Station item
    // gives false.
    return (newUserCommand.isSelected() && domainList.getSelectedItem().equals(ldapDomainItem));
  }

  //////////////////////////////////////////////////////////////////
  // Credential Cache Methods
  //////////////////////////////////////////////////////////////////

  /**
   * Whether or not to save credentials
   *
   * @return true if new user selected and save password checked
   */
  public boolean shouldSaveCredentials()
  {
    // Caching applies only to typed credentials, never to the current user's ticket.
    return (newUserCommand.isSelected() && saveCredBox.isSelected());
  }

  /**
   * Whether or not to delete credentials
   *
   * @return True if new user is select and save password unchecked
   */
  public boolean shouldDeleteCredentials()
  {
    return (newUserCommand.isSelected() && (!saveCredBox.isSelected()));
  }


  /**
   * Enables the credential editor, save check box and domain list
   * while the other account option is selected.
   */
  static class CredToggleCommand
    extends ToggleCommand
  {
    private final BKerbSelectCredPane owner;

    CredToggleCommand(BKerbSelectCredPane owner, BWidget parent, String text)
    {
      super(parent, text);
      this.owner = owner;

    }

    /**
     * Runs on each toggle, keeping the editor writable, the save box enabled and the drop-down
     * open only while this option is selected; the save box also needs caching allowed in the
     * general options.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      boolean caching = BGeneralOptions.make().getAllowUserCredentialCaching();
      owner.editor.setReadonly(!isSelected());
      if (owner.saveCredBox != null)
      {
        owner.saveCredBox.setEnabled(isSelected() && caching);
      }
      if (owner.domainList != null)
      {
        owner.domainList.setDropDownEnabled(isSelected());
      }
      return null;
    }

  }

  private ToggleCommand newUserCommand;
  private ToggleCommand curUserCommand;
  private BKerberosCredentials kCredentials;
  private boolean preserveKerberosTicket = false;

}
