/*
 * Renders a comparison of two X.509 certificates as a two-column grid of caption and value. Fields
 * whose text matches in both certificates take one plain row, and differing fields show the old
 * value above the new one, with the new value styled as a warning. A constructor or set stores the
 * certificates and the optional before/after Properties, then buildCertPane rebuilds the grid
 * (before rows, certificate rows, after rows, in that order) and installs it as the center. The
 * static lexicon maps field and property keys to display text.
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
 * Certificate view that highlights the differences between an old and a new certificate
 *
 */
public class BX509CertificateChangedPane extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BX509CertificateChangedPane.class);

////////////////////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////////////////////

  @SuppressWarnings("unused")
  public BX509CertificateChangedPane()
  {
    // Builds nothing, so the pane stays empty until set is called.
    cert   = null;
    before = null;
    after  = null;
  }

  public BX509CertificateChangedPane(NX509Certificate oldCert, NX509Certificate cert)
  {
    this.oldCert = oldCert;
    this.cert = cert;

    // The grid is built while before and after still hold their default null, so only certificate
    // rows appear.
    buildCertPane();

    before = null;
    after  = null;
  }

  public BX509CertificateChangedPane(NX509Certificate oldCert, NX509Certificate cert, Properties before, Properties after)
  {
    this.oldCert = oldCert;
    this.cert = cert;
    this.before = before;
    this.after  = after;

    // Built last so all four fields are in place before any rows are added.
    buildCertPane();
  }

