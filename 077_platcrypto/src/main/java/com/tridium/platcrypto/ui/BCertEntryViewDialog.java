/*
 * Shows a read-only view of a certificate entry: the static show method builds the dialog, centers
 * it on its owner, fixes its size and opens it. The private constructor keeps the entry and takes
 * its certificate at index 0 as the inherited cert. Only then does it build the content, so the
 * overridden buildHeader and buildProperties can read both the entry's alias and the certificate's
 * subject.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.util.Properties;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizardHeader;

/**
 *  Hosts a <code>BX509CertificatePane</code>.
 *
 *  @see javax.baja.ui.BDialog
 */
public class BCertEntryViewDialog
  extends BCertViewDialog
{
  /**
   * Opens the viewer dialog for a certificate entry.
   */
  public static void show(
    BWidget owner,
    NX509CertificateEntry entry)
    throws Exception
  {
    // Construction already builds the whole content, so only placement and opening remain here.
    BCertEntryViewDialog dialog = new BCertEntryViewDialog(owner, entry);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

/*-
 class BCertEntryViewDialog
 {
   properties
   {
   }
 }
 -*/

/*+
 ------------BEGIN BAJA AUTO GENERATED CODE------------
+*/
/*@ $com.tridium.platcrypto.ui.BCertEntryViewDialog(3553933251)1.0$ @*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertEntryViewDialog.class);

/*+
 ------------END BAJA AUTO GENERATED CODE--------------
+*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private NX509CertificateEntry entry;


////////////////////////////////////////////////////////////////
// UI
////////////////////////////////////////////////////////////////

  protected BWidget buildHeader()
  {
    // The header title is the entry's alias, and the info text is the lexicon string
    // cert.view.dialog.info with the certificate subject filled in as its argument.
    return new BWizardHeader(BCertViewDialog.logo,
                             entry.getAlias(),
                             lex.getText("cert.view.dialog.info", new Object[] { cert.getSubject() })
                            );
  }


  /**
   *  Builds the certificate pane, including the entry's alias.
   */
  protected BWidget buildProperties()
  {
    // The alias is passed as an extra cert.field.alias property, so the certificate pane shows it
    // beside the certificate's own fields.
    Properties p = new Properties();
    p.setProperty("cert.field.alias",entry.getAlias());
    return new BX509CertificatePane(cert,p,null);
  }


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////


  /**
   *  Constructor for the certificate view dialog.
   */
  private BCertEntryViewDialog(BWidget owner,
                               NX509CertificateEntry entry)
    throws Exception
  {
    super(owner, lex.getText("cert.view.dialog.title"));

    // Both entry and cert must be assigned before buildDialog runs, because the header and
    // properties builders dereference them.
    this.entry = entry;
    cert = entry.getCertificate(0);

    setContent(buildDialog());
    setDefaultButton(okButton);
  }


}
