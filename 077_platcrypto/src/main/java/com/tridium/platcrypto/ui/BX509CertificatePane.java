/*
 * Renders one X.509 certificate as a two-column grid of field caption and value, optionally framed
 * by caller-supplied Properties rows above and below. A constructor or set stores the certificate
 * and the before/after Properties. buildCertPane then creates a new grid, adds before rows, the
 * certificate fields and after rows, and installs it as the center, replacing any earlier grid.
 * Captions come from the shared platCrypto lexicon.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.Enumeration;
import java.util.Properties;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * Certificate View BEdgePane
 *
 */
public class BX509CertificatePane extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BX509CertificatePane.class);

////////////////////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////////////////////

  @SuppressWarnings("unused")
  public BX509CertificatePane()
  {
    // Builds nothing, so the pane stays empty until set supplies a certificate.
    cert   = null;
    before = null;
    after  = null;
  }

  public BX509CertificatePane(NX509Certificate cert)
  {
    this.cert = cert;

    // Built while before and after are still at their default null, so only certificate rows
    // appear.
    buildCertPane();

    before = null;
    after  = null;
  }

  public BX509CertificatePane(NX509Certificate cert, Properties before, Properties after)
  {
    this.cert = cert;
    this.before = before;
    this.after  = after;

    buildCertPane();
  }

////////////////////////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////////////////////////

  public void set(NX509Certificate cert)
  {
    set(cert, null, null);
  }

  /**
   * Each call rebuilds from scratch; null for before or after simply omits those rows.
   */
  public void set(NX509Certificate cert, Properties before, Properties after)
  {
    this.cert = cert;
    this.before = before;
    this.after = after;

    buildCertPane();
  }

////////////////////////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////////////////////////

  private final void buildCertPane()
  {
    // With two columns, each pair of adds is one row, caption then value; every helper adds cells
    // in pairs so later rows never shift columns.
    BGridPane pane = new BGridPane(2);
    // The value column absorbs any extra width.
    pane.setStretchColumn(1);
    pane.setColorRows(true);
    StyleUtils.addStyleClass(pane, "scrolled");
    pane.setColumnAlign(BHalign.fill);

    appendProperties(pane, before);
    appendCertProperties(pane);
    appendProperties(pane, after);

    setCenter(pane);
  }

  protected void appendProperties(BGridPane pane, Properties props)
  {
    if (props == null)
      return;

    // Row order follows the hash table, not insertion order, and keys must be Strings for the
    // cast.
    Enumeration keys = props.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      // Non-String values come back null here and are skipped.
      String value = props.getProperty(key, null);
      if (value != null)
      {
        // The property key is looked up in the lexicon to get the caption.
        pane.add(null, createPaddedLabel(lex.getText(key), false));
        pane.add(null, createPaddedLabel(value, true));
      }
    }
  }

  protected void appendCertProperties(BGridPane pane)
  {
    // Without a certificate, only the Properties rows appear.
    if (cert == null)
      return;

    pane.add(null, createPaddedLabel(lex.getText("cert.field.version"), false));
    // Version prints with a v prefix, so 3 becomes "v3".
    pane.add(null, createPaddedLabel("v" + cert.getVersion(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.serialNum"), false));
    // BigInteger.toByteArray gives two's-complement bytes shown as space-separated hex; serial 128
    // yields two bytes, 00 and 80, because a sign byte is added.
    pane.add(null, createPaddedLabel(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray(), " "), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.issuedBy"), false));
    pane.add(null, createPaddedLabel(cert.getIssuer(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.issuerDn"), false));
    pane.add(null, createPaddedLabel(cert.getIssuerDN().toString(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.subject"), false));
    pane.add(null, createPaddedLabel(cert.getSubject(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.subjectDn"), false));
    pane.add(null, createPaddedLabel(cert.getSubjectDN().toString(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.notBefore"), false));
    pane.add(null, createPaddedLabel(cert.getNotBefore().toString(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.notAfter"), false));
    pane.add(null, createPaddedLabel(cert.getNotAfter().toString(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.keyAlgorithm"), false));
    pane.add(null, createPaddedLabel(cert.getKeyAlgorithm(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.keySize"), false));
    // Numeric sizes become text by concatenation with an empty string.
    pane.add(null, createPaddedLabel(cert.getKeySize() + "", true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.signatureAlgorithm"), false));
    pane.add(null, createPaddedLabel(cert.getSignatureAlgorithm(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.signatureSize"), false));
    pane.add(null, createPaddedLabel(cert.getSignatureSize() + "", true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.basicConstraints"), false));
    pane.add(null, createPaddedLabel(cert.getBasicConstraints(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.keyUsage"), false));
    pane.add(null, createPaddedLabel(cert.getKeyUsage(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.extendedKeyUsage"), false));
    pane.add(null, createPaddedLabel(cert.getExtendedKeyUsage(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.md5Fingerprint"), false));
    pane.add(null, createPaddedLabel(cert.getMD5Fingerprint(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.sha1Fingerprint"), false));
    pane.add(null, createPaddedLabel(cert.getSHA1Fingerprint(), true));

    pane.add(null, createPaddedLabel(lex.getText("cert.field.valid"), false));
    // Validity is evaluated once, when the grid is built, and the boolean picks one of two lexicon
    // texts.
    pane.add(null, createPaddedLabel(cert.checkValidity()?
                                     lex.getText("cert.field.valid.true"):
                                     lex.getText("cert.field.valid.false"), true));
  }

  /**
   * Every cell is a left-aligned label in a border pane with fixed padding; values use the theme's
   * fixed-width font so hex strings and fingerprints line up.
   */
  private final BWidget createPaddedLabel(String label, boolean fixedWidth)
  {
    BLabel labelWidget = new BLabel(label, BHalign.left);
    if (fixedWidth)
      labelWidget.setFont(Theme.label().getFixedWidthFont(labelWidget));
    return new BBorderPane(labelWidget, 0.0, 5, 0.0 , 15.0);
  }

////////////////////////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////////////////////////

  static Lexicon lex;
  /**
   * Certificate whose fields are listed; null leaves only the Properties rows.
   */
  private NX509Certificate cert;
  /**
   * Optional rows above the certificate fields, keyed by lexicon keys.
   */
  private Properties before;
  /**
   * Optional rows below the certificate fields.
   */
  private Properties after;
  static { lex = Lexicon.make("platCrypto"); }

}