////////////////////////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////////////////////////

  public void set(NX509Certificate oldCert, NX509Certificate cert)
  {
    set(oldCert, cert, null, null);
  }

  /**
   * Replaces all four fields before rebuilding; null for before or after omits those rows, and
   * each call builds a fresh grid that replaces the previous center, so rows never accumulate.
   */
  public void set(NX509Certificate oldCert, NX509Certificate cert, Properties before, Properties after)
  {
    this.oldCert = oldCert;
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
    // With two columns, each pair of add calls forms one row, caption then value; every helper
    // below adds cells in pairs so later rows never shift columns.
    BGridPane pane = new BGridPane(2);
    // Column 1 holds the values and takes any extra width.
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

    // Properties.keys follows hash table order, not insertion order, and each key must be a String
    // or the cast fails.
    Enumeration keys = props.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      // getProperty yields null for a non-String value, which skips the row.
      String value = props.getProperty(key, null);
      if (value != null)
      {
        // The property key is looked up in the lexicon for its caption, so callers pass lexicon
        // keys rather than display text.
        pane.add(null, createPaddedLabel(lex.getText(key), false));
        pane.add(null, createPaddedLabel(value, true));
      }
    }
  }

  protected void appendCertProperty(BGridPane pane, String prop, String oldValue, String value)
  {
    // Comparison is on the rendered strings, so oldValue must not be null; versions 3 and 3 both
    // give "v3" and take this single-row branch.
    if (oldValue.equals(value))
    {
      pane.add(null, createPaddedLabel(prop, false));
      pane.add(null, createPaddedLabel(value, true));
    }
    else
    {
      pane.add(null, createPaddedLabel(prop, false));

      // Old and new share one nested pane so the row still fills exactly one value cell; key sizes
      // 1024 and 2048 show "(-) 1024" above "(+) 2048".
      BEdgePane valuePane = new BEdgePane();
      valuePane.setTop(createPaddedLabel("(-) " + oldValue, true));
      valuePane.setBottom(createChangedLabel("(+) " + value));

      pane.add(null, valuePane);
    }
  }

  protected void appendCertProperties(BGridPane pane)
  {
    // Both certificates are needed to compare; if either is missing, only the before/after rows
    // appear.
    if ((cert == null) || (oldCert == null))
      return;

    appendCertProperty(pane, lex.getText("cert.field.version"),           "v" + oldCert.getVersion(), "v" + cert.getVersion());
    // Serial numbers are compared as their space-separated hex byte strings.
    appendCertProperty(pane, lex.getText("cert.field.serialNum"),          ByteArrayUtil.toHexString(oldCert.getSerialNumber().toByteArray(), " "),
                                                                           ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray(), " "));
    appendCertProperty(pane, lex.getText("cert.field.issuedBy"),          oldCert.getIssuer(), cert.getIssuer());
    appendCertProperty(pane, lex.getText("cert.field.issuerDn"),          oldCert.getIssuerDN().toString(), cert.getIssuerDN().toString());
    appendCertProperty(pane, lex.getText("cert.field.subject"),           oldCert.getSubject(), cert.getSubject());
    appendCertProperty(pane, lex.getText("cert.field.subjectDn"),         oldCert.getSubjectDN().toString(), cert.getSubjectDN().toString());
    appendCertProperty(pane, lex.getText("cert.field.notBefore"),         oldCert.getNotBefore().toString(), cert.getNotBefore().toString());
    appendCertProperty(pane, lex.getText("cert.field.notAfter"),          oldCert.getNotAfter().toString(), cert.getNotAfter().toString());
    appendCertProperty(pane, lex.getText("cert.field.keyAlgorithm"),      oldCert.getKeyAlgorithm(), cert.getKeyAlgorithm());
    appendCertProperty(pane, lex.getText("cert.field.keySize"),           oldCert.getKeySize() + "", cert.getKeySize() + "");
    appendCertProperty(pane, lex.getText("cert.field.signatureAlgorithm"), oldCert.getSignatureAlgorithm(), cert.getSignatureAlgorithm());
    appendCertProperty(pane, lex.getText("cert.field.signatureSize"),     oldCert.getSignatureSize() + "", cert.getSignatureSize() + "");
    appendCertProperty(pane, lex.getText("cert.field.basicConstraints"),  oldCert.getBasicConstraints(), cert.getBasicConstraints());
    appendCertProperty(pane, lex.getText("cert.field.keyUsage"),          oldCert.getKeyUsage(), cert.getKeyUsage());
    appendCertProperty(pane, lex.getText("cert.field.extendedKeyUsage"),  oldCert.getExtendedKeyUsage(), cert.getExtendedKeyUsage());
    appendCertProperty(pane, lex.getText("cert.field.md5Fingerprint"),    oldCert.getMD5Fingerprint(), cert.getMD5Fingerprint());
    appendCertProperty(pane, lex.getText("cert.field.sha1Fingerprint"),   oldCert.getSHA1Fingerprint(), cert.getSHA1Fingerprint());
    // Validity is checked when the grid is built and compared as lexicon text, so a differing
    // true/false result shows as a changed row.
    appendCertProperty(pane, lex.getText("cert.field.valid"),             oldCert.checkValidity()?                          lex.getText("cert.field.valid.true"):lex.getText("cert.field.valid.false"),
                                                                          cert.checkValidity()?                          lex.getText("cert.field.valid.true"):lex.getText("cert.field.valid.false"));
  }

  /**
   * Wraps a left-aligned label in a border pane with fixed padding; values use the theme's
   * fixed-width font so hex strings and fingerprints line up.
   */
  private final BWidget createPaddedLabel(String label, boolean fixedWidth)
  {
    BLabel labelWidget = new BLabel(label, BHalign.left);
    if (fixedWidth)
      labelWidget.setFont(Theme.label().getFixedWidthFont(labelWidget));
    return new BBorderPane(labelWidget, 0.0, 5, 0.0 , 15.0);
  }

  /**
   * Same padding as createPaddedLabel, always fixed-width, plus the warning and emphasized style
   * classes that mark a changed field's new value.
   */
  private final BWidget createChangedLabel(String label)
  {
    BLabel labelWidget = new BLabel(label, BHalign.left);
    labelWidget.setFont(Theme.label().getFixedWidthFont(labelWidget));
    StyleUtils.addStyleClass(labelWidget, "warning emphasized");

    return new BBorderPane(labelWidget, 0.0, 5, 0.0 , 15.0);
  }

////////////////////////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////////////////////////

  static Lexicon lex;
  /**
   * Baseline certificate; its values get the (-) prefix where they differ.
   */
  private NX509Certificate oldCert;
  /**
   * Current certificate, whose values are shown plain or with the (+) prefix.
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
