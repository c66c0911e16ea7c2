// Stands in for a part this project does not ship (com.tridium.kitIo).
package com.tridium.kitIo;

/**
 * KitIoException is a failure of the IO kit, with its message.
 */
public class KitIoException
  extends Exception
{
  public KitIoException(String msg) { super(msg); }
}
