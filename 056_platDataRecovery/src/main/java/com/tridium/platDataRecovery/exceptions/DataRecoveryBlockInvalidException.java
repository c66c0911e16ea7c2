package com.tridium.platDataRecovery.exceptions;

import javax.baja.dataRecovery.DataRecoveryException;

/**
 * Thrown by the {@Link DataRecoveryBlock} whenever a corrupted block header is encountered
 * during it's initialization.  The exception contains extra flags detailing exactly what was
 * wrong with it.
 */
public class DataRecoveryBlockInvalidException
        extends DataRecoveryException
{
/**
 * Both flags start false and are only ever set to true; a handler can check each one to learn
 * which magic marker of the block header failed validation.
 */
private   boolean  magicStartByteInvalid;
private   boolean  magicEndByteInvalid;



//
// Flag Setters/Getters
//
public void setMagicStartByteInvalid()
{magicStartByteInvalid = true;}

public boolean wasMagicStartByteInvalid()
{return magicStartByteInvalid;}

/**
 * Several flags may be set on the same exception when a header has more than one fault.
 */
public void setMagicEndByteInvalid()
{magicEndByteInvalid = true;}

public boolean wasMagicEndByteInvalid()
{return magicEndByteInvalid;}

/**
 * Methods used to set the default flag values.
 */
private final void initFields()
{magicStartByteInvalid = magicEndByteInvalid = false;}

/**
 * No-arg constructor.
 */
public DataRecoveryBlockInvalidException()
{initFields();}

/**
 * Constructor that takes an error message.
 *
 * @param message - The error message that should be sent to the users
 */
public DataRecoveryBlockInvalidException(String message)
{
	// Let super do it's thing
	super(message);
	
	// Init the flags
	initFields();
}
}
