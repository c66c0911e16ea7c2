package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Component that exposes the fields of the first certificate of an
 * {@link NX509CertificateEntry} as properties.
 */
public class BX509Certificate extends BComponent
{

  /**
   * No-argument constructor leaves every property at its slot default: empty strings, zero sizes,
   * BAbsTime.DEFAULT times and valid false.
   */
  public BX509Certificate() {}
  /**
   * Copies only the first certificate of the entry (index 0); any further certificates in the
   * chain are not shown. The entry and that certificate must be non-null, or this throws
   * NullPointerException before any later property is set.
   */
  public BX509Certificate(NX509CertificateEntry entry)
  {
    // Properties are set one at a time, so if a getter below throws, the fields already set keep
    // their values and the rest stay at their defaults.
    this.setAlias( entry.getAlias() );
    
    NX509Certificate cert = entry.getCertificate(0);
    // Prefixes the numeric version with "v", so a certificate version of 3 is stored as "v3".
    this.setVersion( new StringBuffer("v").append( cert.getVersion() ).toString() );
    // The serial number is written as its two's-complement bytes in hex separated by spaces, so a
    // serial of 4660 (bytes 0x12 0x34) reads as two hex pairs. BigInteger.toByteArray may add a
    // leading zero byte when the top bit is set, which then shows as an extra "00" pair.
    this.setSerialNumber( ByteArrayUtil.toHexString( cert.getSerialNumber().toByteArray(), " " ) );
    this.setIssuerDN( cert.getIssuerDN().toString() );
    this.setSubjectDN( cert.getSubjectDN().toString() );
    // Converts Date milliseconds to BAbsTime, so the validity window keeps millisecond precision.
    this.setNotBefore( BAbsTime.make( cert.getNotBefore().getTime() ) );
    this.setNotAfter( BAbsTime.make( cert.getNotAfter().getTime() ) );
    this.setKeyAlgorithm( cert.getKeyAlgorithm() );
    this.setKeySize( cert.getKeySize() );
    this.setSignatureAlgorithm( cert.getSignatureAlgorithm() );
    this.setSignatureSize( cert.getSignatureSize() );
    this.setBasicConstraints( cert.getBasicConstraints() );
    this.setKeyUsage( cert.getKeyUsage() );
    this.setExtendedKeyUsage( cert.getExtendedKeyUsage() );
    this.setMd5Fingerprint( cert.getMD5Fingerprint() );
    this.setSha1Fingerprint( cert.getSHA1Fingerprint() );
    // Valid is captured once, at construction, against the clock at that moment; it is not
    // recomputed later, so a certificate that expires afterwards still reads true here.
    this.setValid( cert.checkValidity() );
  }
  
  ////////////////////////////////////////////////////////////////
  // alias
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the alias property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getAlias
   * @see com.tridium.platcrypto.core.BX509Certificate#setAlias
   */
  public static final Property alias = newProperty(3, "", null);
  
  /**
   * Get the alias property.
   * @see com.tridium.platcrypto.core.BX509Certificate#alias
   */
  public String getAlias() { return getString(alias); }
  
