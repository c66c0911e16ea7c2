package com.tridium.workbench.auth;

import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.security.BICredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.util.UiLexicon;

/**
 * BSaveCredInputPane is the plugged login Pane that provides
 * credential input by the login manager.
 */
public class BSaveCredInputPane extends BCredInputPane
{

  protected BCheckBox saveCredBox;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Type TYPE = Sys.loadType(BSaveCredInputPane.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BSaveCredInputPane - Constructor
////////////////////////////////////////////////////////////////
  protected BSaveCredInputPane() { }

  /**
   * The checkbox starts from AuthUtil.saveCredentials, but it can only be changed when the general
   * options allow user credential caching.
   */
  public BSaveCredInputPane(BICredentials credentials)
  {
    super(credentials);
    String saveCredentialsTxt = UiLexicon.bajaui().getText("auth.saveCredentials");
    boolean userCredentialSavingEnabled = BGeneralOptions.make().getAllowUserCredentialCaching();

    saveCredBox = new BCheckBox(saveCredentialsTxt, AuthUtil.saveCredentials);
    saveCredBox.setEnabled(userCredentialSavingEnabled);
    
    // A null name lets the container pick the child slot name, so the checkbox follows the
    // parent's editor.
    add(null, saveCredBox);
  }

////////////////////////////////////////////////////////////////
// BSaveCredInputPane - Form-Specific Credential methods
////////////////////////////////////////////////////////////////
  protected BICredentials doGetCredentials() throws Exception
  {
    // The cast relies on the editor built by the parent producing a BICredentials.
    return (BICredentials)editor.saveValue();
  }

  protected void doCleanCredentials()
  {
    // After cleanup the editor is gone, so doGetCredentials would fail if called again.
    editor = null;
  }

////////////////////////////////////////////////////////////////
// BSaveCredInputPane - getKerbUserState
////////////////////////////////////////////////////////////////
  /**
   *
   * @return true/false, indicating whether the kerberos option is enabled
   * In this pane, this method always returns false because Kerberos isn't supported.
   */
  @Override
  public boolean getKerbUserState()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// BSaveCredInputPane - Should/Delete
////////////////////////////////////////////////////////////////
  public boolean shouldSaveCredentials() { return (saveCredBox.isSelected()); }
  /**
   * Exactly one of save and delete is true at any time, both set by the single checkbox.
   */
  public boolean shouldDeleteCredentials() { return (!saveCredBox.isSelected()); }

}
