/*
 * Parses a multipart/form-data request body into a map of field names to values, and writes
 * uploaded file contents into temporary files. decode takes the boundary from the request content
 * type, then loops: readLine reads each part's header line, parseHeader pulls out name and
 * filename, the remaining header lines are skipped up to the blank line, and readPartContents
 * copies bytes into a buffer or a file until the next boundary. The boundary and endStream fields
 * are shared by decode and readPartContents, so an instance handles one request at a time.
 * makeTempFile is synchronized on the class because the counter it advances is static and shared
 * by all instances.
 */
package javax.baja.hx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;

class MultiPartForm
{
  private void init()
  {
   boundary = null;
   endStream = false;
 }

  MultiPartForm()
 {
   init();
 }

////////////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////////////

  private static long counter = 0;

  /**
   * Boundary bytes taken from the Content-Type header, without leading dashes; readPartContents
   * matches them after CR, LF and two dashes.
   */
  private byte[] boundary;

  /**
   * Set by readPartContents when the matched boundary is followed by two dashes, which ends the
   * loop in decode after the current part.
   */
  private boolean endStream;

  /**
   * Form fields map to their UTF-8 decoded text; file fields with a non-empty filename map to the
   * client's filename, and their contents are handed to op through setFile.
   */
  public HashMap decode(HxOp op) throws Exception
  {
    HashMap map = new HashMap();

    // Let the op read the post body before the parts are parsed
    op.getPostBody();

    String contentType = op.getRequest().getContentType();
    // Everything after the 9 characters of "boundary=" is used, so "multipart/form-data;
    // boundary=XyZ" yields the bytes of "XyZ".
    boundary = contentType.substring(contentType.indexOf("boundary=") + 9).getBytes();

    // Read request header
    BufferedInputStream in = new BufferedInputStream(op.getRequest().getInputStream());

    // The first line is the opening boundary and is discarded.
    String line = readLine(in);

    while (!endStream && line != null)
    {
      // After each boundary the next line is taken as the part's Content-Disposition header.
      line = readLine(in);

      if (line != null)
      {
        MultiPartForm.PartHeader header = parseHeader(line);

        // A header without filename= marks a plain form field.
        if (header.filename == null)
      {
          // Read form field
        line = readLine(in); // Read Blank Line

        // Skips any further header lines until the blank line that ends the part headers.
        while (line.length() != 0)
        {
          line = readLine(in);
        }

        ByteArrayOutputStream partText = new ByteArrayOutputStream();

          readPartContents(in, partText);
        String value = decodeUtf8(partText.toByteArray());
        map.put(header.name, value);
      }
      else // Handle File upload
        {
          // An empty filename still has its contents read so the stream stays aligned, but they go
          // into an in-memory buffer that is dropped.
          boolean isFile = header.filename.length() > 0;

          if (isFile)
          {
            map.put(header.name, header.filename);
          }

          // Read File Content Type
        line = readLine(in); // Read Blank Line

        while (line.length() != 0)
        {
          line = readLine(in);
        }

        OutputStream output = null;
        BIFile tmpFile = null;

        if (isFile)
          {
          tmpFile = makeTempFile(op);
          output = new BufferedOutputStream(tmpFile.getOutputStream(), 16000);

            op.setFile(header.name, tmpFile);
        }
        else output = new ByteArrayOutputStream();

          readPartContents(in, output);

        // Flushing and closing completes the temp file before decode moves on.
        output.flush();
        output.close();
      }
    }
    }

    return map;
  }

//////////////////////////////////////////////////////////////////////////
// Helper Methods
//////////////////////////////////////////////////////////////////////////

  private static synchronized final BIFile makeTempFile(HxOp op) throws Exception
  {
    BIFile tmpFile = null;
    String prefix = "^temp_hx_";
    BOrd ord = null;

    boolean unique = false;
    while (!unique)
    {
      // Tries ^temp_hx_0, ^temp_hx_1 and so on, wrapping back to 0 after 10000; a path whose ord
      // resolves already exists and is skipped.
      FilePath path = new FilePath(prefix + counter);

      counter++;

      if (counter > 10000) counter = 0;

      try
      {
        ord = BOrd.make(path);
        ord.resolve(op.get());
      }
      catch (Exception e)
      {
        // A failed resolve is taken to mean no file exists at that path, so it is created there
        // and the loop ends.
        unique = true;

          tmpFile = BFileSystem.INSTANCE.makeFile(path, null);
      }
    }

    return tmpFile;
  }

