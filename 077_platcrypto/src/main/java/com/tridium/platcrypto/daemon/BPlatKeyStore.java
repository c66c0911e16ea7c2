package com.tridium.platcrypto.daemon;

import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platcrypto.daemon.messages.CertGenerationStatusMessage;
import com.tridium.platcrypto.daemon.messages.FindCertificateMessage;
import com.tridium.platcrypto.daemon.messages.GenerateCertificateMessage;
import com.tridium.platcrypto.daemon.messages.GetKeyMessage;
import com.tridium.platcrypto.daemon.messages.KeyStoreMessage;
import com.tridium.platcrypto.daemon.messages.SetCertificateEntryMessage;
import com.tridium.platcrypto.daemon.messages.SetKeyEntryMessage;
import com.tridium.platcrypto.daemon.messages.SetKeyEntryWithResponseMessage;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Key store of a remote platform daemon, accessed by sending keystore
 * messages over the daemon session.
 */
public class BPlatKeyStore
  extends BPlatCryptoBase
  implements ICoreKeyStore
{
//region Type
  /**
   * The <code>Type</code> of BPlatKeyStore.
   */
  public static final Type TYPE = Sys.loadType(BPlatKeyStore.class);
  
  /**
   * @return  The <code>Type</code> for instances of BPlatKeyStore.
   */
  @Override
  public Type getType() { return TYPE; }
//endregion Type 
  
  /**
   * Get the type of this KeyStore: "keystore" here, "truststore" for
   * the trust store subclass.
   */
  public String getKeyStoreType()
  {
    // Every request in this class is tagged with this string, so it decides which store on the
    // daemon is read or changed; the trust store subclass overrides it.
    return "keystore";
  }
  
  /**
   * Retrieve all the aliases of this key store.
   */
  private final List getAliases()
    throws Exception
  {
    // get the key store elem from the daemon
    XElem xml = XParser.make(getDaemonSession().getInputStream(
      new KeyStoreMessage(getKeyStoreType()))).parse();
    // Entries with a missing or empty alias attribute are dropped, so size() can be smaller than
    // the number of key elements the daemon sent.
    XElem[] keyElems = xml.elems("key");
    List aliases = new ArrayList(keyElems == null ? 0 : keyElems.length);
    if (keyElems != null)
    {
      for(int i=0; i<keyElems.length; i++)
      {
        String alias = keyElems[i].get("alias");
        if (alias != null && alias.length() > 0)
          aliases.add(alias);
      }
    }
    return aliases;
  }
  
  /**
   * Enumerate the aliases of this KeyStore
   */
  public Enumeration aliases()
    throws Exception
  {
    // Each call makes a fresh round trip to the daemon; the enumeration is a snapshot and does not
    // follow later changes.
    return Collections.enumeration(getAliases());
  }
  
  /**
   * Returns true if this KeyStore instance contains the specified alias
   * 
   * @param alias -- the alias to check
   */
  public boolean containsAlias(String alias)
    throws Exception
  {
    // Fetches the full alias list on every call rather than asking for one alias, so the cost
    // grows with the size of the store.
    return getAliases().contains(alias);
  }
  
  /**
   * Delete the specified entries from the key store
   * 
   * @param aliases -- the aliases to delete
   */
  public void deleteEntries(String[] aliases)
    throws Exception
  {
    // Entries are deleted one message at a time and in order; if one send throws, the earlier
    // entries stay deleted and the later ones are left untouched.
    for(int i=0; i<aliases.length; i++)
      deleteEntry(aliases[i]);
  }
  
  /**
   * Delete the specified entry from the key store
   * 
   * @param alias -- the alias to delete
   */
  public void deleteEntry(String alias)
    throws Exception
  {
    getDaemonSession().sendMessage(
      new DeleteEntryMessage(getKeyStoreType(), alias));
  }

  /**
   * Return the certificate chain the specified key
   * 
   * @param alias -- the referring key
   * @return the specified key's certificate chain, null if none was returned
   */
  public X509Certificate[] getCertificateChain(String alias)
    throws Exception
  {
    GetCertificateChainMessage message = 
      new GetCertificateChainMessage(getKeyStoreType(), alias);
    XElem[] certChainElems = send(message, "certificate");
    // An empty chain and a missing chain both come back as null, never as an empty array.
    if (certChainElems == null || certChainElems.length == 0)
      return null;
    else
    {
      X509Certificate[] certChain = new X509Certificate[certChainElems.length];
      for(int i=0; i<certChain.length; i++)
      {
        // A blank certificate element keeps its slot as null, so callers must allow null elements
        // and the chain positions still match the daemon's order.
        if (certChainElems[i] == null
         || certChainElems[i].text() == null
         || certChainElems[i].text().length() <= 0)
        {
          certChain[i] = null;
        }
        else
        {
          certChain[i] = NX509Certificate.decodeFromString(
            certChainElems[i].text().string());
        }
      }
      return certChain;
    }
  }
  
  /**
   * Return the key associated with the alias. The password is used to
   * decrypt the key. 
   * 
   * @param alias     -- of the desired key
   * @param password  -- for decrypting the key
   * @return the key or null if the daemon returned no key
   */
  public Key getKey(
    String alias, 
    char[]      password)
    throws Exception
  {
    GetKeyMessage message = 
      new GetKeyMessage(getKeyStoreType(), alias, password);
    XElem responseElem = XParser.make(getDaemonSession().getInputStream(message)).parse();
    // A blank response means no key, so a missing alias and an empty key both give null rather
    // than an exception.
    if (responseElem == null || responseElem.text() == null
     || responseElem.text().toString() == null
     || responseElem.text().toString().length() <= 0)
    {
      return null;
    }
    else
    {
      return NKey.decodeFromString(responseElem.text().toString());
    }
  }
  
  /**
   * Return the creation date of the specified entry 
   * 
   * @param alias -- the referring entry
   * @return the creation date, null if it isn't available
   */
  public Date getCreationDate(String alias)
    throws Exception
  {
    XElem[] keyElems = XParser.make(getDaemonSession().getInputStream(
      new KeyStoreMessage(getKeyStoreType(), alias))).parse().elems("key");
    // Unlike getAliases, there is no null check on elems here, so this relies on elems returning
    // an empty array when there is no key element.
    if (keyElems.length > 0)
    {
      String dateString = keyElems[0].get("creationDate");
      // Only a string of exactly the pattern's length (19 characters, for example "2020-01-31
      // 13:45:00") is parsed; any other length gives null instead of a parse error.
      if (dateString != null && dateString.length() == "yyyy-MM-dd HH:mm:ss".length())
      {
        // The format is built on each call, since SimpleDateFormat is not thread safe; it parses
        // in the local default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.parse(dateString);
      }
    }
    return null;
  }
  
  /**
   * True if the entry identified by this alias contains a key, false otherwise
   * 
   * @param alias -- the referring entry
   */
  public boolean isKeyEntry(String alias)
    throws Exception
  {
    XElem[] keyElems = XParser.make(getDaemonSession().getInputStream(
      new KeyStoreMessage(getKeyStoreType(), alias))).parse().elems("key");
    if (keyElems.length > 0)
    {
      // Only the first matching key element is read.
      return keyElems[0].getb("keyEntry");
    }
    return false;
  }
  
  /**
   * True if the entry identified by this alias contains a cerificate entry, 
   * false otherwise
   * 
   * @param alias -- the referring entry
   */
  public boolean isCertificateEntry(String alias)
    throws Exception
  {
    XElem[] keyElems = XParser.make(getDaemonSession().getInputStream(
      new KeyStoreMessage(getKeyStoreType(), alias))).parse().elems("key");
    if (keyElems.length > 0)
    {
      // Only the first matching key element is read.
      return keyElems[0].getb("certEntry");
    }
    return false;
  }

  /**
   * Set a trusted or CA certificate entry.
   * 
   * @param alias       -- desired alias
   * @param certificate -- the certificate to set
   */
  public void setCertificateEntry(
    String alias, 
    X509Certificate certificate)
    throws Exception
  {
    send(new SetCertificateEntryMessage(getKeyStoreType(), alias, certificate));
  }

  /**
   * Set a key entry. Throws if the daemon responds with anything other
   * than "success".
   * 
   * @param encodedKey -- encoded key
   * @param alias      -- desired alias
   * @param cchain     -- the certificate chain for this key
   */
  public void setKeyEntry(
    String            alias, 
    byte[]            encodedKey, 
    X509Certificate[] cchain)
    throws Exception
  {
    XElem responseElem = send(
      new SetKeyEntryWithResponseMessage(getKeyStoreType(), alias,
        encodedKey, cchain));
    // An empty text node still counts as a response: it is not "success", so it throws with an
    // empty message.
    if (responseElem.text() != null)
    {
      String response = responseElem.text().string();
      if (!response.equalsIgnoreCase("success"))
        throw new Exception(response);
    }
    else // no response text, fall back to the plain message
    {
      // The key is only sent a second time when the first reply had no text at all, so a daemon
      // that returns nothing still gets a plain set request.
      send(new SetKeyEntryMessage(getKeyStoreType(), alias,
        encodedKey, cchain));
    }
  }

  /**
   * Set a key entry. Throws if the daemon responds with anything other
   * than "success".
   * 
   * @param key       -- the key to set
   * @param password  -- the password for the key
   * @param alias     -- desired alias
   * @param cchain    -- the certificate chain for this key
   */
  public void setKeyEntry(
    String            alias, 
    Key               key, 
    char[]            password, 
    X509Certificate[] cchain)
    throws Exception
  {
  // Same response handling as the encoded key overload: any text other than "success", ignoring
  // case, throws with that text as the message.
  XElem responseElem = send(
      new SetKeyEntryWithResponseMessage(getKeyStoreType(), alias,
        key, password, cchain));
    if (responseElem.text() != null)
    {
      String response = responseElem.text().string();
      if (!response.equalsIgnoreCase("success"))
        throw new Exception(response);
    }
    else // no response text, fall back to the plain message
    {
      send(new SetKeyEntryMessage(getKeyStoreType(), alias,
        key, password, cchain));      
    }
  }

  /**
   * Return an enumeration of the certificates (NX509CertificateEntry) of this
   * keystore.
   */
  public Enumeration getCertificates()
    throws Exception
  {
    XElem[] certElems = send(new GetCertificatesMessage(getKeyStoreType()),
      "certificateEntry");
    List certs = new ArrayList(certElems == null ? 0 : certElems.length);
    
    if (certElems != null)
    {
      for(int i=0; i<certElems.length; i++)
      {
        // Relies on every certificateEntry element having text, since text() is dereferenced
        // before the null check on the string.
        String str = certElems[i].text().toString();
        if
        (
            str != null
         && str.length() > 0
        )
        {
          certs.add(NX509CertificateEntry.decodeFromString(str));
        }
      }
    }
    
    return Collections.enumeration(certs);      
  }
  
  /**
   * Returns the first matching certificate alias or null if the certificate
   * doesn't exist. 
   * 
   * @param certificate -- the certificate to look for
   * @return the certificate's alias
   */
  public String findCertificate(X509Certificate certificate)
    throws Exception
  {
    for(Enumeration certs = getCertificates(); certs.hasMoreElements();)
    {
      NX509CertificateEntry entry = (NX509CertificateEntry)certs.nextElement();
      // Only the first certificate of each entry is compared, and entries are matched by public
      // key, not by the whole certificate.
      NX509Certificate cert = entry.getCertificate(0);
      if
      (
          cert != null
       && cert.getPublicKey().equals(certificate.getPublicKey())
      )
      {
        // Returns the first match in daemon order, so two entries with the same public key always
        // give the alias that was listed first.
        return entry.getAlias();
      }
    }
    return null;
  }

  //////////////////////////////////////////////////////
  // CRYPTO 
  //////////////////////////////////////////////////////

  /**
   * Generate a self-signed certificate with a full distinguished name.
   * 
   * @return a request id for <code>getCertGenerationStatus</code>, -1 if none
   */
  public int generateSelfSignedCert(
    String alias,
    String commonName,
    String organization,
    String organizationalUnit,
    String locality,
    String state,
    String country,
    Date startDate,
    Date expirationDate,
    int keysize,
    int keyalg,
    String signatureAlg,
    String password)
    throws Exception
  {
    XElem responseElem = send(new GenerateCertificateMessage(getKeyStoreType(),
      alias, commonName, organization, organizationalUnit, locality,
      state, country, startDate, expirationDate, keysize, keyalg,
      signatureAlg, password));
    // -1 is the "no request" value, both when there is no response and when it has no requestId
    // attribute.
    if (responseElem != null)
      return responseElem.geti("requestId", -1);
    else
      return -1;
  }

  /**
   * Generate a self-signed certificate.
   * 
   * @return a request id for <code>getCertGenerationStatus</code>, -1 if none
   */
  public int generateSelfSignedCert(
    String alias,
    String commonName,
    Date startDate,
    Date expirationDate,
    int keysize,
    int keyalg,
    String signatureAlg,
    String password)
    throws Exception
  {
    XElem responseElem = send(new GenerateCertificateMessage(getKeyStoreType(),
      alias, commonName, startDate, expirationDate, keysize, keyalg,
      signatureAlg, password));
    if (responseElem != null)
      return responseElem.geti("requestId", -1);
    else
      return -1;
  }
  
  /**
   * Returns the status of the specified self-signed certificate generation
   * request, -1 if the daemon returned none.
   */
  public int getCertGenerationStatus(
    int requestId) 
    throws Exception
  {
    XElem responseElem = send(new CertGenerationStatusMessage(getKeyStoreType(),
      requestId));
    // -1 means no status was reported; other values are passed through exactly as the daemon sent
    // them.
    if (responseElem != null)
      return responseElem.geti("status", -1);
    else
      return -1;
  }  
  
  /**
   * Generate a CSR for the specified keystore entry.
   * 
   * @param alias     -- the desired alias
   * @param keypasswd -- the password for the key
   */
  public NPKCS10CertificationRequest generateCSR(String alias, String keypasswd)
    throws Exception
  {
    XElem responseElem = send(
      new GenerateCsrMessage(getKeyStoreType(), alias, keypasswd));
    // Any non-null text is handed to the decoder, including empty text.
    if (responseElem != null && responseElem.text() != null)
      return NPKCS10CertificationRequest.make(responseElem.text().toString());
    else
      return null;
  }

  /**
   * Returns the certificate associated with the specified alias.
   * 
   * @param alias -- the reference alias
   * @return the associated certificate, null if none was returned
   */
  public X509Certificate getCertificate(String alias)
    throws Exception
  {
    XElem responseElem = send(new GetCertificateMessage(getKeyStoreType(), alias));
    // Only a null text gives null; empty text is still passed to the decoder.
    if (responseElem == null || responseElem.text() == null)
      return null;
    else
      return NX509Certificate.decodeFromString(responseElem.text().toString());
  }

  /**
   * Return the alias associated with the specified certificate.
   * 
   * @param cert -- the referring certificate
   * @return the alias, null if the certificate doesn't exist
   */
  public String getCertificateAlias(X509Certificate cert)
    throws Exception
  {
    XElem xml = XParser.make(
      getDaemonSession().getInputStream(
        new GetCertificateAliasMessage(getKeyStoreType(), cert))).parse();
    return xml.get("alias");
  }
  
  /**
   * Return the number of entries in the KeyStore
   */
  public int size()
    throws Exception
  {
    return getAliases().size();
  }
  
  /**
   * Returns the last modification time of the keystore; always zero (unknown).
   */
  public long getLastModified()
    throws Exception
  {
    return 0;
  }
  
  //////////////////////////////////////////////////////
  // more crypto 
  //////////////////////////////////////////////////////

  /**
   * Does nothing for a remote keystore.
   */
  public void load()
    throws Exception
  {
  }

  /**
   * Write the objects in this KeyStore out.
   */
  public void save()
    throws Exception
  {
    send(new SaveMessage(getKeyStoreType()));
  }
  
  /**
   * NOT SUPPORTED!
   */
  public KeyStore getKeyStore()
    throws Exception
  {
    throw new UnsupportedOperationException(
      "can't access raw keystore remotely");
  }
  
  /**
   * This method returns true if a certificate can be generated on this 
   * platform. Uses the daemon's answer when it gives one; otherwise on QNX
   * it returns true only if no station is running, elsewhere true.
   * Returns false if the daemon has no crypto servlet or on any error.
   */
  public boolean canGenerateCertificate()
  {
    boolean canGenerate = false;
    try
    {
      BDaemonSession session = getDaemonSession();
      
      if (session.getHostProperties().supportsServlet("crypto"))
      {
        XElem xml = 
          XParser.make(
            getDaemonSession().getInputStream(new SendAliasesMessage(getKeyStoreType()))).parse();

        // Only an attribute the daemon actually sends is trusted; if it is absent the fallback
        // below is used rather than a default of false.
        if (xml.attrIndex("canGenerate") != -1)
        {
          canGenerate = xml.getb("canGenerate", false);
        }
        else
        {
          // the daemon doesn't report it, so decide by the OS name
          String osName = session.getHostProperties().getOsName();
          // On QNX, generation is allowed only while no station is running on that host.
          if (osName.startsWith("qnx"))
            canGenerate = !BStationSurrogate.isAnyStationRunning(session);
          else
            canGenerate = true;
        }
      }
    }
    catch (Exception ignore) {}

    // Any failure, including a lost session, makes this report false instead of throwing.
    return canGenerate;
  }
  
//////////////////////////////////////////////////////
// Message Inner Classes 
//////////////////////////////////////////////////////

  public class DeleteEntryMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "deleteEntry"; }
    
    public DeleteEntryMessage(String keystoreId, String alias)
    {
      super(keystoreId);
      add("alias", alias);
    }
  }

  public class GetCertificateChainMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "getCertificateChain"; }
    
    public GetCertificateChainMessage(String keystoreId, String alias)
    {
      super(keystoreId);
      add("alias", alias);
    }
  }
  
  public class GetCertificatesMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "getCertificates"; }
    
    public GetCertificatesMessage(String keystoreId)
    {
      super(keystoreId);
    }
  }
  
  public class GenerateCsrMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "generateCsr"; }
    
    public GenerateCsrMessage(String keystoreId, String alias, String keypasswd)
    {
      super(keystoreId);
      add("alias", alias);
      // The password attribute is left out entirely when it is null, not sent as an empty value.
      if (keypasswd != null)
        add("passwd", keypasswd);
    }
  }
  
  public class GetCertificateMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "getCertificate"; }
    
    public GetCertificateMessage(String keystoreId, String alias)
    {
      super(keystoreId);
      add("alias", alias);
    }
  }
  
  public class GetCertificateAliasMessage
    extends FindCertificateMessage
  {
    public String getAction() { return "getCertificateAlias"; }
    
    public GetCertificateAliasMessage(String keystoreId, X509Certificate cert)
    {
      super(keystoreId, cert);
    }
  }
  
  public class SaveMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "saveKeyStore"; }
    
    public SaveMessage(String keystoreId)
    {
      super(keystoreId);
    }
  }
  
  public class SendAliasesMessage
    extends KeyStoreMessage
  {
    public String getAction() { return "sendAliases"; }
    
    public SendAliasesMessage(String keystoreId)
    {
      super(keystoreId);
    }    
  }
  
  ////////////////////////////////////////////////////////////////
  // Construction 
  ////////////////////////////////////////////////////////////////

  public BPlatKeyStore()
    throws UnsupportedOperationException
  {
    // There is no usable no-argument constructor, because every operation needs a daemon session.
    throw new UnsupportedOperationException();
  }

  public BPlatKeyStore(BDaemonSession daemonSession)
  {
    super(daemonSession);
  }
}
