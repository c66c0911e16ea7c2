// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.util;

import java.io.IOException;

/**
 * Thrown when a FileLock cannot be obtained.
 */
public class FileLockException
  extends IOException
{
  public FileLockException(String msg)
  {
    super(msg);
  }

  public FileLockException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
