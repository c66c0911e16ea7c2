/*
 * Holds a user's choices for exporting a certificate, as a framework struct of six properties.
 * Four are flags: export the certificate chain, export the private key, encrypt that key, and
 * reuse a password. The other two are passwords. Each property has a getter, a setter that passes
 * no context, and a Property slot that carries its default. The public constructor keeps the
 * defaults, and make fills all six at once through the private constructor.
 */
package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BExportResponse simple struct to represent certificate export information.
 *
 */
public class BExportResponse 
  extends BStruct
{

  /*+------------------------------------------------------------------------
  | Certificate Chain Export
  +------------------------------------------------------------------------*/ 
  public boolean getExportCert() { return getBoolean( exportCert ); }
  public void setExportCert(boolean v) { setBoolean(exportCert, v, null); }
  /**
   * Defaults to true, so a default-constructed response asks for the chain.
   */
  public static final Property exportCert = newProperty( 0, true, null );  
  
  /*+------------------------------------------------------------------------
  | Private Key Export
  +------------------------------------------------------------------------*/ 
  public boolean getExportPrivateKey() { return getBoolean( exportPrivateKey ); }
  public void setExportPrivateKey(boolean v) { setBoolean(exportPrivateKey, v, null); }
  /**
   * Defaults to false, so the private key is left out unless it is set.
   */
  public static final Property exportPrivateKey = newProperty( 0, false, null );  

  public BPassword getPrivateKeyPassword() { return (BPassword)get( privateKeyPassword ); }
  public void setPrivateKeyPassword(BPassword v) { set(privateKeyPassword, v, null); }
  /**
   * Both password slots start as BPassword.DEFAULT until a caller sets them.
   */
  public static final Property privateKeyPassword = newProperty( 0, BPassword.DEFAULT, null );    
  
  public boolean getEncryptPrivateKey() { return getBoolean( encryptPrivateKey ); }
  public void setEncryptPrivateKey(boolean v) { setBoolean( encryptPrivateKey, v, null); }
  /**
   * Defaults to true, as does reusePassword below.
   */
  public static final Property encryptPrivateKey = newProperty( 0, true, null );  

  public boolean getReusePassword() { return getBoolean( reusePassword ); }
  public void setReusePassword(boolean v) { setBoolean(reusePassword, v, null); }
  public static final Property reusePassword = newProperty( 0, true, null );    
    
  public BPassword getPrivateKeySavedPassword() { return (BPassword)get( privateKeySavedPassword ); }
  public void setPrivateKeySavedPassword(BPassword v) { set(privateKeySavedPassword, v, null); }
  public static final Property privateKeySavedPassword = newProperty( 0, BPassword.DEFAULT, null );    
  
  
  /*+------------------------------------------------------------------------
  | Definitions
  +------------------------------------------------------------------------*/ 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportResponse.class);
  
  // factory method 
  public static BExportResponse make(   
    boolean exportCert
    , boolean exportPrivateKey
    , BPassword privateKeyPassword
    , boolean encryptPrivateKey
    , boolean reusePassword
    , BPassword privateKeySavedPassword
  ) 
  {
    // Arguments are passed by position, so this order must match the private constructor's
    // parameter list. Swapping two of the booleans would still compile.
    return new BExportResponse( 
      exportCert, exportPrivateKey, privateKeyPassword
      , encryptPrivateKey, reusePassword, privateKeySavedPassword
    );
  }

  /* Class Construction */
  public BExportResponse() { }
  private BExportResponse(   
    boolean exportCert
    , boolean exportPrivateKey
    , BPassword privateKeyPassword
    , boolean encryptPrivateKey
    , boolean reusePassword
    , BPassword privateKeySavedPassword
  ) 
  { 
    // Each value goes through its setter so it is stored in the struct's property slot. For
    // example, make(true, false, p, true, true, q) leaves exportPrivateKey false and stores p and
    // q in the two password slots.
    setExportCert( exportCert );
    setExportPrivateKey( exportPrivateKey );
    setPrivateKeyPassword( privateKeyPassword );
    setEncryptPrivateKey( encryptPrivateKey );
    setReusePassword( reusePassword );
    setPrivateKeySavedPassword( privateKeySavedPassword );
  }

}
