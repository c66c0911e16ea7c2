package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.platcrypto.util.TridiumAppletX509TrustManager;
import com.tridium.sys.Nre;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * This factory creates an SSL Socket that we can use in the Workbench (in applet) mode.
 */

public class CryptoWbAppletClientSocketFactory extends     CryptoClientSocketFactory
{
	protected SSLContext createSSLContext(String tlsCipherSuiteGroup)
		    throws Exception
	{
    	// The parameter is a cipher-suite group name, and CryptoSupport turns it into the protocol
    	// name that SSLContext expects.
    	SSLContext sslContext = SSLContext.getInstance(
    			CryptoSupport.getProtocolName(tlsCipherSuiteGroup));
    	// This assigns the inherited trust manager field, so other code that reads it sees the
    	// applet trust manager, which is built from the inherited secInfo.
    	trustMgr = new TridiumAppletX509TrustManager(secInfo);
		// Passing null key managers means no client certificate is offered, and passing null
		// randomness leaves it to the JRE default.
		sslContext.init(null, new TrustManager[]{ trustMgr }, null);
    	return sslContext;
	}
	
	/**
	 * @param protocol the protocol
	 */
	public CryptoWbAppletClientSocketFactory(String protocol)
		throws Exception
	{
		// The provider always comes from Nre, never from a caller.
		super(Nre.getSecurityInfoProvider(), protocol);
	}
}
