// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.crypto.core.util.ILogger;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * CoreCryptoManager is the crypto manager of a runtime: its stores are files of the runtime's
 * security folder (ISecurityInfoProvider.getSecurityDir()), "keystore.p12" (its own keys and
 * certificates) and "truststore.p12" (the certificates it trusts), PKCS#12 protected by a
 * password derived from the runtime's key ring, and "exemptions.txt" (host exemptions).  There
 * is one manager a security folder.
 */
public class CoreCryptoManager
  implements ICoreCryptoManager
{
  public static CoreCryptoManager get(ISecurityInfoProvider secInfo)
    throws Exception
  {
    return get(secInfo, null);
  }

  public static synchronized CoreCryptoManager get(ISecurityInfoProvider secInfo, ILogger log)
    throws Exception
  {
    if (secInfo == null) throw new IllegalStateException("no security info: the key ring is not loaded");
    String dir = secInfo.getSecurityDir().getCanonicalPath();
    CoreCryptoManager m = (CoreCryptoManager)managers.get(dir);
    if (m == null) managers.put(dir, m = new CoreCryptoManager(secInfo, log));
    return m;
  }

  public synchronized ICoreKeyStore getKeyStore()
    throws Exception
  {
    if (keyStore == null) keyStore = new CoreKeyStore(this, new File(dir, "keystore.p12"), storePassword, null);
    return keyStore;
  }

  public synchronized ICoreKeyStore getTrustStore()
    throws Exception
  {
    if (trustStore == null) trustStore = new CoreKeyStore(this, new File(dir, "truststore.p12"), storePassword, null);
    return trustStore;
  }

  public synchronized ICoreExemptionStore getExemptionStore()
    throws Exception
  {
    if (exemptionStore == null) exemptionStore = new CoreExemptionStore(new File(dir, "exemptions.txt"));
    return exemptionStore;
  }

  public ICoreProviderInfo getProviderInfo()
  {
    return new ICoreProviderInfo()
    {
      public Enumeration providers() { return new java.util.Vector(Arrays.asList(NProvider.getProviders())).elements(); }
      public IProvider getProvider(String name)
      {
        NProvider[] p = NProvider.getProviders();
        for (int i=0; i<p.length; ++i) if (p[i].getName().equals(name)) return p[i];
        return null;
      }
    };
  }

  /** The stores are this runtime's own files. */
  public boolean isSecure() { return true; }

  public File getSecurityDir() { return dir; }
  public ILogger getLogger() { return log; }

  private CoreCryptoManager(ISecurityInfoProvider secInfo, ILogger log)
    throws Exception
  {
    this.dir = secInfo.getSecurityDir();
    this.log = log;
    byte[] d = MessageDigest.getInstance("SHA-256").digest(secInfo.getKeyRing().getSecretKey().getEncoded());
    StringBuilder s = new StringBuilder();
    for (int i=0; i<d.length; ++i) s.append(Character.forDigit((d[i] >> 4) & 0xf, 16)).append(Character.forDigit(d[i] & 0xf, 16));
    this.storePassword = s.toString().toCharArray();
  }

  private static final Map managers = new HashMap();

  private final File dir;
  private final ILogger log;
  private final char[] storePassword;
  private CoreKeyStore keyStore, trustStore;
  private CoreExemptionStore exemptionStore;
}