  /**
   * Set the alias property.
   * @see com.tridium.platcrypto.core.BX509Certificate#alias
   */
  public void setAlias(String v) { setString(alias, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // version
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the version property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getVersion
   * @see com.tridium.platcrypto.core.BX509Certificate#setVersion
   */
  public static final Property version = newProperty(3, "", null);
  
  /**
   * Get the version property.
   * @see com.tridium.platcrypto.core.BX509Certificate#version
   */
  public String getVersion() { return getString(version); }
  
  /**
   * Set the version property.
   * @see com.tridium.platcrypto.core.BX509Certificate#version
   */
  public void setVersion(String v) { setString(version, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // serialNumber
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the serialNumber property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getSerialNumber
   * @see com.tridium.platcrypto.core.BX509Certificate#setSerialNumber
   */
  public static final Property serialNumber = newProperty(3, "", null);
  
  /**
   * Get the serialNumber property.
   * @see com.tridium.platcrypto.core.BX509Certificate#serialNumber
   */
  public String getSerialNumber() { return getString(serialNumber); }
  
  /**
   * Set the serialNumber property.
   * @see com.tridium.platcrypto.core.BX509Certificate#serialNumber
   */
  public void setSerialNumber(String v) { setString(serialNumber, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // issuerDN
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the issuerDN property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getIssuerDN
   * @see com.tridium.platcrypto.core.BX509Certificate#setIssuerDN
   */
  public static final Property issuerDN = newProperty(3, "", null);
  
  /**
   * Get the issuerDN property.
   * @see com.tridium.platcrypto.core.BX509Certificate#issuerDN
   */
  public String getIssuerDN() { return getString(issuerDN); }
  
  /**
   * Set the issuerDN property.
   * @see com.tridium.platcrypto.core.BX509Certificate#issuerDN
   */
  public void setIssuerDN(String v) { setString(issuerDN, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // subjectDN
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the subjectDN property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getSubjectDN
   * @see com.tridium.platcrypto.core.BX509Certificate#setSubjectDN
   */
  public static final Property subjectDN = newProperty(3, "", null);
  
  /**
   * Get the subjectDN property.
   * @see com.tridium.platcrypto.core.BX509Certificate#subjectDN
   */
  public String getSubjectDN() { return getString(subjectDN); }
  
  /**
   * Set the subjectDN property.
   * @see com.tridium.platcrypto.core.BX509Certificate#subjectDN
   */
  public void setSubjectDN(String v) { setString(subjectDN, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // notBefore
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the notBefore property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getNotBefore
   * @see com.tridium.platcrypto.core.BX509Certificate#setNotBefore
   */
  public static final Property notBefore = newProperty(3, BAbsTime.DEFAULT, null);
  
  /**
   * Get the notBefore property.
   * @see com.tridium.platcrypto.core.BX509Certificate#notBefore
   */
  public BAbsTime getNotBefore() { return (BAbsTime)get(notBefore); }
  
  /**
   * Set the notBefore property.
   * @see com.tridium.platcrypto.core.BX509Certificate#notBefore
   */
  public void setNotBefore(BAbsTime v) { set(notBefore, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // notAfter
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the notAfter property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getNotAfter
   * @see com.tridium.platcrypto.core.BX509Certificate#setNotAfter
   */
  public static final Property notAfter = newProperty(3, BAbsTime.DEFAULT, null);
  
  /**
   * Get the notAfter property.
   * @see com.tridium.platcrypto.core.BX509Certificate#notAfter
   */
  public BAbsTime getNotAfter() { return (BAbsTime)get(notAfter); }
  
  /**
   * Set the notAfter property.
   * @see com.tridium.platcrypto.core.BX509Certificate#notAfter
   */
  public void setNotAfter(BAbsTime v) { set(notAfter, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // keyAlgorithm
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the keyAlgorithm property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getKeyAlgorithm
   * @see com.tridium.platcrypto.core.BX509Certificate#setKeyAlgorithm
   */
  public static final Property keyAlgorithm = newProperty(3, "", null);
  
  /**
   * Get the keyAlgorithm property.
   * @see com.tridium.platcrypto.core.BX509Certificate#keyAlgorithm
   */
  public String getKeyAlgorithm() { return getString(keyAlgorithm); }
  
  /**
   * Set the keyAlgorithm property.
   * @see com.tridium.platcrypto.core.BX509Certificate#keyAlgorithm
   */
  public void setKeyAlgorithm(String v) { setString(keyAlgorithm, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // keySize
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the keySize property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getKeySize
   * @see com.tridium.platcrypto.core.BX509Certificate#setKeySize
   */
  public static final Property keySize = newProperty(3, 0, null);
  
  /**
   * Get the keySize property.
   * @see com.tridium.platcrypto.core.BX509Certificate#keySize
   */
  public int getKeySize() { return getInt(keySize); }
  
  /**
   * Set the keySize property.
   * @see com.tridium.platcrypto.core.BX509Certificate#keySize
   */
  public void setKeySize(int v) { setInt(keySize, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // signatureAlgorithm
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the signatureAlgorithm property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getSignatureAlgorithm
   * @see com.tridium.platcrypto.core.BX509Certificate#setSignatureAlgorithm
   */
  public static final Property signatureAlgorithm = newProperty(3, "", null);
  
  /**
   * Get the signatureAlgorithm property.
   * @see com.tridium.platcrypto.core.BX509Certificate#signatureAlgorithm
   */
  public String getSignatureAlgorithm() { return getString(signatureAlgorithm); }
  
  /**
   * Set the signatureAlgorithm property.
   * @see com.tridium.platcrypto.core.BX509Certificate#signatureAlgorithm
   */
  public void setSignatureAlgorithm(String v) { setString(signatureAlgorithm, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // signatureSize
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the signatureSize property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getSignatureSize
   * @see com.tridium.platcrypto.core.BX509Certificate#setSignatureSize
   */
  public static final Property signatureSize = newProperty(3, 0, null);
  
  /**
   * Get the signatureSize property.
   * @see com.tridium.platcrypto.core.BX509Certificate#signatureSize
   */
  public int getSignatureSize() { return getInt(signatureSize); }
  
  /**
   * Set the signatureSize property.
   * @see com.tridium.platcrypto.core.BX509Certificate#signatureSize
   */
  public void setSignatureSize(int v) { setInt(signatureSize, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // basicConstraints
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the basicConstraints property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getBasicConstraints
   * @see com.tridium.platcrypto.core.BX509Certificate#setBasicConstraints
   */
  public static final Property basicConstraints = newProperty(3, "", null);
  
  /**
   * Get the basicConstraints property.
   * @see com.tridium.platcrypto.core.BX509Certificate#basicConstraints
   */
  public String getBasicConstraints() { return getString(basicConstraints); }
  
  /**
   * Set the basicConstraints property.
   * @see com.tridium.platcrypto.core.BX509Certificate#basicConstraints
   */
  public void setBasicConstraints(String v) { setString(basicConstraints, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // keyUsage
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the keyUsage property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getKeyUsage
   * @see com.tridium.platcrypto.core.BX509Certificate#setKeyUsage
   */
  public static final Property keyUsage = newProperty(3, "", null);
  
  /**
   * Get the keyUsage property.
   * @see com.tridium.platcrypto.core.BX509Certificate#keyUsage
   */
  public String getKeyUsage() { return getString(keyUsage); }
  
  /**
   * Set the keyUsage property.
   * @see com.tridium.platcrypto.core.BX509Certificate#keyUsage
   */
  public void setKeyUsage(String v) { setString(keyUsage, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // ExtendedKeyUsage
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the ExtendedKeyUsage property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getExtendedKeyUsage
   * @see com.tridium.platcrypto.core.BX509Certificate#setExtendedKeyUsage
   */
  public static final Property ExtendedKeyUsage = newProperty(3, "", null);
  
  /**
   * Get the ExtendedKeyUsage property.
   * @see com.tridium.platcrypto.core.BX509Certificate#ExtendedKeyUsage
   */
  public String getExtendedKeyUsage() { return getString(ExtendedKeyUsage); }
  
  /**
   * Set the ExtendedKeyUsage property.
   * @see com.tridium.platcrypto.core.BX509Certificate#ExtendedKeyUsage
   */
  public void setExtendedKeyUsage(String v) { setString(ExtendedKeyUsage, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // md5Fingerprint
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the md5Fingerprint property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getMd5Fingerprint
   * @see com.tridium.platcrypto.core.BX509Certificate#setMd5Fingerprint
   */
  public static final Property md5Fingerprint = newProperty(3, "", null);
  
  /**
   * Get the md5Fingerprint property.
   * @see com.tridium.platcrypto.core.BX509Certificate#md5Fingerprint
   */
  public String getMd5Fingerprint() { return getString(md5Fingerprint); }
  
  /**
   * Set the md5Fingerprint property.
   * @see com.tridium.platcrypto.core.BX509Certificate#md5Fingerprint
   */
  public void setMd5Fingerprint(String v) { setString(md5Fingerprint, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // sha1Fingerprint
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the sha1Fingerprint property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getSha1Fingerprint
   * @see com.tridium.platcrypto.core.BX509Certificate#setSha1Fingerprint
   */
  public static final Property sha1Fingerprint = newProperty(3, "", null);
  
  /**
   * Get the sha1Fingerprint property.
   * @see com.tridium.platcrypto.core.BX509Certificate#sha1Fingerprint
   */
  public String getSha1Fingerprint() { return getString(sha1Fingerprint); }
  
  /**
   * Set the sha1Fingerprint property.
   * @see com.tridium.platcrypto.core.BX509Certificate#sha1Fingerprint
   */
  public void setSha1Fingerprint(String v) { setString(sha1Fingerprint, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // valid
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the valid property.
   * @see com.tridium.platcrypto.core.BX509Certificate#getValid
   * @see com.tridium.platcrypto.core.BX509Certificate#setValid
   */
  public static final Property valid = newProperty(3, false, null);
  
  /**
   * Get the valid property.
   * @see com.tridium.platcrypto.core.BX509Certificate#valid
   */
  public boolean getValid() { return getBoolean(valid); }
  
  /**
   * Set the valid property.
   * @see com.tridium.platcrypto.core.BX509Certificate#valid
   */
  public void setValid(boolean v) { setBoolean(valid, v, null); }
  
/**
 * Type is resolved through the static TYPE, which Sys.loadType registers when the class is first
 * initialized.
 */
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BX509Certificate.class);
static Class typeClass;
/**
 * With array false this returns the component type of the named class, which is null unless
 * className names an array class.
 */
static Class classForName(String className, boolean array)
{
  try
  {
    Class c = Class.forName(className);
    if (!array) c = c.getComponentType();
    return c;
  } 
  catch (ClassNotFoundException e)
  { 
    // A missing class is rethrown as an Error carrying only the message, so callers need not
    // declare ClassNotFoundException.
    String msg = e.getMessage(); 
    throw new NoClassDefFoundError(msg); 
  }
}

}
