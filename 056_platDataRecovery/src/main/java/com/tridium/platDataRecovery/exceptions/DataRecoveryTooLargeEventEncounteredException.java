/*
 * Carries a data recovery failure together with the offending record, which is stored beside the
 * message and handed back through getRecord.
 */
package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.IDataRecoveryRecord;

public class DataRecoveryTooLargeEventEncounteredException
        extends DataRecoveryException
{
IDataRecoveryRecord  record;



public IDataRecoveryRecord getRecord()
{return record;}

/**
 * Leaves the record unset, so getRecord returns null for exceptions built this way.
 */
public DataRecoveryTooLargeEventEncounteredException() {}

public DataRecoveryTooLargeEventEncounteredException(String message, IDataRecoveryRecord record)
{
	// Call super
	super(message);
	
	// Configure this
	this.record = record;
}
}
