package com.tridium.nrio;

/**
 * Checked exception for errors on the Nrio link.
 */
public class NrioException extends Exception
{
  /**
   * Constructor with no message
   */
  public NrioException()
  {
  }

  /**
   * Constructor with message
   */
  public NrioException(String msg)
  {
    super(msg);
  }

}
