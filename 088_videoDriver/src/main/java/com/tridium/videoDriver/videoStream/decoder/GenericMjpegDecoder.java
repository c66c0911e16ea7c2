/*
 * Reads MJPEG frames from a byte stream and turns each into an image. readFrameData first skips to
 * the JPEG start, either by parsing an HTTP multipart header or by scanning raw bytes for 0xFF
 * 0xD8. It then copies bytes up to the 0xFF 0xD9 end marker into the growable buffer and wraps
 * that buffer in mjpegByteBuffer as the frame's raw data; decodeFrame then builds the image from
 * it. The buffer, positionInBuffer and mjpegByteBuffer are per-decoder state reused for every
 * frame, so each read overwrites the previous frame's bytes.
 */
package com.tridium.videoDriver.videoStream.decoder;

import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;

import javax.baja.gx.BImage;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.ByteBuffer;

public class GenericMjpegDecoder extends VideoDecoder
{
  protected byte[] buffer;

  protected InputStream makeInputStreamForDecoder(IVideoStream iVideoStream)
  {
    // Two bytes of pushback room are what the driver-specific scan needs to return the 0xFF 0xD8
    // start marker to the stream; that scan casts videoIn to this type.
    return new PushbackInputStream(iVideoStream.getInputStream(), 2);
  }

  protected void frameStarting() throws IOException
  {
  }

  public void readFrameData(VidFrame vf) throws Exception
  {
    readUntilStartOfJpeg(vf);
    readJpegImageToBuffer(vf);
    // positionInBuffer ends on the 0xD9 byte, so length is that index plus one; e.g. an end marker
    // at indices 998-999 gives 1000 bytes.
    int i = positionInBuffer;
    mjpegByteBuffer.reset();
    // Set on every frame because reading may have swapped in a larger array.
    mjpegByteBuffer.setBuffer(buffer);
    mjpegByteBuffer.setLength(i + 1);
    // rawData refers to the shared buffer itself, so it holds only until the next readFrameData.
    vf.rawData = mjpegByteBuffer;
  }

  public void decodeFrame(VidFrame vf)
  {
    vf.image = BImage.make(vf.rawData.getBytes());
  }

  /**
   * Move past the HTTP or other header data from the stream.
   */
  protected void readUntilStartOfJpeg(VidFrame vf) throws IOException
  {
    if (isMultiPartMime())
      readUntilStartOfJpeg_mimeMultipart();
    else
      readUntilStartOfJpeg_driverSpecific(vf);
  }

  protected void readUntilStartOfJpeg_driverSpecific(VidFrame vf) throws IOException
  {
    PushbackInputStream videoIn = (PushbackInputStream) this.videoIn;
    if (videoIn == null)
      return;
    // Primes buffer[0..1]; the loop then moves one byte at a time, testing each adjacent pair for
    // 0xFF 0xD8.
    videoIn.read(buffer, 0, 2);
    for (int i = 1; ; i++)
    {
      boolean isJpegMarker = ((buffer[i - 1] & 0xff) == 255); // Jpeg marker 0xFF
      boolean isJpegSOI = ((buffer[i] & 0xff) == 216); // Jpeg image start 0xD8
      if (isJpegMarker && isJpegSOI)
      {
        // push the start of image marker back so the image read starts with it
        videoIn.unread(buffer, i - 1, 2);
        return;
      }
      // Doubles before writing index i+1, so that write stays in range; e.g. a 40960-byte buffer
      // grows to 81920 when i reaches 40959.
      if (i + 1 >= buffer.length)
      {
        byte[] bigger = new byte[buffer.length * 2];
        ByteArrayUtil.copy(buffer, bigger);
        buffer = bigger;
      }
      int j = videoIn.read();
      if (j < 0) // EOF
        throw new EOFException();
      buffer[i + 1] = (byte) j;
    }
  }

  protected void readUntilStartOfJpeg_mimeMultipart() throws IOException
  {
    InputStream inputStream = this.videoIn;
    if (inputStream == null)
      return;
    // Constructing the helper consumes the boundary, status line and headers, leaving the stream
    // at the part body.
    HttpMultipartMimeHelper httpmulti = new HttpMultipartMimeHelper(inputStream, getHttpPushBoundary());
    if (httpmulti.getStatusLine() == null)
      throw new IllegalStateException("Expected mime, multi-part header with an HTTP status code but did find one.");

    int i = httpmulti.getStatusLine().getStatusCode();
    // 200 means the JPEG follows; 100 means wait 100 ms and recurse to parse another header block;
    // any other code fails.
    if (i == 200)
      return;
    if (i != 100)
      throw new IOException("Expected StatusCode of 200. Received " + httpmulti.getStatusLine().getStatusCode());
    try
    {
      Thread.sleep(100L);
    } catch (InterruptedException ie)
    {
      throw new InterruptedIOException();
    }
    readUntilStartOfJpeg_mimeMultipart();
  }

