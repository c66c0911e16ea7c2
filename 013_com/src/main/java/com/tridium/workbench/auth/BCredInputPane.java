package com.tridium.workbench.auth;

import javax.baja.security.BICredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Pane that wraps a field editor for credentials and allows them to be read until cleaned, after
 * which reads fail.
 */
public class BCredInputPane
  extends BGridPane
{

  //Sys Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCredInputPane.class);

  /**
   * Leaves editor null, so subclasses must set it or override doGetCredentials.
   */
  protected BCredInputPane()
  {
    super(1);
  }
  
  /**
   * Build credential pane
   */
  public BCredInputPane(BICredentials credentials)
  {
    super(1);

    editor = BWbFieldEditor.makeFor(credentials.asObject());
    editor.loadValue(credentials.asObject());

    this.add(null, editor);
  }

  /**
   * Extracts the credentials from the component, and then destroys all credential data.
   */
  public final BICredentials extractCredentials()
    throws Exception
  {
    BICredentials result = getCredentials();

    // Credentials are read before cleaning, because after cleaning any read throws.
    cleanCredentials();

    return (result);
  }

  /**
   * Get credentials without calling cleanup
   */
  private final BICredentials getCredentials()
    throws Exception
  {
    // Reading after cleaning is an error rather than a null result.
    if (cleaned)
      throw new Exception ("Cannot acquire credentials. Credential data has already been cleaned.");
  
    return (doGetCredentials());    
  }
  
  /**
   * Return the credentials object contained by the data input pane. Do not call Cleanup.
   */
  protected BICredentials doGetCredentials()
    throws Exception
  {
    return (BICredentials)editor.saveValue();
  }

  /**
   * Destroy all credential data.
   */
  public final void cleanCredentials()
  {
    // Cleaning is idempotent: doCleanCredentials runs at most once.
    if (cleaned) return;
    cleaned = true;

    doCleanCredentials();
  }
  
  /**
   * Destroy all credential data.
   */
  protected void doCleanCredentials()
  {
    // Only drops the reference; subclasses holding more data override this to clear it.
    editor = null;
  }
  
  /**
   * The base pane reports false; subclasses may override.
   */
  public boolean getKerbUserState()
  {
    return(false);
  }

  public boolean shouldSaveCredentials()
  {
    return(false);
  }

  public boolean shouldDeleteCredentials()
  {
    return(false);
  }
  public BWbFieldEditor getEditor() { return editor; }

  protected BWbFieldEditor editor;
  private boolean cleaned = false;

}
