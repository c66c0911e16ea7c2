/*
 * Renders a diagnostic spy page for the crypto subsystem. Each write first looks up the crypto
 * manager if it is not yet cached, registers a CertificatePage child for each X.509 trust-store
 * entry, and then writes the FIPS state, a provider table that also registers a ProviderPage child
 * per provider, tables of the base and strong cipher suites, and a table of trusted certificates.
 * The single service field is shared with the inner page classes; the constructor leaves it null,
 * so the lookup happens lazily on the first write.
 */
package com.tridium.platcrypto.spy;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.BaseTlsCipherSuiteGroup;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.io.StrongTlsCipherSuiteGroup;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.IProviderEntry;
import com.tridium.crypto.core.provider.IProviderSection;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.IExtCryptoManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * This class is used to generate the Crypto Spy pages
 *
 */
public class CryptoPlatformPage extends SpyDir
{

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

   /**
    * Constructor.
    */
   public CryptoPlatformPage()
   {
      super();
      initService();
   }

////////////////////////////////////////////////////////////////
//Framework
////////////////////////////////////////////////////////////////

   public void write(SpyWriter out) throws Exception
   {
	   // After construction service is null, so the first write fetches the manager from
	   // CertManagerFactory and later writes reuse it; the cast requires the returned manager to
	   // implement IExtCryptoManager.
	   if (service == null)
		   service = (IExtCryptoManager)CertManagerFactory.getInstanceEx();
	   // Any exception while registering certificate child pages is swallowed, so the rest of the
	   // page still renders, possibly with some or all certificate pages missing.
	   try
	   {
		   IKeyStore tStore = service.getTrustStore();
		   if (tStore != null)
		   {
			   Enumeration e = tStore.aliases();
			   while(e.hasMoreElements())
			   {
				   String k = (String)e.nextElement();
				   Certificate c = tStore.getCertificate(k);
				   // Only X.509 entries get a page; each certificate is wrapped as a one-element
				   // chain under its alias.
				   if (c.getType().equals("X.509"))
				   {
					   X509Certificate[] cs = new X509Certificate[1];
					   cs[0] = (X509Certificate)c;
					   NX509CertificateEntry ce = NX509CertificateEntry.make(k, cs, null);
					   // Children are keyed by alias, the same string the trusted-certificates
					   // table below writes with out.a(k) for each row.
					   this.add(k, new CertificatePage(ce));
				   }
			   }
		   }
	   }
	   catch(Exception e)
	   {
	   }

	   out.startProps("FIPS");
	   out.prop("fips mode", SecurityInitializer.isFips() ? "ON" : "OFF");
	   out.endProps();

      out.startTable(false);
      out.trTitle("Providers", 3);
      out.w("<tr>");
      out.th("Provider");
      out.th("Version");
      out.th("Description");
      out.w("</tr>\n");
	  // Unlike the certificate loop, provider enumeration is not inside a try, so a failure here
	  // aborts the rest of the write. Each provider becomes a child page keyed by its name,
	  // matching the out.a link in its row.
	  Enumeration providers = service.getProviderInfo().providers();
	  while(providers.hasMoreElements())
	  {
		  IProvider p = (IProvider)providers.nextElement();
		  this.add(p.getName(), new ProviderPage(p));
		  out.w("<tr>");
	      out.w("<td>"); out.a(p.getName()); out.w("</td>");
	      out.td(p.getVersion() + "");
	      out.w("<td align='left'>"); out.w(p.getDescription() + ""); out.w("</td>");
		  out.w("</tr>");
	  }
	  out.endTable();

      out.startTable(false);
      // The title counts the group's enabled suites, so twelve suites gives "(12 values)". The
      // renegotiation SCSV entry is a signaling value rather than a real cipher, so its detail
      // columns are left blank instead of being looked up in CryptoSupport.
      String[] ciphers = new BaseTlsCipherSuiteGroup().getEnabledCipherSuites();
      out.trTitle("Supported Base Cipher Suites (" + ciphers.length + " values)", 5);
      out.w("<tr>");
      out.th("Name");
      out.th("Encryption Bits");
      out.th("Message Auth Cipher");
      out.th("Key Exchange Cipher");
      out.th("Encryption Cipher");
      out.w("</tr>\n");
      for(int i = 0; i<ciphers.length; i++)
      {
    	  if ("TLS_EMPTY_RENEGOTIATION_INFO_SCSV".equals(ciphers[i]))
    		  out.tr(ciphers[i], "", "", "", "");
    	  else
    		  out.tr(ciphers[i], Integer.toString(CryptoSupport.getEncryptionBits(ciphers[i])),
    			CryptoSupport.getMessageAuthCipher(ciphers[i]),
    			CryptoSupport.getKeyExchangeCipher(ciphers[i]),
    			CryptoSupport.getEncryptionCipher(ciphers[i]));
      }
      out.endTable();

      out.startTable(false);
      // Same layout as the base table, reusing the ciphers variable for the strong group.
      ciphers = new StrongTlsCipherSuiteGroup().getEnabledCipherSuites();
      out.trTitle("Supported Strong Cipher Suites (" + ciphers.length + " values)", 5);
      out.w("<tr>");
      out.th("Name");
      out.th("Encryption Bits");
      out.th("Message Auth Cipher");
      out.th("Key Exchange Cipher");
      out.th("Encryption Cipher");
      out.w("</tr>\n");
      for(int i = 0; i<ciphers.length; i++)
      {
    	  if ("TLS_EMPTY_RENEGOTIATION_INFO_SCSV".equals(ciphers[i]))
    		  out.tr(ciphers[i], "", "", "", "");
    	  else
    		  out.tr(ciphers[i], Integer.toString(CryptoSupport.getEncryptionBits(ciphers[i])),
    			CryptoSupport.getMessageAuthCipher(ciphers[i]),
    			CryptoSupport.getKeyExchangeCipher(ciphers[i]),
    			CryptoSupport.getEncryptionCipher(ciphers[i]));
      }
      out.endTable();

      // The trust store is fetched again here; when it is null the whole table is omitted.
      // Non-X.509 entries are skipped, so the row count can be lower than the store.size() shown
      // in the title.
      IKeyStore store = service.getTrustStore();
      if (store != null)
      {
	      out.startTable(false);
	      out.trTitle("Trusted Certificates (" + store.size() + " certs)", 4);
	      out.w("<tr>");
	      out.th("Alias");
	      out.th("Issued To");
	      out.th("Issued By");
	      out.th("Expires");
	      out.w("</tr>\n");
	      Enumeration e = store.aliases();
	      while(e.hasMoreElements())
	      {
	    	  String k = (String)e.nextElement();
	    	  Certificate c = store.getCertificate(k);
	    	  if (c.getType().equals("X.509"))
	    	  {
	    		  NX509Certificate c2 = NX509Certificate.make((X509Certificate)c);
	    		  out.w("<tr>");
	    		  out.w("<td>"); out.a(k); out.w("</td>");
	    		  // The Issued To column is filled from the alias.
	    		  out.td(k);
	    		  out.td(c2.getIssuer());
	    		  out.td(c2.getNotAfter());
	    		  out.w("</tr>");
	    	  }
	      }
	      out.endTable();
      }
   }

////////////////////////////////////////////////////////////////
//Attribute
////////////////////////////////////////////////////////////////

