/*
 * Runs the certificate manager as a platform service. It refuses to install on a J9 VM or when a
 * crypto:CryptoService is already present. On start it installs a JVM-wide default HTTPS socket
 * factory and picks a core crypto manager by the kind of session the service lives in. The trust
 * store, key store, exemption store and provider info are wrapped lazily around that core manager
 * on first request and cached in fields guarded by the instance lock. Socket factories are built
 * fresh on each call from the NRE security info provider, and the crypto Fox channel is registered
 * by the constructor and removed by serviceStopped.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.TlsCipherSuiteGroup;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platcrypto.fox.BCryptoChannel;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platcrypto.socket.CryptoClientNoArgSocketFactory;
import com.tridium.platcrypto.socket.CryptoClientSocketFactory;
import com.tridium.platcrypto.socket.CryptoClientTlsSocketFactory;
import com.tridium.platcrypto.socket.CryptoServerSocketFactory;
import com.tridium.platcrypto.util.Logger;
import com.tridium.platform.BPlatformService;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.IOException;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.io.net.IClientSocketFactory;
import javax.baja.io.net.IServerSocketFactory;
import javax.baja.log.Log;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.BTlsEnum;
import javax.baja.security.crypto.ICryptoManagerEx;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class BCertManagerService extends BPlatformService
  implements IExtCryptoManager, ICryptoManagerProvider
{
  public final Type getType()
  {
    return TYPE;
  }

  public final Type[] getServiceTypes()
  {
    return new Type[] { BCertManagerService.TYPE };
  }

  /**
   * The J9 check runs first, so on J9 the service lookup never happens; if looking up
   * crypto:CryptoService throws, the platform counts as valid, the same as when that service is
   * absent.
   */
  public final boolean isValidPlatform()
  {
    // don't allow the crypto service with the j9 vm
    if (System.getProperty("java.vm.name").equalsIgnoreCase("J9"))
    {
      Log.getLog("crypto").error("Unable to install new crypto service with the j9 vm");
      return false;
    }

    // don't allow the crypto service if legacy crypto service is installed
    try
    {
      if (Nre.serviceManager.getService("crypto:CryptoService") == null)
      {
        return true;
      }
      else
      {
        Log.getLog("crypto").warning("Unable to install new crypto service while legacy crypto.jar is installed");
        return false;
      }
    }
    catch (Exception e)
    {
      return true;
    }
  }

  public final String getLicenseFeature()
  {
    return "crypto";
  }

  public final int getSlotFlags()
  {
    return 1;
  }

  public final synchronized void serviceStarted()
    throws Exception
  {
    super.serviceStarted();

    // set the default sslsocketfactory
    HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory)getClientSocketFactory(BTlsEnum.DEFAULT.getTag()));

    // init the crypto manager
    BISession session = getSession();
    // cryptoManager is assigned unconditionally here, replacing any manager that
    // getCoreCryptoManager created earlier. The cached store wrappers are not reset, so a wrapper
    // made before start keeps the store of the earlier manager. A local host session gets the core
    // manager, a Fox session gets a channel manager built around this service, and any other
    // session type makes the start fail.
    if (session instanceof BLocalHost)
    {
      cryptoManager = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
    }
    else if (session instanceof BFoxSession)
    {
      cryptoManager = new ChannelCryptoManager(this);
    }
    else
    {
      throw new Exception("unrecognized session: " + session.getClass().getName());
    }
  }

  public final void serviceStopped()
    throws Exception
  {
    super.serviceStopped();

    // remove crypto channel
    BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
    // Undoes the constructor's registration of the crypto channel; the null check skips remove
    // when the entry is already gone.
    if (registry.get("crypto") != null) registry.remove("crypto");
  }

  public final BIcon getIcon()
  {
    return icon;
  }

  public final boolean hasNavChildren()
  {
    return false;
  }

  public final synchronized IKeyStore getTrustStore()
    throws Exception
  {
    // Wraps the core manager's trust store once, and being synchronized, concurrent first callers
    // share the same wrapper; cryptoManager must already be set by serviceStarted or
    // getCoreCryptoManager.
    if (trustKeyStore == null)
    {
      trustKeyStore = new NKeyStore(cryptoManager.getTrustStore());
    }
    return trustKeyStore;
  }

  public final synchronized IKeyStore getKeyStore()
    throws Exception
  {
    if (keyStore == null)
    {
      keyStore = new NKeyStore(cryptoManager.getKeyStore());
    }
    return keyStore;
  }

  public final synchronized ICoreExemptionStore getExemptionStore()
    throws Exception
  {
    if (exemptionStore == null)
    {
      exemptionStore = new NExemptionStore(cryptoManager.getExemptionStore());
    }
    return exemptionStore;
  }

  public final synchronized IProviderInfo getProviderInfo()
    throws Exception
  {
    if (providerInfo == null)
    {
      providerInfo = new NProviderInfo(cryptoManager.getProviderInfo());
    }
    return providerInfo;
  }

  /**
   * Resolves the file root ord to a local path; any failure in parsing, casting or mapping falls
   * back to the baja home directory.
   */
  public final File getBaseDir()
  {
    try
    {
      return new File(getFilePath(BOrd.make("file:!")));
    }
    catch (Exception e)
    {
    }

    return Sys.getBajaHome();
  }

  public final IServerSocketFactory getServerSocketFactory(BSslTlsEnum tls, boolean mutualAuth, String authNames)
    throws Exception
  {
    return getServerSocketFactory(tls.getTag(), mutualAuth, authNames);
  }

  public final IServerSocketFactory getServerSocketFactory(String tls, boolean mutualAuth, String authNames)
    throws Exception
  {
    return new CryptoServerSocketFactory(Nre.getSecurityInfoProvider(), tls, mutualAuth, authNames);
  }

  public final IServerSocketFactory getServerSocketFactory(String tls, TlsCipherSuiteGroup group, boolean mutualAuth, String authNames)
    throws Exception
  {
    return new CryptoServerSocketFactory(Nre.getSecurityInfoProvider(), tls, group, mutualAuth, authNames);
  }

  public final IClientSocketFactory getClientSocketFactory(BSslTlsEnum tls)
    throws Exception
  {
    return new CryptoClientSocketFactory(Nre.getSecurityInfoProvider(), tls.getTag());
  }

  public final IClientSocketFactory getClientSocketFactory(String tls)
    throws Exception
  {
    return new CryptoClientSocketFactory(Nre.getSecurityInfoProvider(), tls);
  }

  public final String getClientSocketFactoryClass(BSslTlsEnum tls)
    throws Exception
  {
    return getClientSocketFactoryClass(tls.getTag());
  }

  /**
   * The tls argument is not used: the static base directory of the no-arg factory is set from the
   * security info provider before the TLS factory's class name is returned.
   */
  public final String getClientSocketFactoryClass(String tls)
    throws Exception
  {
    CryptoClientNoArgSocketFactory.setBaseDir(Nre.getSecurityInfoProvider());
    return CryptoClientTlsSocketFactory.class.getCanonicalName();
  }

  /**
   * The service itself serves as the crypto manager, so callers reach its cached stores through
   * this instance.
   */
  public final ICryptoManagerEx getCryptoManager()
  {
    return this;
  }

  public final synchronized ICoreCryptoManager getCoreCryptoManager()
    throws Exception
  {
    // Lazy counterpart to the selection in serviceStarted for callers that arrive before the
    // start; unlike serviceStarted, the local core manager here is given a logger on the crypto
    // log.
    if (cryptoManager == null)
    {
      BISession session = getSession();
      if (session instanceof BLocalHost)
      {
        cryptoManager = CoreCryptoManager.get(Nre.getSecurityInfoProvider(), new Logger(Log.getLog("crypto")));
      }
      else if (session instanceof BFoxSession)
      {
        cryptoManager = new ChannelCryptoManager(this);
      }
      else
      {
        throw new Exception("unrecognized session: " + session.getClass().getName());
      }
    }
    return cryptoManager;
  }

  private static final String getFilePath(BOrd fileOrd)
    throws IOException
  {
    OrdQuery[] query = fileOrd.parse();
    // The last ord query is taken as the file path; if it is not a FilePath the cast throws
    // ClassCastException, which getBaseDir catches along with I/O errors.
    FilePath path = (FilePath)query[query.length - 1];
    return BFileSystem.INSTANCE.pathToLocalFile(path).getPath();
  }

// Fields

  public static final Type TYPE = Sys.loadType(BCertManagerService.class);
  private static final BIcon icon = BIcon.std("files/certificate.png");

  /**
   * Chosen by session type; null until serviceStarted or getCoreCryptoManager runs.
   */
  private ICoreCryptoManager cryptoManager;
  private NKeyStore trustKeyStore;
  private NKeyStore keyStore;
  private NExemptionStore exemptionStore;
  private IProviderInfo providerInfo;

// Static fields

  /**
   * @exclude
   */
  static Class class$com$tridium$platcrypto$socket$CryptoClientTlsSocketFactory;               // @exclude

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

  public BCertManagerService()
    throws Exception
  {
    initFields();
    setPlatformServiceDescription(getLexicon().getText("CertManagerService.description"));

    // add crypto channel
    BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
    // Adds the channel only when the name is free, so constructing more instances leaves an
    // existing registration in place.
    if (registry.get("crypto") == null) registry.add("crypto", new BCryptoChannel());
  }
}
