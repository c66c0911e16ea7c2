// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.util.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CoreKeyStore is a key store file (PKCS#12; a JKS file such as the JDK's cacerts is read too)
 * behind ICoreKeyStore.  Key entries stored without a password of their own are protected by
 * the key password given (null: the store's password).  Self-signed certificates are made on a
 * thread of their own; their requests are numbered.
 */
public class CoreKeyStore
  implements ICoreKeyStore
{
  /**
   * @param storePassword the password of the file
   * @param keyPassword   the password of key entries that have none of their own (null: storePassword)
   */
  public CoreKeyStore(ICoreCryptoManager manager, File file, char[] storePassword, char[] keyPassword)
    throws Exception
  {
    this.manager = manager;
    this.file = file;
    this.storePassword = storePassword;
    this.keyPassword = keyPassword != null ? keyPassword : storePassword;
    load();
  }

////////////////////////////////////////////////////////////////
// Entries
////////////////////////////////////////////////////////////////

  public synchronized Enumeration aliases() throws Exception { return Collections.enumeration(Collections.list(ks.aliases())); }
  public synchronized boolean containsAlias(String alias) throws Exception { return ks.containsAlias(alias); }
  public synchronized void deleteEntry(String alias) throws Exception { ks.deleteEntry(alias); }
  public synchronized X509Certificate getCertificate(String alias) throws Exception { return (X509Certificate)ks.getCertificate(alias); }
  public synchronized String getCertificateAlias(X509Certificate cert) throws Exception { return ks.getCertificateAlias(cert); }
  public synchronized Date getCreationDate(String alias) throws Exception { return ks.getCreationDate(alias); }
  public synchronized boolean isCertificateEntry(String alias) throws Exception { return ks.isCertificateEntry(alias); }
  public synchronized boolean isKeyEntry(String alias) throws Exception { return ks.isKeyEntry(alias); }
  public synchronized int size() throws Exception { return ks.size(); }
  public KeyStore getKeyStore() { return ks; }
  public boolean canGenerateCertificate() { return true; }
  public long getLastModified() { return file.lastModified(); }

  public synchronized void deleteEntries(String[] aliases)
    throws Exception
  {
    for (int i=0; i<aliases.length; ++i) ks.deleteEntry(aliases[i]);
  }

  public synchronized X509Certificate[] getCertificateChain(String alias)
    throws Exception
  {
    Certificate[] c = ks.getCertificateChain(alias);
    if (c == null) return null;
    X509Certificate[] r = new X509Certificate[c.length];
    System.arraycopy(c, 0, r, 0, c.length);
    return r;
  }

  public synchronized Key getKey(String alias, char[] password)
    throws Exception
  {
    return ks.getKey(alias, password != null ? password : keyPassword);
  }

  public synchronized void setCertificateEntry(String alias, X509Certificate cert)
    throws Exception
  {
    ks.setCertificateEntry(alias, cert);
  }

  public synchronized void setKeyEntry(String alias, byte[] key, X509Certificate[] chain)
    throws Exception
  {
    PrivateKey k = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(key));
    ks.setKeyEntry(alias, k, keyPassword, chain);
  }

  public synchronized void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
    throws Exception
  {
    ks.setKeyEntry(alias, key, password != null ? password : keyPassword, chain);
  }

  public synchronized Enumeration getCertificates()
    throws Exception
  {
    List r = new ArrayList();
    for (Enumeration e = ks.aliases(); e.hasMoreElements(); )
    {
      String alias = (String)e.nextElement();
      X509Certificate[] chain = getCertificateChain(alias);
      if (chain == null)
      {
        X509Certificate c = getCertificate(alias);
        if (c == null) continue;
        chain = new X509Certificate[] { c };
      }
      r.add(NX509CertificateEntry.make(alias, chain, null));
    }
    return Collections.enumeration(r);
  }

  public synchronized String findCertificate(X509Certificate cert)
    throws Exception
  {
    for (Enumeration e = ks.aliases(); e.hasMoreElements(); )
    {
      String alias = (String)e.nextElement();
      X509Certificate c = getCertificate(alias);
      if (c != null && c.getSubjectX500Principal().equals(cert.getSubjectX500Principal())) return alias;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Certificates made here
////////////////////////////////////////////////////////////////

  public int generateSelfSignedCert(String alias, String cn, String ou, String o, String l, String st, String c,
                                    Date notBefore, Date notAfter, int keySize, int keyUsage, String email, String password)
    throws Exception
  {
    return generateSelfSignedCert(alias, CertUtils.assembleDN(cn, ou, o, l, st, c), notBefore, notAfter, keySize, keyUsage, email, password);
  }

  public int generateSelfSignedCert(final String alias, final String dn, final Date notBefore, final Date notAfter,
                                    final int keySize, final int keyUsage, final String email, final String password)
    throws Exception
  {
    if (alias == null || alias.trim().length() == 0 || dn == null || dn.trim().length() == 0) return -1;
    final int id;
    synchronized (requests)
    {
      id = ++lastRequest;
      requests.put(Integer.valueOf(id), Integer.valueOf(RUNNING));
    }
    Thread t = new Thread("CertGen:" + alias)
    {
      public void run()
      {
        int status = FAILED;
        try
        {
          KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
          g.initialize(keySize);
          KeyPair keys = g.generateKeyPair();
          X509Certificate cert = CertUtils.makeSelfSigned(keys, dn, notBefore, notAfter, keyUsage, email);
          setKeyEntry(alias, keys.getPrivate(), password == null ? null : password.toCharArray(), new X509Certificate[] { cert });
          save();
          status = DONE;
        }
        catch (Throwable e)
        {
          ILogger log = manager instanceof CoreCryptoManager ? ((CoreCryptoManager)manager).getLogger() : null;
          if (log != null) log.error("cannot make the certificate of " + alias, e);
        }
        synchronized (requests) { requests.put(Integer.valueOf(id), Integer.valueOf(status)); }
      }
    };
    t.setDaemon(true);
    t.start();
    return id;
  }

  public int getCertGenerationStatus(int requestId)
  {
    synchronized (requests)
    {
      Integer s = (Integer)requests.get(Integer.valueOf(requestId));
      return s == null ? FAILED : s.intValue();
    }
  }

  public NPKCS10CertificationRequest generateCSR(String alias, String password)
    throws Exception
  {
    Key key = getKey(alias, password == null ? null : password.toCharArray());
    if (!(key instanceof PrivateKey)) throw new UnrecoverableKeyException("no private key for " + alias);
    return NPKCS10CertificationRequest.make(getCertificate(alias), (PrivateKey)key);
  }

////////////////////////////////////////////////////////////////
// File
////////////////////////////////////////////////////////////////

  public synchronized void load()
    throws Exception
  {
    KeyStore k = KeyStore.getInstance("PKCS12");
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file)) { k.load(in, storePassword); }
    }
    else k.load(null, storePassword);
    ks = k;
  }

  public synchronized void save()
    throws Exception
  {
    File dir = file.getAbsoluteFile().getParentFile();
    dir.mkdirs();
    File tmp = new File(dir, file.getName() + ".tmp");
    try (OutputStream out = new FileOutputStream(tmp)) { ks.store(out, storePassword); }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public String toString() { return file.getPath(); }

  static final int RUNNING = 1, DONE = 2, FAILED = -1;

  private final ICoreCryptoManager manager;
  private final File file;
  private final char[] storePassword, keyPassword;
  private KeyStore ks;
  private final Map requests = new HashMap();
  private int lastRequest;
}
