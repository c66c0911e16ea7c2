package com.tridium.platcrypto.socket;

import com.tridium.nre.security.ISecurityInfoProvider;

/**
 * This is an abstract superclass for any SocketFactory subclass in its
 * platform-specific (no-arg) implementation.
 */
public abstract class CryptoClientNoArgSocketFactory extends CryptoClientSocketFactory
{

////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////
	private static ISecurityInfoProvider secInfo = null;

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

	/**
	 * Creates the factory with the security info provider set by setBaseDir.
	 */
	public CryptoClientNoArgSocketFactory(String protocol) throws Exception
	{
		// The provider is read from the static field at construction time, so a later setBaseDir
		// call does not change factories that already exist; if setBaseDir was never called, null
		// is passed to the superclass.
		super(secInfo, protocol);
	}

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////

	/**
	 * Sets the security info provider used by factories created afterwards.
	 */
	public static void setBaseDir(ISecurityInfoProvider newSecInfo) throws Exception
	{
		// This is a single static slot shared by every no-arg subclass, so the last call wins for
		// all of them.
		secInfo = newSecInfo;
	}
}
