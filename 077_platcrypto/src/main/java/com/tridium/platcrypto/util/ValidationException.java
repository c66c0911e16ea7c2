/*
 * A checked exception that carries only a message string.
 */
package com.tridium.platcrypto.util;

public class ValidationException extends Exception 
{

  public ValidationException (String message)
  {
    super(message);
  }
}
