package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NHostExemption;

import java.util.Properties;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * BExemptionViewDialog is used to display when a host was known to
 * be part of an exemption. Details of the stored certificate will
 * be displayed in the modal dialog.
 *
 */
public class BExemptionViewDialog
  extends BCertViewDialog
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionViewDialog.class);

  /**
   * Nothing is returned; this dialog only displays a stored exemption.
   */
  public static void show(BWidget owner, NHostExemption hostExemption )
          throws Exception
  {
    BExemptionViewDialog dlg = new BExemptionViewDialog(owner, hostExemption );
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);
    dlg.open();
  }

  /**
   * Dialog's header build method
   */
  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, cert.getSubject(),
      lex.getText("exempt.view.dialog.info", new Object[]{cert.getSubject()}));
  }

  /**
   * Builds the properties part of the dialog.
   */
  protected BWidget buildProperties()
  {
    Properties props = new Properties();
    // Keys are lexicon keys for field labels; values are shown beside them in the certificate
    // pane.
    props.setProperty("exempt.field.host", hostExemption.getHost());
    // The approved flag is shown as localized text rather than true or false.
    props.setProperty("exempt.field.approved", (hostExemption.getApproved()) ?
      lex.getText("exempt.field.approved.true") :
      lex.getText("exempt.field.approved.false"));
    // Uses the creation value's own toString form.
    props.setProperty("exempt.field.created", hostExemption.getCreated().toString());
    return new BX509CertificatePane(cert, props, null);
  }

  /**
   * This dialog does not append any properties.
   *
   * @param pane
   */
  protected void appendProperties(BGridPane pane)
  {
  }

  /**
   * Protected Constructor
   */
  protected BExemptionViewDialog(BWidget owner, NHostExemption hostExemption)
          throws Exception
  {
    super(owner, lex.getText("exempt.view.dialog.title"));

    this.hostExemption = hostExemption;
    // The certificate shown is always the one stored in the exemption.
    this.cert = hostExemption.getCertificate();

    setContent( buildDialog() );
    // okButton must be created by the inherited buttons builder during buildDialog, so this
    // follows setContent.
    setDefaultButton(okButton);
  }

  // ---------------------------------------------------------------------------
  // Instance Members
  // ---------------------------------------------------------------------------
  private NHostExemption hostExemption;

}
