// Stands in for a library this project does not ship: the JPEG codec of old Java runtimes.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * JPEGCodec makes JPEG decoders; the decoding is done by the JPEG reader
 * of javax.imageio.
 */
public class JPEGCodec
{
  private JPEGCodec() {}

  /**
   * A decoder that reads one JPEG image from the stream.
   */
  public static JPEGImageDecoder createJPEGDecoder(InputStream in)
  {
    // This stub only makes decoders; the old runtime's JPEGCodec also made encoders.
    return new Decoder(in);
  }

  static class Decoder
    implements JPEGImageDecoder
  {
    Decoder(InputStream in) { this.in = in; }

    public BufferedImage decodeAsBufferedImage()
      throws IOException
    {
      ImageInputStream iis = ImageIO.createImageInputStream(in);
      if (iis == null) throw new IOException("Cannot read JPEG stream");
      try
      {
        Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) throw new IOException("No JPEG reader");
        ImageReader reader = (ImageReader)readers.next();
        try
        {
          reader.setInput(iis, true, true);
          return reader.read(0);
        }
        finally
        {
          reader.dispose();
        }
      }
      finally
      {
        iis.close();
      }
    }

    InputStream in;
  }
}
