package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * Thrown by the {@Link DataRecoveryBlock} whenever an attempt is made to read the payload for
 * a block that is inactive.  This only occurs if the payload for an inactive block has been
 * removed.
 */
public class DataRecoveryBlockInactiveException
        extends DataRecoveryException
{
/**
 * No-arg constructor.
 */
public DataRecoveryBlockInactiveException() {}
/**
 * Constructor that takes an error message.
 *
 * @param message - The error message that should be sent to the users
 */
public DataRecoveryBlockInactiveException(String message)
{
	// Let super do it's thing
	super(message);
}
}
