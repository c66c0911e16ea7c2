package com.tridium.obix.io;

import java.io.ByteArrayOutputStream;

/**
 * ObixBuffer holds the bytes an ObixEncoder has written and not yet
 * committed to its stream; getBytes hands out the buffer itself, valid up to
 * size().
 */
public class ObixBuffer
  extends ByteArrayOutputStream
{
  /**
   * This is the internal array, not a copy: only the first size() bytes are valid, and a later
   * write may replace it.
   */
  public byte[] getBytes() { return buf; }
}
