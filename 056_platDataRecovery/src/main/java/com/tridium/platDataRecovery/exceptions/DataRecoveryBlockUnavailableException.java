package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * Thrown by the {@Link DataRecoveryStore} whenever an attempt is made to obtain the raw data
 * associated with a block and that block can not currently be accessed.  This means that type
 * of block is being prepared to accept a new record, and can therefore not provide another.
 */
public class DataRecoveryBlockUnavailableException
        extends DataRecoveryException
{
/**
 * Holds a caller-supplied text summary of block statuses, kept as given and not parsed here.
 */
String  blockStatuses;



public String getBlockStatuses()
{return blockStatuses;}

/**
 * The statuses string is stored as passed, so it may be null.
 */
public DataRecoveryBlockUnavailableException(String message, String blockStatuses)
{

	// Call super
	super(message);
	
	// Configure fields
	this.blockStatuses = blockStatuses;
}
}
