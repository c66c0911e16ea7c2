/*
 * Provides a crypto manager component for the applet environment that supports only client
 * connections. The two client socket factory methods build an applet socket factory from the TLS
 * tag, and getCoreCryptoManager returns a new applet crypto manager on each call. Every store,
 * provider info, server factory, factory class name and base directory request throws
 * UnsupportedOperationException. Its state is three component properties plus static log, lexicon
 * and icon fields.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.TlsCipherSuiteGroup;
import com.tridium.platcrypto.socket.CryptoWbAppletClientSocketFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.baja.io.net.IClientSocketFactory;
import javax.baja.io.net.IServerSocketFactory;
import javax.baja.log.Log;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BWbAppletCertManager
  extends BComponent
  implements IExtCryptoManager
{
  /**
   * The property accessors read and write the component slots declared below, passing no context.
   */
  public BStatus getStatus()
  {
    return (BStatus)get(status);
  }

  public void setStatus(BStatus v)
  {
    set(status, v, null);
  }

  public boolean getJavaxNetDebug()
  {
    return getBoolean(javaxNetDebug);
  }

  public void setJavaxNetDebug(boolean v)
  {
    setBoolean(javaxNetDebug, v, null);
  }

  public boolean getUnrestrictedPolicyFiles()
  {
    return getBoolean(unrestrictedPolicyFiles);
  }

  public void setUnrestrictedPolicyFiles(boolean v)
  {
    setBoolean(unrestrictedPolicyFiles, v, null);
  }

  public Type getType() { return TYPE; }

  /**
   * Creates a new instance of BWbAppletCertManager
   */
  public static BWbAppletCertManager make()
    throws Exception
  {
    return new BWbAppletCertManager();
  }

  public synchronized IKeyStore getTrustStore()
    throws IOException, GeneralSecurityException
  {
    // Unlike the platform service, these store accessors fail at once, even though they are
    // synchronized and declare checked exceptions.
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public synchronized IKeyStore getKeyStore()
    throws IOException, GeneralSecurityException
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public ICoreExemptionStore getExemptionStore()
    throws IOException
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public IProviderInfo getProviderInfo()
    throws IOException
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public IServerSocketFactory getServerSocketFactory(BSslTlsEnum tls, boolean mutualAuth, String authNames)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public IServerSocketFactory getServerSocketFactory(String tls, boolean mutualAuth, String authNames)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public IServerSocketFactory getServerSocketFactory(String tls, TlsCipherSuiteGroup group, boolean mutualAuth, String authNames)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }


  public IClientSocketFactory getClientSocketFactory(BSslTlsEnum tls)
    throws Exception
  {
    // Only the tag string reaches the factory, so both overloads build the same kind of factory
    // for the same tag.
    return new CryptoWbAppletClientSocketFactory(tls.getTag());
  }

  public IClientSocketFactory getClientSocketFactory(String tls)
    throws Exception
  {
    return new CryptoWbAppletClientSocketFactory(tls);
  }

  public String getClientSocketFactoryClass(BSslTlsEnum tls)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public String getClientSocketFactoryClass(String tls)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public ICoreCryptoManager getCoreCryptoManager()
  {
    // Nothing is cached: each call yields a separate manager instance.
    return new WbAppletCryptoManager();
  }

  public File getBaseDir()
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * If isClass is true, then className is the desired class; otherwise className is
   * the component type and the class is an array type whose component type is className.
   */
  static Class loadClass(String className, boolean isClass)
  {
    try
    {
      Class c = Class.forName(className);
      // Example: loadClass("[Ljava.lang.String;", false) loads String[] and returns String.class;
      // for a non-array class with isClass false, getComponentType returns null.
      return isClass ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String s = e.getMessage();
      // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError carrying only
      // the original message, so callers need no throws clause.
      throw new NoClassDefFoundError(s);
    }
  }

// Fields

  public static final Property status = 
    newProperty(3, BStatus.stale, null);

  public static final Property javaxNetDebug = 
    newProperty(0, false, null);

  public static final Property unrestrictedPolicyFiles = 
    newProperty(3, false, null);

  public static final Type TYPE = Sys.loadType(BWbAppletCertManager.class);

  private static Log log = Log.getLog("crypto");
  /**
   * Declared before icon, whose static initializer reads it; static initializers run in textual
   * order, so moving this below icon would leave lex null when the icon is built.
   */
  private static Lexicon lex = Lexicon.make("platCrypto");

  /**
   * @exclude
   */
  static Class class$com$tridium$platcrypto$core$BWbAppletCertManager;                         // @exclude

// Static fields
  private static final BIcon icon = BIcon.make(lex.get("cert.x16.icon", "module://icons/x16/lock.png"));

// Constructors

  public BWbAppletCertManager()
    throws Exception
  {
  }
}
