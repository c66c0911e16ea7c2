/*
 * Shows a modal dialog that asks for a new password twice and returns it from open, or null if the
 * user cancels or closes the window. The constructor builds a header, a message area listing the
 * strength rules, two password fields and OK/Cancel buttons. Every text change in either field
 * fires setModified through a link. doSetModified then enables OK only when both fields match and
 * the text passes the BPasswordStrength check. OK stores the confirm field's text in password
 * before closing, and open reads it once the modal open call returns.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.workbench.auth.BCnxConfigPane;

import javax.baja.gx.BImage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

/**
 * <code>BPasswordResetDialog</code> is the dialog used to allow the user to specify a new password
 * during login.
 * 
 */
public class BPasswordResetDialog extends BDialog
{

////////////////////////////////////////////////////////////////
//  Actions
////////////////////////////////////////////////////////////////  

  public static final Action okButtonPressed=newAction(0,new BWidgetEvent(),null);
  
  /**
   * Each action wrapper calls invoke, which runs the matching do-method, here doOkButtonPressed.
   */
  public void okButtonPressed(BWidgetEvent event)
  {
    invoke(okButtonPressed,event,null);
  }

  public static final Action cancelButtonPressed=newAction(0,new BWidgetEvent(),null);
  
  public void cancelButtonPressed(BWidgetEvent event)
  {
    invoke(cancelButtonPressed,event,null);
  }
  
  /**
   * Linked from both fields' textModified topic, so each edit re-validates the pair.
   */
  public static final Action setModified=newAction(0,new BWidgetEvent(),null);
  
  public void setModified(BWidgetEvent event)
  {
    invoke(setModified,event,null);
  }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BPasswordResetDialog.class);

////////////////////////////////////////////////////////////////
// Static Methods
////////////////////////////////////////////////////////////////
  
  private static Lexicon lex = Lexicon.make("workbench");
  private static Lexicon bajaLex = Lexicon.make("baja");
  
  private static final BImage logo = 
    BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

  protected BButton okButton;
  protected BButton cancelButton;
  
  /**
   * Stays null unless OK is pressed, so open returns null after cancel or a window close.
   */
  private BPassword password = null;
  private BPasswordField passwordField = null;
  private BPasswordField confirmField = null;
  
  private BPasswordStrength strength = null;
  private String errMsg = null;
  
  /**
   * Show a dialog box to retrieve a password.
   * 
   * @param owner the parent widget for this dialog.
   * @param strength the password strength rules the new password must satisfy.
   * @param errMsg an error message to show, or null for none.
   */
  public static BPassword open(BWidget owner, BPasswordStrength strength, String errMsg)
  {
    BPasswordResetDialog dialog = new BPasswordResetDialog(owner, strength, errMsg);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getPassword();
  }

////////////////////////////////////////////////////////////////
// Ctor
////////////////////////////////////////////////////////////////
  
  private BPasswordResetDialog(BWidget owner, BPasswordStrength strength, String errMsg)
  {
    // The true flag makes the dialog modal, which is what lets open read the result right after
    // dialog.open.
    super(owner,"Reset Password", true);
    this.errMsg = errMsg;
    this.strength = strength;
    setContent(buildDialog());
    setDefaultButton(okButton);
    // If the empty string already meets the strength rules, OK starts enabled, since both empty
    // fields match and doSetModified would enable it anyway; otherwise it stays disabled. This
    // overrides the disabled state set in buildButtons, so the content must be built first.
    try
    {
      strength.isPasswordValid("");
      okButton.setEnabled(true);
    }
    catch(Exception e)
    {
      okButton.setEnabled(false);
    }
  }
  
  /**
   * Build the dialog's components.
   */
  private BWidget buildDialog()
  {
    BEdgePane dialog = new BEdgePane();
    dialog.setTop(buildHeader());
    dialog.setCenter(buildContent());
    return dialog;
  }
  
