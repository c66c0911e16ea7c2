package org.gardenor.ffmpeg;

import javax.baja.sys.BajaRuntimeException;

/**
 * Indicates that an exception has occurred during the dynamic loading process.
 */
public class DynamicLoadException
    extends BajaRuntimeException
{
  /**
   * Serialization version ID.
   */
  private static final long serialVersionUID = -673234518;

  /**
   *  Zero-arg constructor.
   */
  public DynamicLoadException()
  {
    super();
  }

  /**
   * Constructor taking a message and a chained exception.
   */
  public DynamicLoadException(String msg, Throwable chained)
  {
    super(msg, chained);
  }

  /**
   *  Constructor taking a message.
   */
  public DynamicLoadException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor taking a chained exception.
   */
  public DynamicLoadException(Throwable chained)
  {
    super(chained);
  }

}
