/*
 * Shows a dialog that lets the user change the daemon's system password, then sends the change
 * over a daemon session. updateSettings builds the dialog through the private constructor. It asks
 * the daemon whether the default password is in use, to decide whether to reveal a red notice, and
 * after OK reads the three password editors. Entries go through local checks (non-blank, then
 * validatePassword with a strength rule), then two daemon round-trips through checkStatus that
 * test the current and the new password, then the match check and finally the update message. Each
 * failure shows an error dialog and returns false.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.nre.auth.SecurityUtil;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonResponseException;
import com.tridium.platform.daemon.message.SystemPasswordMessageAX;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import javax.baja.gx.BColor;
import javax.baja.security.BPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * SystemPasswordPrompt
 *
 */
public class SystemPasswordPrompt
{
  BOptionDialog dialog;
  BLabel noticeLabel;

  /**
   * The three editors and the notice label are created by the constructor and read back by
   * updateSettings after the dialog closes.
   */
  BPasswordFE currentPasswordFE;
  BPasswordFE newPasswordFE1;
  BPasswordFE newPasswordFE2;

  /**
   * Shared by the static methods and the constructor for every user-visible text.
   */
  static Lexicon lex = Lexicon.make("platDaemon");

  /**
   * Returns true only after the update message has been sent, and false on cancel or on any failed
   * check. Runtime exceptions are rethrown unchanged, and checked ones are wrapped in
   * BajaRuntimeException.
   */
  public static boolean updateSettings(BWidget owner, BDaemonSession session)
  {
    try
    {
      // The BNullWidget content is a placeholder, because the constructor replaces it through
      // setContent.
      BOptionDialog dialog = new BOptionDialog(owner,
                                               lex.getText("SystemPasswordPrompt.dlgTitle"),
                                               new BNullWidget(),
                                               BDialog.okCancel,
                                               null, null);

      SystemPasswordPrompt prompt = new SystemPasswordPrompt(dialog);

      boolean usingDefaultPassword;
      try
      {
        // A SystemPasswordMessageAX built without arguments serves as a query, and the reply's
        // "default" attribute is read with false when it is absent. Any failure here counts as
        // "not default", so the prompt still opens with the notice hidden.
        XParser parser = XParser.make(session.getInputStream(new SystemPasswordMessageAX(),
                                                             "text/xml"));
        XElem root = parser.parse();
        usingDefaultPassword = root.getb("default", false);
      }
      catch(Exception unexpected)
      {
        usingDefaultPassword = false;
      }

      if(usingDefaultPassword)
      {
        prompt.noticeLabel.setVisible(true);
      }

      //open dialog
      dialog.setBoundsCenteredOnOwner();
      dialog.open();

      if (dialog.getResult() != BDialog.ok)
      {
        return false;
      }

      // saveValue results are cast to BPassword and may be null, which the check below handles.
      BPassword password = (BPassword) prompt.currentPasswordFE.saveValue();
      BPassword newPassword1 = (BPassword) prompt.newPasswordFE1.saveValue();
      BPassword newPassword2 = (BPassword) prompt.newPasswordFE2.saveValue();

      //check to make sure passwords are valid
      if (password == null || password.getValue().trim().length() == 0 ||
          newPassword1 == null || newPassword1.getValue().trim().length() == 0 ||
          newPassword2 == null || newPassword2.getValue().trim().length() == 0)
      {
        // Values are trimmed before the length test, so an entry of only spaces counts as missing.
        BDialog.error(owner, lex.getText("UserManager.error.fieldRequired"));
        return false;
      }

      // Only the first new entry gets the local rules and the strength check; the second is
      // compared to it later.
      if (!validatePassword(owner, newPassword1, new BPasswordStrength(10, 1, 1, 1, 0)))
      {
        return false;
      }

      //have the daemon check the current password, then the new one
      if (!checkStatus(null, session, new SystemPasswordMessageAX(null, password, true)))
      {
        // Both probes pass true as the last argument, while the real update below passes false.
        // The new password goes in the first slot and the current one in the second, the same
        // order the final message uses.
        BDialog.error(owner, lex.getText("SystemPassword.error.badPassword"));
        return false;
      }
      if (!checkStatus(null, session, new SystemPasswordMessageAX(newPassword1, null, true)))
      {
        BDialog.error(owner, lex.getText("UserManager.error.invalidPasswordDefault"));
        return false;
      }

      //both new password entries must match
      if (!SecurityUtil.equals(newPassword1.getValue(), newPassword2.getValue()))
      {
        // The match check runs only after both daemon probes have succeeded.
        BDialog.error(owner, lex.getText("UserManager.error.passwordMismatch"));
        return false;
      }
      else
      {
        //update message with new password
        session.sendMessage(new SystemPasswordMessageAX(newPassword1, password, false));
        // The success notice appears once sendMessage returns. An exception from sendMessage skips
        // it and leaves through the catch blocks below.
        BDialog.info(owner, lex.getText("UserManager.success.passwordChanged"));
        return true;
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Sends m and records the outcome on m itself. A text/xml reply is parsed into the response, and
   * any other content type, including none, gets a synthetic "success" element. A
   * DaemonResponseException becomes m's error message and any other exception propagates. The
   * result is true exactly when m ends with no error message.
   */
  public static boolean checkStatus(BWidget owner, BDaemonSession session, XmlResponseMessage m) throws Exception
  {
    try
    {
      BDaemonSession.Stream is = (BDaemonSession.Stream)
        session.getInputStream(m, BDaemonSession.DEFAULT_TIMEOUT);
      if (is.getContentType() != null && is.getContentType().equals("text/xml"))
      {
        XParser p = XParser.make(is);
        m.setResponse(p.parse());
      }
      else
      {
        m.setResponse(new XElem("success"));
        is.close();
      }
    }
    catch(DaemonResponseException e)
    {
      m.setErrorMessage(e.getMessage());
    }

    if (m.getErrorMessage() == null)
      return true;
    else
      return false;
  }

  /**
   * Validate a password string, returning true if it's OK
   */
  public static boolean validatePassword(BWidget owner, BPassword password, BPasswordStrength strength)
  {
    // Checks run in this order: null, empty, characters, length, strength, and the first failure
    // shows one error. Example: a 70-character password of letters passes the character loop and
    // then fails the 64-character limit.
    if (password == null)
    {
      BDialog.error(owner, lex.getText("UserManager.error.passwordRequired"));
      return false;
    }

    if (password.getValue().length() < 1)
    {
      BDialog.error(owner, lex.getText("UserManager.error.passwordTooShort"));
      return false;
    }

    char[] chars = password.getValue().toCharArray();

    for (int i = 0; i < chars.length; ++i)
    {
      char ch = chars[i];
      // '!' through '~' is printable ASCII without the space, so spaces, tabs and non-ASCII
      // letters are rejected, and the offending character is inserted into the message.
      if ((ch < '!') || (ch > '~'))
      {
        BDialog.error(owner, lex.getText("UserManager.error.invalidPasswordCharacter",
          new Object[] { String.valueOf(ch)}));
        return false;
      }
    }

    if (chars.length > 64)
    {
      BDialog.error(owner, lex.getText("UserManager.error.passwordTooLong"));
      return false;
    }

    if (strength != null)
    {
      try
      {
        // The strength rule reports failure by throwing, and that exception's localized message is
        // shown as is.
        strength.isPasswordValid(password.getValue());
      }
      catch (Exception x)
      {
        BDialog.error(owner, x.getLocalizedMessage());
        return false;
      }
    }

    return true;
  }

  /**
   * Builds a one-column layout of description, hidden notice and a two-column label/editor grid,
   * then installs it in the dialog with a 6-pixel border.
   */
  private SystemPasswordPrompt(BOptionDialog dialog)
  {
    this.dialog = dialog;

    BGridPane gridPane = new BGridPane(1);

    //Description
    BLabel label = new BLabel(lex.getText("SystemPasswordPrompt.description"), BHalign.left);
    gridPane.add(null, label);

    //Notice (shown only when the default password is in use)
    noticeLabel = new BLabel(lex.getText("SystemPasswordPrompt.defaultNotice"), BHalign.left);
    noticeLabel.setForeground(BColor.red.toBrush());
    // Hidden until updateSettings learns that the default password is in use.
    noticeLabel.setVisible(false);
    gridPane.add(null, noticeLabel);

    //panel for textFields
    BGridPane titlePane = new BGridPane(2);

    currentPasswordFE = new BPasswordFE();
    newPasswordFE1 = new BPasswordFE();
    newPasswordFE2 = new BPasswordFE();

    LabelUtil.addLabelWidgetPair(titlePane, lex.getText("SystemPasswordPrompt.label.currentpassword"), currentPasswordFE);
    LabelUtil.addLabelWidgetPair(titlePane, lex.getText("SystemPasswordPrompt.label.newpassword"), newPasswordFE1);
    LabelUtil.addLabelWidgetPair(titlePane, lex.getText("SystemPasswordPrompt.label.newpassword2"), newPasswordFE2);

    //Put it together
    gridPane.add(null, titlePane);
    dialog.setContent(new BBorderPane(gridPane, 6, 6, 6, 6));
  }

}
