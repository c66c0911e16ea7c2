package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * BExemptionChangedDialog is used to display when a host previously exempt
 * from strict certificate validation, is returning a new (or different)
 * certificate than previously seen. The old and the new certificate are
 * shown side by side. It is up to the user to decide to accept
 * the new certificate or reject it.
 *
 */
public class BExemptionChangedDialog
  extends BCertViewDialog
{
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent ev) { invoke(cancelButtonPressed, ev, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionChangedDialog.class);

  /**
   * Returns true only if the user pressed accept; closing the window or rejecting yields false.
   */
  public static boolean show(BWidget owner, CertValidationResult result )
          throws Exception
  {
    BExemptionChangedDialog dlg = new BExemptionChangedDialog(owner, result );
    // Bounds are set after construction because the content is built inside the constructor.
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);

    dlg.open();
    return dlg.getResult();
  }

  public static boolean show(BWidget owner, NHostExemption exemption )
          throws Exception
  {
    BExemptionChangedDialog dlg = new BExemptionChangedDialog(owner, exemption );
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
    // Title reads "old subject / new subject", so the user sees both identities in the header.
    StringBuffer buf = new StringBuffer();
    buf.append(oldCert.getSubject());
    buf.append(" / ");
    buf.append(cert.getSubject());
    // The info text names only the new certificate's subject.
    return new BWizardHeader(logo, buf.toString(), lex.getText("exempt.changed.dialog.info",
      new Object[]{
        cert.getSubject()
        }));
  }

  protected BWidget buildContent()
          throws Exception {
    BEdgePane pane = new BEdgePane();
    // Wrapped in an edge pane with nothing above it, unlike the prompt dialog, which adds an info
    // section on top.
    pane.setCenter( super.buildContent() );
    return pane;
  }

  /**
   * Builds the properties page for the new cert vs the old cert.
   */
  protected BWidget buildProperties()
  {
    return new BX509CertificateChangedPane(oldCert, cert);
  }

  /**
   * Build the Extensions tab for the dialogs.
   */
  protected BWidget buildExtensions()
          throws Exception
  {
    // Extensions of both certificates are shown together so differences can be compared.
    return new BX509ExtensionChangedPane( oldCert.getExtensions(), cert.getExtensions() );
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
    // Links are named, so buildButtons must run only once per dialog or the names would collide.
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
   * Closing the window leaves closeResult at false, the same as rejecting.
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
    // Result is set before close() so show() reads it once open() returns.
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
   * The dialog result accessor - returns whether the new certificate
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
    // Resets state before the constructor fills it; closeResult stays false unless accept is
    // pressed.
    hostNameMismatch = false;
    unknownIdentity = false;
    closeResult = false;
  }

  /**
   * Private Constructor
   */
  private BExemptionChangedDialog(BWidget owner, CertValidationResult result )
          throws Exception
  {
    super(owner,
      lex.getText("exempt.changed.dialog.title"));

    initFields();
    // The certificate previously seen is oldCert, the one now offered is cert; buildDialog relies
    // on both being set.
    oldCert = result.getOrigCert();
    cert = result.getNewCert();
    hostNameMismatch = !result.isHostnameVerified();
    unknownIdentity = !result.isValidCertChain();

    setContent( buildDialog() );
    // Pressing Enter accepts; okButton exists only after buildDialog has run buildButtons.
    setDefaultButton(okButton);
  }

  /**
   * Private Constructor
   */
  private BExemptionChangedDialog(BWidget owner, NHostExemption exemption )
          throws Exception
  {
    super(owner,
      lex.getText("exempt.changed.dialog.title"));

    initFields();
    oldCert = exemption.getCertificate();
    cert = exemption.getChanged();
    // A stored exemption carries no validation details, so no mismatch or identity warning
    // applies.
    hostNameMismatch = false;
    unknownIdentity = false;

    setContent( buildDialog() );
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
  protected NX509Certificate oldCert;

  /**
   * Assigned in buildButtons; null until content is built.
   */
  protected BButton cancelButton;

  /**
   * Dialogs result.
   */
  protected boolean closeResult;
}
