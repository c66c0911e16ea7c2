/*
 * Gives access to the stores kept by a platform daemon, all bound to the daemon session held by
 * the base class. Each store getter builds a new wrapper around that same session on every call,
 * so nothing is cached and two calls return distinct objects. Whether the manager counts as secure
 * is read from the session on each call, not stored.
 */
package com.tridium.platcrypto.daemon;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Crypto manager that gives access to the stores of a platform daemon.
 */
public class BPlatCryptoManager
  extends BPlatCryptoBase
  implements ICoreCryptoManager
{
////////////////////////////////////////////////////////////////
// Construct
////////////////////////////////////////////////////////////////  
  
  /**
   * Empty constructor; not supported.
   */
  public BPlatCryptoManager()
    throws UnsupportedOperationException
  {
    // An instance needs a daemon session, so the no-argument form always fails.
    throw new UnsupportedOperationException();
  }

  /**
   * Construct with supplied BDaemonSession.
   */  
  public BPlatCryptoManager(BDaemonSession session)
  {
    super(session);
  }

  /**
   * Implementation settings.
   */
  public Type getType() { return TYPE; }

  /**
   * Builds a fresh exemption store per call; any work against the daemon happens only when its
   * methods are used.
   */
  public ICoreExemptionStore getExemptionStore()
    throws Exception
  {
    return new BPlatExemptionStore(getDaemonSession());
  }

  public ICoreKeyStore getKeyStore()
    throws Exception
  {
    return new BPlatKeyStore(getDaemonSession());
  }

  public ICoreProviderInfo getProviderInfo()
    throws Exception
  {
    return new BPlatProviderInfo(getDaemonSession());
  }

  public ICoreKeyStore getTrustStore()
    throws Exception
  {
    return new BPlatTrustStore(getDaemonSession());
  }

  /**
   * True for a BDaemonSecureSession, whose isSecure always returns true.
   */
  public boolean isSecure()
  {
    return getDaemonSession().isSecure();
  }

////////////////////////////////////////////////////////////////
// BClassLoader stuff
////////////////////////////////////////////////////////////////

  public static final Type TYPE;
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  static
  {
    // The class is found by loading its array descriptor and taking the component type, then
    // cached in cachedClass before the Type is registered.
    Class cls = BPlatCryptoManager.cachedClass;
    if (cls == null)
    {
      cachedClass = cls =
        loadClass("[Lcom.tridium.platcrypto.daemon.BPlatCryptoManager;", false);
    }
    TYPE = Sys.loadType(cls);
  }
  static Class cachedClass;

  static Class loadClass(String className, boolean prepend)
  {
    try
    {
      Class cls = Class.forName(className);
      // With prepend false, a descriptor such as "[Lpkg.Name;" resolves to the array class, and
      // this returns its element class.
      return (prepend) ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
