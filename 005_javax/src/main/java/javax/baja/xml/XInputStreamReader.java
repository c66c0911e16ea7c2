package javax.baja.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * XInputStreamReader reads the characters of an XML document from
 * bytes, in the encoding the document gives: a byte order mark
 * (UTF-8, UTF-16BE/LE) or the encoding of the "&lt;?xml ...?&gt;"
 * declaration; UTF-8 when it gives none.
 */
public class XInputStreamReader
  extends Reader
{
  public XInputStreamReader(InputStream in)
    throws IOException
  {
    // The capacity equals PEEK, so every byte peeked into head can be pushed back.
    PushbackInputStream pin = new PushbackInputStream(in, PEEK);
    byte[] head = new byte[PEEK];
    int n = peek(pin, head);
    // gzip compressed text: read the characters inside
    if (n >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b)
    {
      // The raw bytes go back before wrapping so GZIPInputStream sees the gzip header. The peek is
      // then repeated on the decompressed bytes.
      pin.unread(head, 0, n);
      pin = new PushbackInputStream(new java.util.zip.GZIPInputStream(pin), PEEK);
      n = peek(pin, head);
      zipped = true;
    }

    String enc = "UTF-8";
    int skip = 0;
    if (n >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) { skip = 3; }
    else if (n >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) { enc = "UTF-16BE"; skip = 2; }
    else if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) { enc = "UTF-16LE"; skip = 2; }
    else
    {
      // ISO-8859-1 maps each byte to one char, so indices in the string match byte offsets.
      String decl = declaredEncoding(new String(head, 0, n, "ISO-8859-1"));
      if (decl != null) enc = decl;
    }

    // Everything after the byte order mark is pushed back, so the mark itself is never decoded as
    // a character.
    if (n > skip) pin.unread(head, skip, n - skip);
    this.encoding = enc;
    this.reader = new InputStreamReader(pin, enc);
  }

  /**
   * Read up to head.length bytes into head; return how many.
   */
  static int peek(PushbackInputStream pin, byte[] head)
    throws IOException
  {
    int n = 0;
    while (n < head.length)
    {
      int r = pin.read(head, n, head.length - n);
      if (r < 0) break;
      n += r;
    }
    return n;
  }

  /**
   * Were the bytes gzip compressed?
   */
  public boolean isZipped()
  {
    return zipped;
  }

  /**
   * The encoding named by an xml declaration at the start of s, or null.
   */
  static String declaredEncoding(String s)
  {
    if (!s.startsWith("<?xml")) return null;
    int end = s.indexOf("?>");
    if (end < 0) return null;
    String decl = s.substring(0, end);
    int i = decl.indexOf("encoding");
    if (i < 0) return null;
    i = decl.indexOf('=', i);
    if (i < 0) return null;
    // Only spaces may follow '='. For example, encoding = 'UTF-16' yields "UTF-16".
    int q = i + 1;
    while (q < decl.length() && decl.charAt(q) == ' ') q++;
    if (q >= decl.length()) return null;
    char quote = decl.charAt(q);
    if (quote != '"' && quote != '\'') return null;
    int close = decl.indexOf(quote, q + 1);
    if (close < 0) return null;
    return decl.substring(q + 1, close).trim();
  }

  /**
   * The encoding the characters are read in.
   */
  public String getEncoding()
  {
    return encoding;
  }

  public int read(char[] buf, int off, int len)
    throws IOException
  {
    return reader.read(buf, off, len);
  }

  public void close()
    throws IOException
  {
    reader.close();
  }

  static final int PEEK = 256;

  private String encoding;
  private Reader reader;
  private boolean zipped;
}