  private final void readPartContents(InputStream in, OutputStream out)
      throws Exception
  {
    // The window holds CR, LF, two dashes and the boundary, so a 10-byte boundary gives a 14-byte
    // window.
    byte[] boundaryBuffer = new byte[boundary.length + 4];
    int readIdx = 0;
    int c = 0;

    while ((c = in.read()) >= 0)
    {
      boundaryBuffer[readIdx++] = (byte) (c & 0xFF);

      // Only a window starting with CR can hold a boundary; otherwise its first byte is passed
      // straight through.
      if ( boundaryBuffer[0] == '\r' )
      {
        // Keep buffering until there are enough bytes to compare with the boundary
        if ( readIdx < boundaryBuffer.length ) continue;

        // Check for end or start of new part
        if ( boundaryBuffer[1] == '\n' && boundaryBuffer[2] == '-' && boundaryBuffer[3] == '-' )
      {
        boolean boundaryFound = true;

        for (int i = 0; i < boundary.length; i++)
        {
          if (boundaryBuffer[i + 4] != boundary[i]) boundaryFound = false;
        }

        if (boundaryFound) // if -- follow the boundary then this is last part
        {
          int c1 = in.read();
          int c2 = in.read();

          // Two dashes mark the closing boundary; otherwise the two bytes read are the CR LF
          // ending the boundary line, so decode's next readLine starts at the part header.
          if (c1 == '-' && c2 == '-') endStream = true;

            return;
          }
        }
      }

      // No match: write the oldest byte and slide the window left by one.
      out.write(boundaryBuffer[0]);
      readIdx--;
      System.arraycopy(boundaryBuffer, 1, boundaryBuffer, 0, readIdx);
    }
  }

  /**
   * Returns the line without its terminator, an empty string for a blank line, or null only when
   * the stream is already at its end.
   */
  private final String readLine(InputStream in) throws Exception
  {
    StringBuffer b = null;
    int c = 0;

    while ((c = in.read()) >= 0)
    {
      if (b == null) b = new StringBuffer();

      if (c == '\r' || c == '\n')
      {
        if (c == '\r') // swallow the newline if found
        {
          // After CR the following byte is consumed without checking, expected to be LF.
          in.read();
        }

        break;
      }
      else b.append((char) c);
    }

    return (b == null) ? null : b.toString();
  }

  /**
   * For Content-Disposition: form-data; name="f"; filename="a.txt" this gives disposition
   * "form-data", name "f" and filename "a.txt".
   */
  private final MultiPartForm.PartHeader parseHeader(String header)
  {
    MultiPartForm.PartHeader mpHeader = new MultiPartForm.PartHeader();

    mpHeader.contentDisposition = header.substring(header.indexOf(":") + 2, header.indexOf(";"));

    int startIndex = header.indexOf("name=");
    if ( startIndex != -1 )
    {
      int endIndex = header.indexOf(";", startIndex);

      if ( endIndex == -1 ) endIndex = header.length();

      // The +1 skips the opening quote and endIndex - 1 drops the closing quote.
      mpHeader.name = header.substring(startIndex + 5 + 1, endIndex - 1);
    }

    startIndex = header.indexOf("filename=");
    if ( startIndex != -1 )
    {
      int endIndex = header.indexOf(";", startIndex);

      if ( endIndex == -1 ) endIndex = header.length();

      mpHeader.filename = header.substring(startIndex + 9 + 1, endIndex - 1);
    }

    return mpHeader;
  }

  /**
   * Rebuilds chars from 1, 2 or 3 byte sequences; e.g. C3 A9 gives 0x29 | (1 << 6) | (1 << 7) =
   * 0xE9, which is é.
   */
  private final String decodeUtf8(byte[] bytes)
  {
    StringBuffer buf = new StringBuffer(bytes.length + 10);

    for (int i = 0; i < bytes.length; ++i)
    {
      int c = bytes[i];

      if ((c & 0xE0) == 0xC0)
      {
        /* 2-byte */
        int high = c;
        // The continuation byte's low 6 bits form bits 0-5 and the lead byte's low 5 bits form
        // bits 6-10.
        c = (bytes[++i] & 0x3F);
        c |= (high & 1) << 6;
        c |= ((high >> 1) & 0xF) << 7;
      }
      else if ((c & 0xE0) == 0xE0)
      {
        /* 3-byte */
        int high = c;
        c = (bytes[++i] & 0x3F) << 6;
        c |= (bytes[++i] & 0x3F);
        // The lead byte's low 4 bits become bits 12-15 above the two 6-bit continuation payloads.
        c |= (high & 0xF) << 12;
      }

      buf.append((char) c);
    }

    return buf.toString();
  }

////////////////////////////////////////////////////////////////////////
// PartHeader
////////////////////////////////////////////////////////////////////////

  class PartHeader
  {
  /////////////////////////////////////////////////////////////
  // Initialization
  /////////////////////////////////////////////////////////////

    private void init()
  {
    contentDisposition = null;
   name = null;
   filename = null;
    contentType = null;
  }

    PartHeader()
  {
    init();
  }

  ////////////////////////////////////////////////////////////
    // Attributes
  ////////////////////////////////////////////////////////////

    public String contentDisposition;

    public String name;

    /**
     * Stays null when the header has no filename=, which is how decode tells form fields from file
     * uploads.
     */
    public String filename;

    public String contentType;
  }
}