////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////// 

  private BWidget buildHeader()
  {
    return new BWizardHeader(
      BCnxConfigPane.logo,
      getTitle(),
      "Set new account password");
  }
  
  private BWidget buildContent()
  {
    BGridPane content = new BGridPane(1);
    content.setHalign(BHalign.fill);
    content.setColumnAlign(BHalign.fill);
    BGridPane messages = new BGridPane(1);
    messages.setHalign(BHalign.fill);
    messages.setColumnAlign(BHalign.fill);
    // The caller's message comes first, tagged with the "error" style class.
    if(errMsg != null)
    {
      BLabel errorMsg = new BLabel(errMsg, BHalign.left);
      StyleUtils.addStyleClass(errorMsg, "error");
      messages.add(null, errorMsg);
    }
    messages.add(null, new BLabel(bajaLex.getText("user.password.change.message"), BHalign.left));
    String passwordRules = getPasswordRulesMessage();
    // The rules heading and list appear only when at least one minimum is positive; with no rules
    // the message is an empty string.
    if(passwordRules.length() > 0)
    {
      messages.add(null, new BLabel(bajaLex.getText("user.password.notStrong"), BHalign.left));
      messages.add(null, new BLabel(passwordRules, BHalign.left));
    }
    content.add(null, new BBorderPane(messages, 0, 0, 7, 0));
    content.add(null, buildBody());
    content.add(null, buildButtons());
    return new BBorderPane(content, 7, 30, 7, 30);
  }
  
  private BWidget buildBody()
  {
    BGridPane body = new BGridPane(2);
    body.setRowGap(5);
    body.setColumnGap(5);
    body.setColumnAlign(BHalign.left);
    body.setStretchColumn(1);
    body.add(null, new BLabel(lex.get("password.field.password", "Password")));
    // Both fields are assigned inside the add calls because doSetModified and doOkButtonPressed
    // read them later.
    body.add(null, passwordField = new BPasswordField());
    body.add(null, new BLabel(lex.get("password.field.confirm", "Confirm")));
    body.add(null, confirmField = new BPasswordField());
    linkTo(null, passwordField, BPasswordField.textModified, setModified);
    linkTo(null, confirmField, BPasswordField.textModified, setModified);
    return body;
  }
  
  private String getPasswordRulesMessage()
  {
    // Produces one " - " line per positive minimum, each ending in a newline; for example, minimum
    // length 8 and 1 digit give two lines whose lexicon texts receive "8" and "1" as their single
    // argument. Minimums of zero or less are omitted.
    StringBuffer buf = new StringBuffer();
    if(strength.getMinimumLength() > 0)
    {
      buf.append(" - ").append(bajaLex.getText("user.password.notLongEnough", new String[] { strength.getMinimumLength() + "" })).append("\n");
    }
    if(strength.getMinimumDigits() > 0)
    {
      buf.append(" - ").append(bajaLex.getText("user.password.notEnoughDigits", new String[] { strength.getMinimumDigits() + "" })).append("\n");
    }
    if(strength.getMinimumLowerCase() > 0)
    {
      buf.append(" - ").append(bajaLex.getText("user.password.notEnoughLowerCase", new String[] { strength.getMinimumLowerCase() + "" })).append("\n");
    }
    if(strength.getMinimumUpperCase() > 0)
    {
      buf.append(" - ").append(bajaLex.getText("user.password.notEnoughUpperCase", new String[] { strength.getMinimumUpperCase() + "" })).append("\n");
    }
    if(strength.getMinimumSpecial() > 0)
    {
      buf.append(" - ").append(bajaLex.getText("user.password.notEnoughSpecial", new String[] { strength.getMinimumSpecial() + "" })).append("\n");
    }
    return buf.toString();
  }
  
  private BWidget buildButtons()
  {
    BGridPane buttons = new BGridPane(2);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setUniformColumnWidth(true);
    // OK starts disabled here; the constructor may enable it once the empty password has been
    // tested.
    buttons.add(null, okButton=new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    // Named links route each button's actionPerformed to its action.
    linkTo("linkA",okButton,BButton.actionPerformed,okButtonPressed);
    okButton.setEnabled(false);
    buttons.add(null, cancelButton=new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    linkTo("linkC",cancelButton,BButton.actionPerformed,cancelButtonPressed);    
    return new BBorderPane(buttons, 7, 0, 0, 0);
  }
  
////////////////////////////////////////////////////////////////
// Getters and Setters
////////////////////////////////////////////////////////////////  

  public void windowClosing(BWindowEvent event)
  {
    // Closing the window only closes the dialog and leaves password unset, so open returns null.
    close();
  }

  public BPassword getPassword()
  {
    return password;
  }
  
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  { 
    // Reads the confirm field; OK is enabled only while both fields are equal, so either field
    // gives the same text.
    password = BPassword.make(confirmField.getText());
    close();
  }
  
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  public void doSetModified(BWidgetEvent event)
  {
    try
    {
      // Both conditions must hold: identical text and a strength check that throws nothing.
      if(passwordField.getText().equals(confirmField.getText()) && isStrongPassword(passwordField.getText()))
      {
        okButton.setEnabled(true);
      }
      else
      {
        okButton.setEnabled(false);
      }
    }
    catch(Exception e)
    {
      // An unexpected error is printed and the button keeps its previous enabled state.
      e.printStackTrace();
    }
  }
  
  private boolean isStrongPassword(String password)
  {
    // isPasswordValid signals failure by throwing, so any exception counts as a weak password.
    try
    {
      strength.isPasswordValid(password);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }
  
}
