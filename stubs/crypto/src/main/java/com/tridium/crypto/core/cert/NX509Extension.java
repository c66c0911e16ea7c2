// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.Extension;

/**
 * NX509Extension is one extension of a certificate or of a certificate signing request: its
 * object identifier, whether it is critical, and its value, parsed (getObject) and dumped as
 * text lines (getExtensionText).
 */
public class NX509Extension
{
  /** @param extensionValue the extension's value as X509Certificate.getExtensionValue gives it (an OCTET STRING) */
  public static NX509Extension make(String oid, boolean critical, byte[] extensionValue)
  {
    byte[] octets = ASN1OctetString.getInstance(extensionValue).getOctets();
    return new NX509Extension(new Extension(new ASN1ObjectIdentifier(oid), critical, octets));
  }

  public static NX509Extension make(Extension ext)
  {
    return new NX509Extension(ext);
  }

  /** A known name of an object identifier, else the identifier. */
  public static String name(String oid)
  {
    String n = (String)NAMES.get(oid);
    return n == null ? oid : n;
  }

  public ASN1ObjectIdentifier getOid() { return ext.getExtnId(); }
  public String getIdentifier() { return name(ext.getExtnId().getId()) + " (" + ext.getExtnId().getId() + ")"; }
  public boolean isCritical() { return ext.isCritical(); }
  public Extension getExtension() { return ext; }

  public NASN1Primitive getObject()
  {
    return new NASN1Primitive(ext.getParsedValue().toASN1Primitive());
  }

  public String[] getExtensionText()
  {
    return ASN1Dump.dumpAsString(ext.getParsedValue(), true).split("\r?\n");
  }

  public String toString() { return getIdentifier(); }

  /**
   * One node of an extension's value: its type (the class of the ASN.1 primitive), its value as
   * text (strings and identifiers as they are, other nodes as BouncyCastle writes them) and the
   * nodes that it holds (of sequences, sets and tagged objects).
   */
  public static class NASN1Primitive
  {
    NASN1Primitive(ASN1Primitive p) { this.p = p; }

    public Class getType() { return p.getClass(); }

    public String getValue()
    {
      if (p instanceof ASN1String) return ((ASN1String)p).getString();
      if (p instanceof ASN1ObjectIdentifier) return ((ASN1ObjectIdentifier)p).getId();
      return p.toString();
    }

    public NASN1Primitive[] getChildren()
    {
      List kids = new ArrayList();
      if (p instanceof ASN1Sequence || p instanceof ASN1Set)
      {
        Enumeration e = p instanceof ASN1Sequence ? ((ASN1Sequence)p).getObjects() : ((ASN1Set)p).getObjects();
        while (e.hasMoreElements()) kids.add(new NASN1Primitive(((ASN1Encodable)e.nextElement()).toASN1Primitive()));
      }
      else if (p instanceof ASN1TaggedObject)
      {
        kids.add(new NASN1Primitive(((ASN1TaggedObject)p).getBaseObject().toASN1Primitive()));
      }
      return (NASN1Primitive[])kids.toArray(new NASN1Primitive[kids.size()]);
    }

    private final ASN1Primitive p;
  }

  private NX509Extension(Extension ext)
  {
    this.ext = ext;
  }

  private static final Map NAMES = new HashMap();
  static
  {
    NAMES.put("2.5.29.14", "SubjectKeyIdentifier");
    NAMES.put("2.5.29.15", "KeyUsage");
    NAMES.put("2.5.29.17", "SubjectAlternativeName");
    NAMES.put("2.5.29.18", "IssuerAlternativeName");
    NAMES.put("2.5.29.19", "BasicConstraints");
    NAMES.put("2.5.29.35", "AuthorityKeyIdentifier");
    NAMES.put("2.5.29.37", "ExtendedKeyUsage");
    NAMES.put("1.3.6.1.5.5.7.3.1", "serverAuth");
    NAMES.put("1.3.6.1.5.5.7.3.2", "clientAuth");
    NAMES.put("1.3.6.1.5.5.7.3.3", "codeSigning");
    NAMES.put("1.3.6.1.5.5.7.3.4", "emailProtection");
  }

  private final Extension ext;
}
