// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm).
package com.tridium.ddf.comm;

import java.util.Arrays;

/**
 * DdfDataFrame is the frame a receiver fills byte by byte (or all at once) until it is complete.
 */
public class DdfDataFrame
  implements IDdfDataFrame
{
  public DdfDataFrame() {}

  public DdfDataFrame(byte[] bytes)
  {
    this.bytes = bytes;
    this.size = bytes.length;
  }

  public byte[] getFrameBytes()
  {
    if (bytes.length != size) bytes = Arrays.copyOf(bytes, size);
    return bytes;
  }

  public int getFrameSize() { return size; }

  public void add(int b)
  {
    if (size == bytes.length) bytes = Arrays.copyOf(bytes, Math.max(64, size * 2));
    bytes[size++] = (byte)b;
  }

  /** Drops the first byte (it cannot start a frame). */
  public void dropFirst()
  {
    System.arraycopy(bytes, 1, bytes, 0, --size);
  }

  private byte[] bytes = new byte[64];
  private int size;
}
