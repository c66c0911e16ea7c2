package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.io.CryptoCoreClientSocketFactory;
import com.tridium.crypto.core.util.ILogger;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.util.Logger;

import javax.baja.io.net.IClientSocketFactory;
import javax.baja.log.Log;

/**
 * Client Secure Socket Factory is used to get secure Sockets for communicating
 * in a client mode.
 */
public class CryptoClientSocketFactory extends     CryptoCoreClientSocketFactory
    							   implements  IClientSocketFactory
{
	/**
	 * One logger is shared by all client factories and handed to the core superclass, which does
	 * the actual socket work.
	 */
	private static ILogger log = new Logger(Log.getLog("crypto"));

	/**
	 * @param provider the security info provider
	 * @param protocol the protocol
	 */
	public CryptoClientSocketFactory(ISecurityInfoProvider provider, String protocol) throws Exception
	{
		// Provider and protocol go to the core factory unchanged, so any check on them happens
		// there.
		super(provider, protocol, log);
	}
}
