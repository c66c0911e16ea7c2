package com.tridium.platcrypto.daemon;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Trust store of a remote platform daemon; a BPlatKeyStore of type
 * "truststore".
 */
public class BPlatTrustStore
  extends BPlatKeyStore
{
//region Type
  /**
   * The <code>Type</code> of BPlatTrustStore.
   */
  public static final Type TYPE = Sys.loadType(BPlatTrustStore.class);
  
  /**
   * @return  The <code>Type</code> for instances of BPlatTrustStore.
   */
  @Override
  public Type getType() { return TYPE; }
//endregion Type 
  
  /**
   * Returns the string representation of the keystore type.
   */
  public String getKeyStoreType()
  {
    // Every inherited operation is sent with this type, so the same messages work on the trust
    // store.
    return "truststore";
  }
  
  ////////////////////////////////////////////////////////////////
  // Construction 
  ////////////////////////////////////////////////////////////////

  public BPlatTrustStore()
    throws UnsupportedOperationException
  {
    // There is no usable no-argument constructor, because every operation needs a daemon session.
    throw new UnsupportedOperationException();
  }

  public BPlatTrustStore(BDaemonSession daemonSession)
  {
    super(daemonSession);
  }
}