  /**
   * Read a single Jpeg image and return it in the buffer.
   */
  protected void readJpegImageToBuffer(VidFrame vf) throws IOException
  {
    InputStream inputStream = this.videoIn;
    if (inputStream == null)
      return;
    // The state moves NOT_IN to SIZE_MSB to SIZE_LSB to HEADER and back, so 0xFF 0xD9 inside a
    // marker segment does not end the image.
    int markerState = MARKER_STATE_NOT_IN_JPEG_MARKER;
    int markerBytesLeft = 0;
    int jpegMarkerSize = 0;
    int jpegMarkerType = 0;
    if (buffer.length < 2)
    {
      buffer = new byte[40960];
    }
    inputStream.read(buffer, 0, 2);
    // positionInBuffer indexes the second byte of the pair under test.
    positionInBuffer = 1;
    while (true)
    {
      boolean isJpegMarker = ((buffer[positionInBuffer - 1] & 0xff) == 255); // Jpeg marker 0xFF
      boolean isJpegEOI = ((buffer[positionInBuffer] & 0xff) == 217); // Jpeg image end 0xD9
      if (isJpegMarker && isJpegEOI && markerState == MARKER_STATE_NOT_IN_JPEG_MARKER)
        return; // have a jpeg image
      if (markerState == MARKER_STATE_NOT_IN_JPEG_MARKER && isJpegMarker)
      {
        // 0xFF followed by 0x00 (stuffed byte), 0xFF (fill) or 0xD8 (image start) is not
        // treated as a marker with a length field.
        if (buffer[positionInBuffer] != 0 && buffer[positionInBuffer] != -1 && buffer[positionInBuffer] != -40)
        {
          jpegMarkerType = buffer[positionInBuffer] & 0xff;
          markerState = MARKER_STATE_READ_JPEG_MARKER_SIZE_MSB;
        }
      }
      positionInBuffer++;
      // Same doubling growth as the start scan, keeping the next write in range.
      if (positionInBuffer >= buffer.length) // at capacity, increase buffer size
      {
        byte[] bigger = new byte[buffer.length * 2];
        ByteArrayUtil.copy(buffer, bigger);
        buffer = bigger;
      }
      int j = inputStream.read();
      // A stream that ends mid-image fails the frame rather than returning a partial JPEG.
      if (j < 0) // end of stream
        throw new EOFException();
      buffer[positionInBuffer] = (byte) j;

      if (markerState == MARKER_STATE_READ_JPEG_MARKER_SIZE_MSB)
      {
        jpegMarkerSize = ((j & 255) << 8);
        markerState = MARKER_STATE_READ_JPEG_MARKER_SIZE_LSB;
      } else if (markerState == MARKER_STATE_READ_JPEG_MARKER_SIZE_LSB)
      {
        jpegMarkerSize = jpegMarkerSize | (j & 255);
        markerBytesLeft = jpegMarkerSize;
        // a marker length includes its own two length bytes, so anything shorter has no segment to process
        if (jpegMarkerSize < 2)
          markerState = MARKER_STATE_NOT_IN_JPEG_MARKER;
        else
          markerState = MARKER_STATE_READ_JPEG_MARKER_HEADER;
      } else if (markerState == MARKER_STATE_READ_JPEG_MARKER_HEADER && --markerBytesLeft == 0)
      {
        // After the two length bytes, the counter reaches zero size bytes later; e.g. size 4 with
        // its low length byte at L triggers at L+4, giving offset L+1 and length 2, the segment's
        // data bytes.
        processMarker(vf, jpegMarkerType, buffer, positionInBuffer - jpegMarkerSize + 1, jpegMarkerSize - 2);
        markerState = MARKER_STATE_NOT_IN_JPEG_MARKER;
      }
    }
  }

  protected void processMarker(VidFrame vidFrame, int markerType, byte[] bytes, int offset, int length)
  {
    // Only comment markers are handed on; all others are skipped.
    if (markerType == MARKER_JPEG_COMMENT)
      processJpegComment(vidFrame, bytes, offset, length);
  }

  protected void processJpegComment(VidFrame vidFrame, byte[] bytes, int offset, int length)
  {
    // A JPEG comment is 0xFF FE (COM).  Variable length, ignored here.
  }

  public static final int MARKER_STATE_NOT_IN_JPEG_MARKER = 0;
  public static final int MARKER_STATE_READ_JPEG_MARKER_SIZE_MSB = 1;
  public static final int MARKER_STATE_READ_JPEG_MARKER_SIZE_LSB = 2;
  public static final int MARKER_STATE_READ_JPEG_MARKER_HEADER = 3;
  public static final int MARKER_JPEG_COMMENT = 0xFE;

  /**
   * Index of the last stored byte; after a full read it is the 0xD9 of the end marker.
   */
  protected int positionInBuffer;
  protected MjpegByteBuffer mjpegByteBuffer;

  /**
   * Exposes ByteBuffer's array and length fields so the decoder can wrap its own buffer instead of
   * copying into a new one.
   */
  public class MjpegByteBuffer extends ByteBuffer
  {
    public MjpegByteBuffer()
    {
    }

    public void setLength(int length)
    {
      this.length = length;
    }

    public void setBuffer(byte[] buffer)
    {
      this.buffer = buffer;
    }
  }

  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  private final void initFields()
  {
    positionInBuffer = 1;
    mjpegByteBuffer = new MjpegByteBuffer();
    // 40 KiB to start, doubled whenever a frame or skipped header needs more.
    buffer = new byte[1024 * 40];
  }

  public GenericMjpegDecoder()
  {
    initFields();
  }

}
