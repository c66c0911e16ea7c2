package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * Thrown by the {@Link DataRecoveryStore} whenever an attempt is made to reserve blocks to
 * store a data recovery record and the store is full.
 */
public class DataRecoveryStoreFullException
        extends DataRecoveryException
{
/**
 * No-arg constructor.
 */
public DataRecoveryStoreFullException() {}
/**
 * Constructor that takes an error message.
 *
 * @param message - The error message that should be sent to the users
 */
public DataRecoveryStoreFullException(String message)
{
	// Let super do it's thing
	super(message);
}
}
