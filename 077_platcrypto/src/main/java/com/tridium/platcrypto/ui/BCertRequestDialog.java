/*
 * Shows a certificate signing request in the certificate view dialog. It adds a warning block for
 * missing recommended subject fields and for a key smaller than 2048 bits, then asks the user to
 * accept or cancel. request builds the dialog, opens it, and returns the boolean set by the OK and
 * Cancel handlers. The private constructor assigns the certificate before building the content,
 * because the header and the field checks read it.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.security.cert.CertificateEncodingException;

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
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * This class is a specialized use of the the CertViewDialog for
 * viewing requested or unapproved certificates.  The dialog is
 * also responsible for warning if the CSR certificate is missing
 * values for "recommended" fields
 *
 */
public class BCertRequestDialog
  extends BCertViewDialog
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "cancelButtonPressed"

  /**
   * Slot for the {@code cancelButtonPressed} action.
   * @see #cancelButtonPressed(BWidgetEvent event)
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the {@code cancelButtonPressed} action.
   * @see #cancelButtonPressed
   */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  //endregion Action "cancelButtonPressed"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertRequestDialog.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  static Lexicon lex = Lexicon.make("platCrypto");

  /**
   * Icon for the header, taken from the lexicon with a module lock icon as fallback.
   */
  static final BImage logo = 
    BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

  /**
   * Returns true only when OK was pressed. Cancel gives false, and so does closing the window,
   * because closeResult starts false and windowClosing leaves it unchanged.
   */
  public static boolean request(BWidget owner, NX509Certificate cert)
    throws Exception
  {
    BCertRequestDialog dlg = new BCertRequestDialog(owner, cert);
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);
    dlg.open();
    return dlg.getResult();
  }

  protected BWidget buildHeader()
  {
    // The subject is the header title and is also formatted into the info text.
    return new BWizardHeader(logo, cert.getSubject(),
                               lex.getText("csr.view.dialog.info",
                               new Object[]{cert.getSubject()}));
  }

  protected BWidget buildContent() throws Exception
  {
    BEdgePane pane = new BEdgePane();
    // An empty string means nothing is missing. A blank result adds no warning pane, and the
    // certificate view fills the pane alone.
    String recommendations = certCheck();

    if(recommendations != null && recommendations.trim().length() > 0)
      pane.setTop(buildInfo(certCheck()));

    pane.setCenter(super.buildContent());
    return pane;
  }

  private final BWidget buildInfo(String recommendations)
  {
    // A heading line is followed by the list; each entry from certCheck already ends with the
    // platform line separator.
    BLabel info = new BLabel(lex.getText("cert.request.dialog.warnings") +
                             System.getProperty("line.separator") +
                             recommendations,
                             BHalign.left);
    StyleUtils.addStyleClass(info, "warning");

    return new BBorderPane(info, 0, 0, 5, 0);
  }

  /**
   * Inspects several certificate fields and prepares a warning
   * letting the user know what recommended fields were missing.
   * NOTE: This only applies to 'requested' certificates.
   *
   * @return the list of missing field recommendations
   */
  private final String certCheck() throws CertificateEncodingException
  {
    StringBuffer recommendations = new StringBuffer();
    X500Name dn = cert.getSubjectDN();
    // A field counts as missing when the subject has no RDN of that attribute. For example, a
    // subject with only CN and O and a 1024-bit key yields warnings for city, state, country and
    // key size, in that order.
    if(dn.getRDNs(BCStyle.CN).length <= 0)
      recommendations.append(lex.getText("cert.request.dialog.common.name.warning") +
                             System.getProperty("line.separator"));

    if(dn.getRDNs(BCStyle.O).length <= 0)
      recommendations.append(lex.getText("cert.request.dialog.organisation.warning") +
                             System.getProperty("line.separator"));

    if(dn.getRDNs(BCStyle.L).length <= 0)
      recommendations.append(lex.getText("cert.request.dialog.city.warning") +
                             System.getProperty("line.separator"));

    if(dn.getRDNs(BCStyle.ST).length <= 0)
      recommendations.append(lex.getText("cert.request.dialog.state.warning") +
                             System.getProperty("line.separator"));

    if(dn.getRDNs(BCStyle.C).length <= 0)
      recommendations.append(lex.getText("cert.request.dialog.country.warning") +
                             System.getProperty("line.separator"));

    if(cert.getKeySize() < 2048)
      recommendations.append(lex.getText("cert.request.dialog.keysize.warning") +
                             System.getProperty("line.separator"));

    return recommendations.toString();
  }

  protected BWidget buildButtons()
  {
    // Two equal-width columns, one for OK and one for Cancel.
    BGridPane grid = new BGridPane(2);
    grid.setColumnAlign(BHalign.fill);
    grid.setUniformColumnWidth(true);
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    grid.add(null, okButton);
    // Linking each button's actionPerformed to an action slot makes a click run doOkButtonPressed
    // or doCancelButtonPressed.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    grid.add(null, cancelButton);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled(true);
    return new BBorderPane(grid, 7, 0, 0, 0);
  }

  /**
   * Closes the dialog when its window is closed.
   */
  @Override
  public void windowClosing(BWindowEvent event)
  {
    // Closes without touching closeResult, so request then returns whatever value it already
    // holds.
    close();
  }

  @Override
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // request reads this value through getResult after open returns.
    closeResult = true;
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
  {
    closeResult = false;
    close();
  }

  public boolean getResult()
  {
    return closeResult;
  }

  ///////////////////////////////////////////////////////////////////
  // Instance Fields
  ///////////////////////////////////////////////////////////////////
  private BButton okButton;
  protected BButton cancelButton;
  protected boolean closeResult;

  private BCertRequestDialog(BWidget owner, NX509Certificate cert)
    throws Exception
  {
    // The title-only base constructor builds nothing, so the certificate can be set before
    // buildDialog runs. setDefaultButton comes after the content is built, because okButton is
    // only created in buildButtons.
    super(owner, lex.getText("csr.view.dialog.title"));
    this.cert = cert;
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

}
