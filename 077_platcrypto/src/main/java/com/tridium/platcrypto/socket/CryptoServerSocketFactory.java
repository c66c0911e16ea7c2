package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.io.CryptoCoreServerSocketFactory;
import com.tridium.crypto.core.io.TlsCipherSuiteGroup;
import com.tridium.crypto.core.util.ILogger;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.util.Logger;

import javax.baja.io.net.IServerSocketFactory;
import javax.baja.log.Log;

/**
 * Class for generating SSL server sockets.
 */
public class CryptoServerSocketFactory extends     CryptoCoreServerSocketFactory 
							    implements IServerSocketFactory
{
	/**
	 * Server factories share their own "crypto" logger instance, separate from the client one but
	 * writing to the same log name.
	 */
	private static ILogger log = new Logger(Log.getLog("crypto"));

	/**
	 * Construct the factory with an alias to the certificate store.
	 * @param info the security info provider
	 * @param protocol the protocol.
	 */
	public CryptoServerSocketFactory( ISecurityInfoProvider info, String protocol, 
			                  boolean needClientAuth, String keyStoreName )
		throws Exception
	{
		// needClientAuth is accepted but not passed on by either constructor, so it has no effect
		// here. The keystore name selects which store supplies the server certificate.
		super(info, protocol, keyStoreName, log);
	}

	/**
	 * Construct the factory with an alias to the certificate store.
	 * @param info the security info provider
	 * @param protocol the transport protocol
	 * @param cipherSuiteGroup the cipher suite group
	 */
	public CryptoServerSocketFactory( ISecurityInfoProvider info, String protocol, 
			                  TlsCipherSuiteGroup cipherSuiteGroup, boolean needClientAuth, String keyStoreName )
		throws Exception
	{
		// This overload also fixes which cipher suites are enabled, while the other overload
		// leaves that choice to the superclass default.
		super(info, protocol, cipherSuiteGroup, keyStoreName, log);
	}
}
