package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * BExemptionPromptDialog is used to display when a host was not known,
 * but a certificate was passed to the system. The specifics of why the
 * validation failed are known and displayed. It is up to the user to
 * decide to accept the new exemption, subsequently accepting the
 * certificate or reject it.
 *
 */
public class BExemptionPromptDialog
  extends BCertViewDialog
{
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent ev) { invoke(cancelButtonPressed, ev, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionPromptDialog.class);

  public static boolean show(BWidget owner, CertValidationResult result )
          throws Exception
  {
    BExemptionPromptDialog dlg = new BExemptionPromptDialog(owner, result );
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);

    dlg.open();
    return dlg.getResult();
  }

  /**
   * Dialog's header build method
   */
  protected BWidget buildHeader()
  {
    // Header shows the subject of the certificate being offered for exemption.
    return new BWizardHeader(logo, cert.getSubject(), lex.getText("exempt.prompt.dialog.info", new Object[]{cert.getSubject()}));
  }

  protected BWidget buildContent()
          throws Exception {
    BEdgePane pane = new BEdgePane();
    // The list of failure reasons goes above the certificate details so it is read first.
    pane.setTop(buildInfo());

    // build properties display pane
    pane.setCenter( super.buildContent() );

    return pane;
  }

  /**
   * Build the information that will be displayed about the authenticity of the
   * certificate when the dialog is shown.
   */
  private final BWidget buildInfo()
  {
    StringBuffer buf = new StringBuffer();
    // Each failed check adds an indented bullet line; if none failed only the heading line is
    // shown.
    buf.append(lex.getText("exempt.prompt.dialog.msg.untrusted")).append(":").append("\n");
    if (hostNameMismatch) buf.append("\n    - " + lex.getText("exempt.prompt.dialog.msg.mismatch"));
    if (unknownIdentity) buf.append("\n    - " + lex.getText("exempt.prompt.dialog.msg.identity"));
    if (certExpired) buf.append("\n    - " + lex.getText("exempt.prompt.dialog.msg.expired"));

    BLabel infoLabel = new BLabel(buf.toString(), BHalign.left);
    // Styled "strong" to stand out as a warning.
    StyleUtils.addStyleClass(infoLabel, "strong");

    return new BBorderPane(infoLabel, 10,10,5,10);
  }

  /**
   * Dialog's buttons builder method.
   */
  protected BWidget buildButtons()
  {
    BGridPane pane = new BGridPane(2);
    pane.setColumnAlign(BHalign.fill);
    pane.setUniformColumnWidth(true);

    okButton = new BButton(lex.getText("exempt.prompt.dialog.accept"));
    pane.add(null, okButton);
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);

    cancelButton = new BButton(lex.getText("exempt.prompt.dialog.reject"));
    pane.add(null, cancelButton);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled(true);

    BBorderPane borderPane = new BBorderPane(pane, 7,0,0,0);

    return borderPane;
  }

  /**
   * Closing the window counts as rejection because closeResult stays false.
   */
  public void windowClosing( BWindowEvent evt )
  {
    close();
  }

  /**
   * Records positive result of the dialog execution and starts the
   * process of closing the dialog.
   *
   * @param evt the event of the OK button pressed
   */
  public void doOkButtonPressed( BWidgetEvent evt )
  {
    // Set before close() so getResult sees it once the modal open() returns.
    closeResult = true;
    close();
  }

  /**
   * Cancels the dialog (result is false).
   *
   * @param evt the event of the cancel button pressed
   */
  public void doCancelButtonPressed( BWidgetEvent evt )
  {
    closeResult = false;
    close();
  }

  /**
   * The dialog result accessor - returns whether the certificate
   * was accepted.
   */
  public boolean getResult()
  {
    return closeResult;
  }

  /**
   * Class initialization helper method
   */
  private final void initFields()
  {
    // Defaults mean no warnings and rejection unless the constructor or accept button changes
    // them.
    hostNameMismatch = false;
    unknownIdentity = false;
    certExpired = false;
    closeResult = false;
  }

  /**
   * Private Constructor
   */
  private BExemptionPromptDialog(BWidget owner, CertValidationResult result )
          throws Exception
  {
    super(owner,
      lex.getText("exempt.prompt.dialog.title"));

    initFields();
    // cert must be set before buildDialog, which reads it in the header and properties.
    cert = result.getNewCert();
    hostNameMismatch = !result.isHostnameVerified();
    unknownIdentity = !result.isValidCertChain();
    certExpired = result.isCertExpired();

    setContent( buildDialog() );
    // okButton is assigned in buildButtons during buildDialog, so this must follow setContent.
    setDefaultButton(okButton);
  }

  // ---------------------------------------------------------------------------
  // Class Members
  // ---------------------------------------------------------------------------
  protected static BImage logo =
    BImage.make(lex.get("cert.warning.x32.icon","module://icons/x32/warning.png"));

  // ---------------------------------------------------------------------------
  // Instance Members
  // ---------------------------------------------------------------------------

  protected boolean hostNameMismatch;
  protected boolean unknownIdentity;
  protected boolean certExpired;

  protected BButton cancelButton;

  /**
   * Dialogs result.
   */
  protected boolean closeResult;
}
