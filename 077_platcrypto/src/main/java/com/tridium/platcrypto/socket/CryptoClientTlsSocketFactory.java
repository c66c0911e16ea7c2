package com.tridium.platcrypto.socket;

import javax.baja.security.crypto.BTlsEnum;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * This factory object is used to create a secure socket in client mode.
 */
public final class CryptoClientTlsSocketFactory extends CryptoClientNoArgSocketFactory
{

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

	/**
	 * Returns a new factory, or the JRE's default SSL socket factory
	 * if creating one fails.
	 */
	public final static SocketFactory getDefault()
	{
		try
		{
			return new CryptoClientTlsSocketFactory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// This is the fallback path, so callers always get a usable factory even when construction
		// throws (for example, when no provider was set). The failure is only printed, so the
		// socket may silently use the JRE's trust settings instead of this platform's.
		return SSLSocketFactory.getDefault();
	}

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

	/**
	 * Creates the factory with the default TLS protocol.
	 */
	public CryptoClientTlsSocketFactory() throws Exception
	{
		// The protocol tag is taken from the default TLS enum value, so there is no way to choose
		// a protocol through this class.
		super(BTlsEnum.DEFAULT.getTag());
	}
}
