/*
 * Asks the user which parts of a certificate to export and collects the passwords needed for its
 * private key. The static show method builds the dialog for one of three key modes, opens it and
 * returns the BExportResponse left in closeResult, or null when Cancel was pressed. The key mode
 * decides at build time which controls exist: there is no key section for KEY_MODE_NONE, and the
 * CA password field and reuse checkbox are added only for KEY_MODE_CA. Every checkbox and password
 * field is linked to setModified, whose handler enables the dependent controls and the OK button.
 * The OK handler then turns the control states into the response.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * The <code>BCertExportDialog</code> class provides a 
 * dialog which prompts the user for certificate export options.
 */

public class BCertExportDialog
  extends BCertViewDialog
{
  /**
 * Returns a BExportResponse object containing the response
 * made by the user in the modal export dialog. The return value
 * will be null if the user canceled the dialog.
 * 
 * @param owner the owning widget of the dialog.
 * @param cert the certificate to be exported.
 * @param keyMode one of KEY_MODE_NONE, KEY_MODE_SERVER, or KEY_MODE_CA.
 * @return a BExportResponse object.
 * @throws Exception
 */
  public static BExportResponse show(
    BWidget owner, 
    NX509Certificate cert, 
    int keyMode)
    throws Exception
  {
    // The constructor builds all content from keyMode. getResult is read only after open returns,
    // and it stays null unless OK was pressed.
    BCertExportDialog dialog = new BCertExportDialog(owner,cert,keyMode);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getResult();
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

/*-
  class BCertExportDialog
  {
    public static final Action setModified = newAction(0,new BWidgetEvent(),null);
    public static final Action cancelButtonPressed = newAction(0,new BWidgetEvent(),null);
  }
 -*/

/*+
 ------------BEGIN BAJA AUTO GENERATED CODE------------
+*/
/*@ $com.tridium.platcrypto.ui.BCertExportDialog(1810663364)1.0$ @*/

  //region Action "setModified"
  
  /**
   * Slot for the <code>setModified</code> action.
   * @see com.tridium.platcrypto.ui.BCertExportDialog#doSetModified
   */
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the <code>setModified</code> action.
   * @see com.tridium.platcrypto.ui.BCertExportDialog#doSetModified
   */
  public void setModified(BWidgetEvent event) { invoke(setModified, event, null); }

  //endregion Action "setModified"
  
  //region Action "cancelButtonPressed"
  
  /**
   * Slot for the <code>cancelButtonPressed</code> action.
   * @see com.tridium.platcrypto.ui.BCertExportDialog#doCancelButtonPressed
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the <code>cancelButtonPressed</code> action.
   * @see com.tridium.platcrypto.ui.BCertExportDialog#doCancelButtonPressed
   */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  //endregion Action "cancelButtonPressed"
  
  //region Type
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertExportDialog.class);

  //endregion Type


  /*+
   ------------END BAJA AUTO GENERATED CODE--------------
  +*/
  public static final int KEY_MODE_NONE = 0;
  public static final int KEY_MODE_SERVER = 1;
  public static final int KEY_MODE_CA = 2;
  /**
   * Icon for the private key header, taken from the lexicon key key.x32.icon with the lock image
   * path given as the default.
   */
  protected static BImage pkLogo =
      BImage.make(lex.get("key.x32.icon","module://icons/x32/lock.png"));

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BCheckBox exportCertCheckBox;
  protected BCheckBox exportPkCheckBox;
  protected BLabel caPasswordLbl;
  protected BPasswordField caPassword;
  protected BCheckBox reusePasswordCheckBox;
  protected BCheckBox encryptPrivateKeyCheckBox;
  protected BPasswordField exportedPassword;
  protected BPasswordField exportedConfirmPassword;
  protected BLabel exportedPasswordLbl;
  protected BLabel exportedConfirmPasswordLbl;
  protected BButton cancelButton;
  /**
   * Written only by the OK and Cancel handlers. initDefaults starts it as null, so it stays null
   * unless doOkButtonPressed runs.
   */
  protected BExportResponse closeResult;
  /**
   * One of the KEY_MODE constants. It is read while building, so the constructor must set it
   * before buildDialog, and both handlers read it again.
   */
  protected int keyMode;

////////////////////////////////////////////////////////////////
// UI
////////////////////////////////////////////////////////////////

  /**
   *  Wraps buildCertPane, buildKeyPane (unless no key is exported) and buildButtons
   */
  protected BWidget buildDialog() throws Exception
  {
    // In KEY_MODE_NONE no key controls are created. doSetModified reads them, and in that mode its
    // only linked source, the certificate checkbox, is disabled.
    BEdgePane dp = new BEdgePane();
    dp.setTop(this.buildCertPane());
    if (keyMode != KEY_MODE_NONE)
      dp.setCenter(this.buildKeyPane());
    dp.setBottom(this.buildButtons());
    return dp;
  }

  protected BWidget buildCertPane() throws Exception
  {
    BEdgePane cp = new BEdgePane();
    cp.setTop(new BWizardHeader(logo,
                                lex.getText("cert.export.dialog.certificate"),
                                ""));
    BGridPane gp = new BGridPane(1);
    gp.setHalign(BHalign.fill);

    // Starts selected. The link lets doSetModified disable OK when neither this box nor the
    // private key box is selected.
    exportCertCheckBox = new BCheckBox(lex.getText("cert.export.cert.exportcert"),true);
    gp.add(null,exportCertCheckBox);
    this.linkTo("linkA",exportCertCheckBox,
                BCheckBox.actionPerformed,setModified);
    // The certificate view from the base class sits below the checkbox in the same single-column
    // grid.
    gp.add(null,super.buildBody());
    if (keyMode == KEY_MODE_NONE)
    {
      // With no key section below it, the bottom inset is 0 instead of 14. The certificate
      // checkbox is locked on, so the certificate is the one thing exported.
      cp.setCenter(new BBorderPane(gp,
                                   7,
                                   7,
                                   0,
                                   17));
      exportCertCheckBox.setEnabled(false);
    }
    else
    {
      cp.setCenter(new BBorderPane(gp,
                                   7,
                                   7,
                                   14,
                                   17));
    }
    return cp;
  }

  protected Size getCertViewSize()
  {
    return new Size(450,170);
  }

  protected BWidget buildKeyPane() throws Exception
  {
    BEdgePane kp = new BEdgePane();
    kp.setTop(new BWizardHeader(pkLogo,
                                lex.getText("cert.export.dialog.privatekey"),
                                ""));

    BGridPane gp = new BGridPane(1);
    gp.setHalign(BHalign.fill);
    // Starts unselected, which is why every key control below is created disabled; doSetModified
    // enables them once this box is checked.
    exportPkCheckBox = new BCheckBox(lex.getText("cert.export.cert.exportprivatekey"),false);
    gp.add(null,exportPkCheckBox);
    this.linkTo("linkB",exportPkCheckBox,BCheckBox.actionPerformed,this.setModified);
    // Only CA mode asks for the CA password, which doOkButtonPressed passes on in the response.
    if (keyMode == KEY_MODE_CA)
    {
      BEdgePane pp = new BEdgePane();
      caPasswordLbl = new BLabel(lex.getText("cert.export.password.prompt"),BHalign.left);
      pp.setLeft(caPasswordLbl);
      caPassword = new BPasswordField();
      pp.setCenter(new BBorderPane(caPassword,0,0,0, 5));
      gp.add(null,pp);
      caPassword.setEnabled(false);
      caPasswordLbl.setEnabled(false);
    }

    BEdgePane ep = new BEdgePane();
    // Encryption defaults to on. Checking the key box alone therefore leaves OK enabled only after
    // matching passwords are typed, or in CA mode where reuse starts selected.
    encryptPrivateKeyCheckBox = new BCheckBox(lex.getText("cert.export.encryptprivatekey"),true);
    this.linkTo("linkC",encryptPrivateKeyCheckBox,BCheckBox.actionPerformed,this.setModified);
    ep.setTop(encryptPrivateKeyCheckBox);
    // A blank label on the left indents the reuse checkbox and the password grid beneath the
    // encrypt checkbox.
    ep.setLeft(new BLabel("       "));
    encryptPrivateKeyCheckBox.setEnabled(false);

    BGridPane egp = new BGridPane(1);
    reusePasswordCheckBox = new BCheckBox(lex.getText("cert.export.reuse"),true);

    if (keyMode == KEY_MODE_CA)
    {
      egp.add(null,reusePasswordCheckBox);
      reusePasswordCheckBox.setEnabled(false);
      this.linkTo("linkD",reusePasswordCheckBox,BCheckBox.actionPerformed,this.setModified);
    }
    else
    {
      // Outside CA mode the reuse box is hidden and deselected. doSetModified therefore always
      // asks for a new password when encryption is on, and the server response carries false for
      // reuse.
      reusePasswordCheckBox.setVisible(false);
      reusePasswordCheckBox.setSelected(false);
    }

    // Two columns of label and field; column 1 stretches, so the password fields take the spare
    // width.
    BGridPane ep2 = new BGridPane(2);
    ep2.setRowGap(5);
    ep2.setColumnGap(5);
    ep2.setColumnAlign(BHalign.left);
    ep2.setStretchColumn(1);
    exportedPasswordLbl = new BLabel(lex.get("password.field.password"),BHalign.left);
    ep2.add(null,exportedPasswordLbl);
    exportedPassword = new BPasswordField();
    ep2.add(null,exportedPassword);
    exportedPassword.setEnabled(false);
    exportedPasswordLbl.setEnabled(false);
    // textModified runs doSetModified again on every edit, so the OK state tracks whether both
    // password fields are filled and equal.
    this.linkTo("linkE",exportedPassword,BPasswordField.textModified,this.setModified);

    exportedConfirmPasswordLbl = new BLabel(lex.get("password.field.confirm"),BHalign.left);
    ep2.add(null,exportedConfirmPasswordLbl);
    exportedConfirmPassword = new BPasswordField();
    ep2.add(null,exportedConfirmPassword);
    exportedConfirmPassword.setEnabled(false);
    exportedConfirmPasswordLbl.setEnabled(false);
    this.linkTo("linkF",exportedConfirmPassword,BPasswordField.textModified,this.setModified);

    egp.add(null,ep2);

    ep.setCenter(egp);
    gp.add(null,new BBorderPane(ep, 4, 0, 0 ,0));

    kp.setCenter(new BBorderPane(gp,
                                 7,
                                 7,
                                 7,
                                 17));
    return kp;
  }


  /**
   *  Builds the buttons to exist on the dialog.
   */
  protected BWidget buildButtons()
  {
    // OK and Cancel share two columns of equal width.
    BGridPane bp = new BGridPane(2);
    bp.setColumnAlign(BHalign.fill);
    bp.setUniformColumnWidth(true);

    // Ok (Done) button
    this.okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    bp.add(null, this.okButton);
    // okButtonPressed is the inherited action; its handler in this class, doOkButtonPressed,
    // builds the response and closes the dialog.
    this.linkTo("linkY",okButton,BButton.actionPerformed,this.okButtonPressed);
    okButton.setEnabled(true);

    // Cancel button
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    bp.add(null, this.cancelButton);
    this.linkTo("linkZ",cancelButton,BButton.actionPerformed,this.cancelButtonPressed);
    cancelButton.setEnabled(true);
    
    return new BBorderPane(bp,
                           7,
                           7,
                           10,
                           7);
  }

  /**
   * Recomputes which key controls and whether OK are enabled from the current checkbox states and
   * password texts. For example, with the key box and encryption checked, reuse unchecked, and
   * passwords abc and abd, the fields are enabled but OK is disabled because the texts differ;
   * typing abc in both enables OK. The check at the end overrides every branch: with neither box
   * selected there is nothing to export, so OK is disabled.
   */
  public void doSetModified(BWidgetEvent e)
  {
    // caPassword and its label are touched only in CA mode, because no other mode creates them.
    if (exportPkCheckBox.getSelected())
    {
      if(keyMode == KEY_MODE_CA)
      {
        caPasswordLbl.setEnabled(true);
        caPassword.setEnabled(true);
      }
      encryptPrivateKeyCheckBox.setEnabled(true);
      if (encryptPrivateKeyCheckBox.getSelected())
      {
        if(keyMode == KEY_MODE_CA)
          reusePasswordCheckBox.setEnabled(true);
        if (reusePasswordCheckBox.getSelected())
        {
          exportedPassword.setEnabled(false);
          exportedPasswordLbl.setEnabled(false);
          exportedConfirmPassword.setEnabled(false);
          exportedConfirmPasswordLbl.setEnabled(false);
          okButton.setEnabled(true);
        }
        else
        {
          exportedPassword.setEnabled(true);
          exportedPasswordLbl.setEnabled(true);
          exportedConfirmPassword.setEnabled(true);
          exportedConfirmPasswordLbl.setEnabled(true);
          // An empty password or confirmation disables OK before the two texts are compared.
          if ((exportedPassword.getText().length() == 0) || (exportedConfirmPassword.getText().length() == 0))
            okButton.setEnabled(false);
          else
          {
            if (exportedPassword.getText().equals(exportedConfirmPassword.getText()))
              okButton.setEnabled(true);
            else
              okButton.setEnabled(false);
          }
        }
      }
      else
      {
        // Unencrypted key export needs no new password, so the reuse box and the password fields
        // are disabled.
        reusePasswordCheckBox.setEnabled(false);
        exportedPassword.setEnabled(false);
        exportedPasswordLbl.setEnabled(false);
        exportedConfirmPassword.setEnabled(false);
        exportedConfirmPasswordLbl.setEnabled(false);
        okButton.setEnabled(true);
      }
    }
    else
    {
      if (keyMode == KEY_MODE_CA)
      {
        caPasswordLbl.setEnabled(false);
        caPassword.setEnabled(false);
      }
      reusePasswordCheckBox.setEnabled(false);
      encryptPrivateKeyCheckBox.setEnabled(false);
      exportedPassword.setEnabled(false);
      exportedPasswordLbl.setEnabled(false);
      exportedConfirmPassword.setEnabled(false);
      exportedConfirmPasswordLbl.setEnabled(false);
      okButton.setEnabled(true);
    }
    // Runs last, so it overrides whatever OK state the branches above chose.
    if ((!exportPkCheckBox.getSelected()) &&
        (!exportCertCheckBox.getSelected()))
      okButton.setEnabled(false);
  }

  public void doOkButtonPressed(BWidgetEvent we)
  {
    // Each case passes, in order, the certificate box, the key box, a CA password, the encrypt
    // box, the reuse box and the new password text.
    switch(keyMode)
    {
    case KEY_MODE_SERVER:
      // Server mode has no CA password field, so BPassword.DEFAULT fills that slot.
      closeResult = BExportResponse.make(exportCertCheckBox.getSelected(),
                                         exportPkCheckBox.getSelected(),
                                         BPassword.DEFAULT,
                                         encryptPrivateKeyCheckBox.getSelected(),
                                         reusePasswordCheckBox.getSelected(),
                                         BPassword.make(exportedPassword.getText()));
      break;
    case KEY_MODE_CA:
      closeResult = BExportResponse.make(exportCertCheckBox.getSelected(),
                                         exportPkCheckBox.getSelected(),
                                         BPassword.make(caPassword.getText()),
                                         encryptPrivateKeyCheckBox.getSelected(),
                                         reusePasswordCheckBox.getSelected(),
                                         BPassword.make(exportedPassword.getText()));
      break;
    default:
      // KEY_MODE_NONE, and any unlisted value, reports only the certificate choice, with false or
      // BPassword.DEFAULT in every key slot, because no key controls exist.
      closeResult = BExportResponse.make(exportCertCheckBox.getSelected(),
                                         false,
                                         BPassword.DEFAULT,
                                         false,
                                         false,
                                         BPassword.DEFAULT);
    }
    this.close();
  }

  public void doCancelButtonPressed(BWidgetEvent we)
  {
    // A null result is how show tells its caller that the export was cancelled.
    closeResult = null;
    this.close();
  }

  public BExportResponse getResult()
  {
    return closeResult;
  }

  //region Defaults
  
  private final void initDefaults()
  {
    // Reset before the constructor assigns its arguments; keyMode is overwritten right after.
    closeResult = null;
    keyMode = KEY_MODE_NONE;
  } 
  
  //endregion Defaults
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected BCertExportDialog(BWidget owner,
                              NX509Certificate cert,
                              int keyMode)
    throws Exception
  {
    super(owner, lex.getText("cert.export.dialog.title"));
    // initDefaults runs first so the assignments below take effect, and keyMode must be set before
    // buildDialog reads it.
    initDefaults();
    this.cert = cert;
    this.keyMode = keyMode;
    setContent(buildDialog());
    // okButton exists only after buildButtons has run inside buildDialog, so this call must follow
    // setContent.
    setDefaultButton(okButton);
  }
}
