/*
 * Edits a BUsernameAndPassword through a text field for the username and a BPasswordFE for the
 * password, laid out as label/field rows in a two-column grid. The grid is built once, on the
 * first load, and only with rows for properties whose flags are not hidden; later loads only
 * refresh the field values. Edits in either field fire setModified through links made when the
 * grid is built, and saving writes the visible fields back into the object passed in.
 */
package com.tridium.workbench.auth;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * Editor for username and password credentials.
 */
public class BUsernameAndPasswordFE
  extends BCredentialsEditor
{
////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Type TYPE = Sys.loadType(BUsernameAndPasswordFE.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
//  Setup
////////////////////////////////////////////////////////////////

  public void setUsernameReadonly(boolean set)
  {
    // Disables the username field outright; doSetReadonly instead keeps it enabled and only
    // toggles whether it can be edited.
    username.setEnabled(!set);
  }

  protected void doSetReadonly(boolean set)
  {
    // Re-enables the username in case setUsernameReadonly disabled it, so read-only here means the
    // text stays enabled but cannot be edited; the password editor keeps its own read-only flag.
    username.setEnabled(true);
    username.setEditable(!set);
    password.setReadonly(set);
  }

////////////////////////////////////////////////////////////////
//  Presentation
////////////////////////////////////////////////////////////////

  boolean built = false;
  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    // Any object that is not a BUsernameAndPassword fails this cast with a ClassCastException.
    BUsernameAndPassword upw = (BUsernameAndPassword)obj;
    Property pUsername = upw.getProperty("username");
    Property pPassword = upw.getProperty("password");

    // The grid and its links are created once; without the flag each load would add another set of
    // rows and another link firing setModified.
    if (!built)
    {
      built = true;

      UiLexicon lex = UiLexicon.bajaui();
      Theme.widget().getBoldText();
      BGridPane p = new BGridPane(2);
      p.setHalign(BHalign.left);
      p.setColumnGap(20);
      // A hidden username gets no row, and the same flag check guards the value loads below and
      // doSaveValue, so a hidden field is neither shown nor written.
      if (!Flags.isHidden(upw, pUsername))
      {
        p.add(null, new BLabel(lex.getText("auth.username")));
          p.add(null, username);
        linkTo(null, username, BTextField.textModified, setModified);
      }
      if (!Flags.isHidden(upw, pPassword))
      {
        // On the first pass the password is loaded here and again below; later passes only use the
        // load below.
        password.loadValue(upw.getPassword());
        p.add(null, new BLabel(lex.getText("auth.password")));
          p.add(null, password);
        linkTo(null, password, BPasswordFE.pluginModified, setModified);
      }
      setContent(p);
    }

    // An empty username turns off hiding of the password length; nothing here sets it back, so the
    // setting stays for later loads on this instance.
    if (upw.getUsername().length()==0)
      password.setHidePasswordLength(false);

    if (!Flags.isHidden(upw, pUsername))
      username.setText(upw.getUsername());
    if (!Flags.isHidden(upw, pPassword))
      password.loadValue(upw.getPassword());
  }

  /**
   * Only fields that are not hidden are written back, so hidden values keep their stored text.
   */
  protected BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    // Sets properties on the passed object itself and returns that same object, not a copy.
    BUsernameAndPassword upw = (BUsernameAndPassword)obj;
    if (!Flags.isHidden(upw, upw.getProperty("username")))
      upw.set(BUsernameAndPassword.username, BString.make(username.getText()), cx);
    if (!Flags.isHidden(upw, upw.getProperty("password")))
      upw.set(BUsernameAndPassword.password, (BPassword)password.saveValue(), cx);
    return upw;
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  BTextField username = new BTextField();
  /**
   * Both field widgets exist from construction, so setUsernameReadonly and doSetReadonly can run
   * before any value is loaded.
   */
  BPasswordFE password = new BPasswordFE();
}
