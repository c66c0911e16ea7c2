package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * Thrown by the {@Link DataRecoveryStore} whenever the store doesn't have any restore data to
 * offer.  Users should always call {@Link com.tridium.platDataRecovery.service.DataRecoveryPlatformService#hasRestoreData}
 * before attempting to load any restore data.
 */
public class DataRecoveryRestoreUnavailableException
        extends DataRecoveryException
{
/**
 * No-arg constructor.
 */
public DataRecoveryRestoreUnavailableException() {}
/**
 * Constructor that takes an error message.
 *
 * @param message - The error message that should be sent to the users
 */
public DataRecoveryRestoreUnavailableException(String message)
{
	// Let super do it's thing
	super(message);
}
}
