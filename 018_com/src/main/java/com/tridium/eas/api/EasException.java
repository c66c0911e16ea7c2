/*
 * Checked exception carrying an optional message and no other state.
 */
package com.tridium.eas.api;

public class EasException
 extends Exception

{

  public EasException()
  {
  }


  public EasException(String msg)
  {
    super(msg);
  }

}
