// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm).
package com.tridium.ddf.comm;

/**
 * The bytes of one frame a receiver took from the transport: a response, or part of one.
 */
public interface IDdfDataFrame
{
  /** The bytes of the frame (the frame's own array: changes stay in the frame). */
  byte[] getFrameBytes();

  int getFrameSize();
}
