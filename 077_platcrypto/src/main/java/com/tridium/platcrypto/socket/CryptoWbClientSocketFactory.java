package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.ui.TridiumUIX509TrustManager;
import com.tridium.sys.Nre;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * This factory creates an SSL Socket that we can use in the Workbench (application) mode.
 *
 */

public class CryptoWbClientSocketFactory extends     CryptoClientSocketFactory
{

////////////////////////////////////////////////////////////////
//Implementation methods
////////////////////////////////////////////////////////////////

	protected SSLContext createSSLContext(String tlsCipherSuiteGroup)
		throws Exception
	{
    	SSLContext sslContext = SSLContext.getInstance(
    			CryptoSupport.getProtocolName(tlsCipherSuiteGroup));

    	// The return value is ignored; the call is made only so the crypto manager exists for this
    	// provider before the UI trust manager is built.
    	CoreCryptoManager.get(Nre.getSecurityInfoProvider());

		// This stores into the inherited trust manager field. The UI trust manager uses Nre's
		// provider rather than the info passed to the constructor.
		trustMgr = new TridiumUIX509TrustManager(Nre.getSecurityInfoProvider());

		// Without key managers no client certificate is sent, and null randomness lets the JRE
		// pick its default source.
		sslContext.init(null, new X509TrustManager[]{ trustMgr },
					   null);
    	return sslContext;
	}

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////
	/**
	 * @param info the security info provider
	 * @param protocol the protocol
	 */
	public CryptoWbClientSocketFactory(ISecurityInfoProvider info, String protocol)
		throws Exception
	{
		// The given provider goes to the superclass, but createSSLContext uses Nre's provider
		// instead.
		super(info, protocol);
	}
}
