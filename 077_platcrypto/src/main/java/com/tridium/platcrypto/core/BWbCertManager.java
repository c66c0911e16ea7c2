/*
 * Provides the workbench-side crypto manager as a component. Construction installs a JVM-wide
 * default HTTPS socket factory inside a privileged block, then fetches the core crypto manager
 * from the NRE security info provider. The synchronized store and provider-info getters wrap that
 * manager lazily and cache the wrappers. Only client socket factories are supported, while server
 * factories and factory class names throw UnsupportedOperationException. The base directory is the
 * workbench folder, resolved through an ord with a fallback under the baja home.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.TlsCipherSuiteGroup;
import com.tridium.platcrypto.socket.CryptoWbClientSocketFactory;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.io.net.IClientSocketFactory;
import javax.baja.io.net.IServerSocketFactory;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.BTlsEnum;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class BWbCertManager extends BComponent
  implements IExtCryptoManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCertManager.class);

  /**
   * Creates a new instance of BWbCertManager
   */
  public static BWbCertManager make()
    throws Exception
  {
    return new BWbCertManager();
  }

  public synchronized IKeyStore getTrustStore()
    throws Exception
  {
    // Relies on the constructor having set cryptoManager; the first call wraps its trust store and
    // later calls return the cached wrapper, with the instance lock making concurrent first calls
    // share one wrapper.
    if (trustKeyStore == null)
    {
      trustKeyStore = new NKeyStore(cryptoManager.getTrustStore());
    }
    return trustKeyStore;
  }

  public synchronized IKeyStore getKeyStore()
    throws Exception
  {
    if (keyStore == null)
    {
      keyStore = new NKeyStore(cryptoManager.getKeyStore());
    }
    return keyStore;
  }

  public synchronized ICoreExemptionStore getExemptionStore()
    throws Exception
  {
    if (exemptionStore == null)
    {
      exemptionStore = new NExemptionStore(cryptoManager.getExemptionStore());
    }
    return exemptionStore;
  }

  public synchronized IProviderInfo getProviderInfo()
    throws Exception
  {
    if (providerInfo == null)
    {
      providerInfo = new NProviderInfo(cryptoManager.getProviderInfo());
    }
    return providerInfo;
  }

  public File getBaseDir()
  {
    try
    {
      // Any failure while parsing the ord or mapping it to a local file falls back to the
      // workbench folder under the baja home.
      return new File(getFilePath(BOrd.make("file:!workbench")));
    }
    catch (Exception e)
    {
    }

    return new File(Sys.getBajaHome(), "workbench");
  }

  public IServerSocketFactory getServerSocketFactory(BSslTlsEnum tls, boolean mutualAuth, String authNames)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by workbench");
  }

  public IServerSocketFactory getServerSocketFactory(String tls, boolean mutualAuth, String authNames)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by workbench");
  }

  public IServerSocketFactory getServerSocketFactory(String tls, TlsCipherSuiteGroup group, boolean mutualAuth, String authNames)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by workbench");
  }


  public IClientSocketFactory getClientSocketFactory(BSslTlsEnum tls)
    throws Exception
  {
    // Unlike the applet variant, the factory also receives the security info provider.
    return new CryptoWbClientSocketFactory(Nre.getSecurityInfoProvider(), tls.getTag());
  }

  public IClientSocketFactory getClientSocketFactory(String tls)
    throws Exception
  {
    return new CryptoWbClientSocketFactory(Nre.getSecurityInfoProvider(), tls);
  }

  public String getClientSocketFactoryClass(BSslTlsEnum tls)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the workbench");
  }

  public String getClientSocketFactoryClass(String tls)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the workbench");
  }

  public ICoreCryptoManager getCoreCryptoManager()
  {
    // Returns the manager set in the constructor, with no lazy creation, unlike the platform
    // service.
    return cryptoManager;
  }

  private static final String getFilePath(BOrd fileOrd)
    throws IOException
  {
    OrdQuery[] query = fileOrd.parse();
    // Takes the last ord query as the file path; a last query that is not a FilePath throws
    // ClassCastException, which getBaseDir catches along with I/O errors.
    FilePath path = (FilePath)query[query.length - 1];
    return BFileSystem.INSTANCE.pathToLocalFile(path).getPath();
  }

  public BIcon getIcon()
  {
    return icon;
  }

  private static Log log = Log.getLog("crypto");
  private static Lexicon lex = Lexicon.make("platCrypto");

  /**
   * If isClass is true, then className is the desired class; otherwise className is
   * the component type and the class is an array type whose component type is className.
   */
  static Class loadClass(String className, boolean isClass)
  {
    try
    {
      Class c = Class.forName(className);
      return isClass ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String s = e.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }

// Fields

  /**
   * @exclude
   */
  static Class class$com$tridium$platcrypto$core$BWbCertManager;                               // @exclude

// Static fields
  private static final BIcon icon = BIcon.std("files/certificate.png");

  private ICoreCryptoManager cryptoManager;
  private NKeyStore trustKeyStore;
  private NKeyStore keyStore;
  private NExemptionStore exemptionStore;
  private NProviderInfo providerInfo;

// Private methods

  private final void initFields()
  {
    cryptoManager = null;
    trustKeyStore = null;
    keyStore = null;
    exemptionStore = null;
    providerInfo = null;
  }

// Constructors

  public BWbCertManager()
    throws Exception
  {
    // Fields are cleared first; cryptoManager stays null until the last statement of this
    // constructor.
    initFields();
    log.trace("WbCryptoFactory started");

    // set the default sslsocketfactory
    try
    {
      // The factory is set with this code's own privileges, so it works even when less privileged
      // callers are on the stack. A checked exception thrown in run arrives wrapped in
      // PrivilegedActionException and is unwrapped below.
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public final Object run()
          throws Exception
        {
          // getClientSocketFactory needs only the security info provider, so it works here
          // although cryptoManager is not yet assigned; the cast requires the result to be an
          // SSLSocketFactory.
          HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory)manager.getClientSocketFactory(BTlsEnum.DEFAULT.getTag()));
          return null;
        }

        // Field initializers of the anonymous class run in its constructor, before doPrivileged
        // calls run, so manager is already set when used.
        final BWbCertManager manager = BWbCertManager.this;
      });
    }
    catch (PrivilegedActionException e)
    {
      // Rethrows the original exception rather than the wrapper, so callers of the constructor see
      // the real cause.
      throw e.getException();
    }

    // init the crypto manager
    cryptoManager = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
  }
}
