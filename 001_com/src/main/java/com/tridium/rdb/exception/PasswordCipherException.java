/*
 * Unchecked exception for failures to set up or decrypt a passkey cipher.
 */
package com.tridium.rdb.exception;

import javax.baja.sys.BajaRuntimeException;

public class PasswordCipherException extends BajaRuntimeException 
{

	public PasswordCipherException(String errorMsg) 
	{
		super(errorMsg);
	}
}
