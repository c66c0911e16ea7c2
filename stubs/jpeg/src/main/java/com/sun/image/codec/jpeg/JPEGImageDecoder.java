// Stands in for a library this project does not ship: the JPEG codec of old Java runtimes.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * JPEGImageDecoder decodes a JPEG image from an input stream.
 */
public interface JPEGImageDecoder
{
  /**
   * Decode the image; a stream that is no JPEG throws IOException.
   */
  public BufferedImage decodeAsBufferedImage()
    throws IOException;
}