	private IExtCryptoManager service;

	/**
	 * Child page for one provider: an info block with its name, version and description, followed
	 * by one property block per provider section listing that section's key/value entries in
	 * enumeration order.
	 */
	private class ProviderPage extends SpyDir
	{
		///////////////////////////////////////////////////////
		// Attribute
		///////////////////////////////////////////////////////
		private IProvider provider;

		public void write(SpyWriter out) throws Exception
		{
			out.startProps("info");
			out.prop("provider", provider.getName());
			out.prop("name", provider.getVersion() + "");
			out.prop("description", provider.getDescription());
			out.endProps();
			Enumeration sections = provider.sections();
			while(sections.hasMoreElements())
			{
				IProviderSection ps = (IProviderSection)sections.nextElement();
				out.startProps(ps.getName());
				Enumeration entries = ps.entries();
				while(entries.hasMoreElements())
				{
					IProviderEntry pe = (IProviderEntry)entries.nextElement();
					out.prop(pe.getKey(), pe.getValue());
				}
				out.endProps();
			}
		}

		///////////////////////////////////////////////////////
		// Constructor
		///////////////////////////////////////////////////////
		public ProviderPage(IProvider provider)
		{
			super();
			this.provider = provider;
		}
	}

	/**
	 * Child page for one trust-store entry; every field comes from certificate index 0, which is
	 * the only element because write builds each entry from a one-element array.
	 */
	private class CertificatePage extends SpyDir
	{
		///////////////////////////////////////////////////////
		// Attribute
		///////////////////////////////////////////////////////
		private NX509CertificateEntry cert;

		public void write(SpyWriter out) throws Exception
		{
			// This page shares the outer page's service field and fills it if it is still null.
			if (service == null)
				   service = (IExtCryptoManager)CertManagerFactory.getInstanceEx();
			out.startProps(cert.getAlias());
			out.prop("Version",          "v" + cert.getCertificate(0).getVersion());
			out.prop("Serial Number",    cert.getCertificate(0).getSerialNumber());
			out.prop("Issued By",        cert.getCertificate(0).getIssuer());
			out.prop("Subject",          cert.getCertificate(0).getSubject());
			out.prop("Not Before",       cert.getCertificate(0).getNotBefore());
			out.prop("Not After",        cert.getCertificate(0).getNotAfter());
			out.prop("Signature Algorithm", cert.getCertificate(0).getSignatureAlgorithm());
			out.prop("Basic Constraints", cert.getCertificate(0).getBasicConstraints());
			out.prop("Key Usage",        cert.getCertificate(0).getKeyUsage());
			out.prop("Extended Key Usage",    cert.getCertificate(0).getExtendedKeyUsage());
			out.prop("MD5 Fingerprint",  cert.getCertificate(0).getMD5Fingerprint());
			out.prop("SHA1 Fingerprint", cert.getCertificate(0).getSHA1Fingerprint());
			out.endProps();
		}

		///////////////////////////////////////////////////////
		// Constructor
		///////////////////////////////////////////////////////
		public CertificatePage(NX509CertificateEntry cert)
		{
			super();
			this.cert = cert;
		}
	}

   /**
    * Resetting service to null defers the crypto manager lookup until the first write.
    */
   private final void initService()
   {
	   service = null;
   }
}
