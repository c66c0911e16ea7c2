package com.tridium.sys.license;

import java.io.File;
import java.security.PublicKey;

import javax.baja.nre.util.Base64;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * CertificateFile represents an XML license certificate file.
 */
public class CertificateFile
{
  //
  // A vendor certificate is an XML file with the
  // following structure:
  //
  //   <certificate vendor="..." expiration="...">
  //     <publicKey><!-- Base64 encoding of pub key --></publicKey>
  //     <signature><!-- Base64 encoding of signature --></signature>
  //   </certificate>
  //
  // The signature covers the certificate with the signature
  // element removed.
  //

////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Load this certificate's file and verify it with the master public key.
   * Once complete, the {@link #isValid} method can be called to test
   * for success or failure.  Upon success the {@link #getPublicKey}
   * method provides access to resulting public key.
   */
  public void load(NLicenseManager manager)
  {
    try
    {
      XElem certElem = XParser.make(file).parse();
      // A wrong root is reported through the XException branch as "Invalid XML: ...".
      if (!certElem.qname().equals("certificate"))
        throw new XException("Root name must be certificate", certElem);
      vendor = certElem.get("vendor");

      // the pub key from the certificate
      XElem pubElem = certElem.elem("publicKey");
      byte[] pubBytes = Base64.decode(pubElem.string());
      publicKey = LicenseUtil.toPublicKey(pubBytes);

      // ensure cert has not expired
      long now = System.currentTimeMillis();
      expiration = LicenseUtil.parseDate(certElem.get("expiration"));
      // Expiry is tested before the signature. An expired certificate reports "Expired" even with
      // a bad signature, and its publicKey is already set.
      if (now > expiration)
      {
        error = "Expired";
        return;
      }

      // get certificate signature
      XElem sigElem = certElem.elem("signature");
      byte[] signature = Base64.decode(sigElem.string());
      // The signature covers the certificate without this element, so it has to be removed before
      // encoding.
      certElem.removeContent(sigElem);

      // validate signature matches remaining XML
      String canonicalCert = LicenseUtil.encode(certElem);

      // validate signature using master key
      if (!LicenseUtil.verify(canonicalCert, signature, LicenseUtil.getMasterPublicKey()))
      {
        error = "Invalid signature";
        return;
      }
    }
    catch(XException e)
    {
      error = "Invalid XML: " + e.getMessage();
    }
    catch(Throwable e)
    {
      // Any other failure, such as a missing element, bad Base64 or a bad key, is stored as text.
      // load itself never throws.
      error = e.toString();
    }
  }

  /**
   * Did the file parse successfully
   */
  public boolean isValid()
  {
    // Valid means that no error has been recorded.
    boolean valid = false;
    if (error == null) valid = true;
    return valid;
  }

  /**
   * Get the derived public key
   */
  public PublicKey getPublicKey() { return publicKey; }

  /**
   * Debugging string
   */
  public String toString()
  {
    if (isValid())
      return file.getName() + " <" + vendor + "> [expires: " +
             LicenseUtil.formatDate(expiration) + "] {valid}";
    else
      return file.getName() + " {invalid: " + error + '}';
  }

////////////////////////////////////////////////////////////////
// Package
////////////////////////////////////////////////////////////////

  CertificateFile(File file) { this.file = file; }

  File file;
  String error;
  String vendor;
  long expiration;
  PublicKey publicKey;
}
