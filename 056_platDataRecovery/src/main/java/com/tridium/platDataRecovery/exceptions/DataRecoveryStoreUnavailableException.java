package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * Thrown by the {@Link DataRecoveryStore} whenever operations cannot be performed because the
 * Data recovery Store was not able to initialize (normal) or has been shutdown (abnormal).
 */
public class DataRecoveryStoreUnavailableException
        extends DataRecoveryException
{
/**
 * No-arg constructor.
 */
public DataRecoveryStoreUnavailableException() {}
/**
 * Constructor that takes an error message.
 *
 * @param message - The error message that should be sent to the users
 */
public DataRecoveryStoreUnavailableException(String message)
{
	// Let super do it's thing
	super(message);
}
}
