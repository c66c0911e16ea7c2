package com.tridium.alarm.db.file;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * PageReader is a utility class to read the pages used to store
 * a single record in the AlarmStore.
 */
public class PageReader implements DataInput
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public PageReader(AlarmStore store)
    throws IOException
  {
    // A reader built with -1 has no page until init is called with a real index; any read before
    // that fails in nextPage.
    this(store, -1);
  }

  public PageReader(AlarmStore store, int pageIndex)
    throws IOException
  {
    initDefaults();
    this.store = store;
    init(pageIndex);
  }

  public void init(int pageIndex)
    throws IOException
  {
    this.pageIndex = pageIndex;
    if (this.pageIndex != -1)
      page = store.readPage(this.pageIndex);
    pos = 0;
    // Usable bytes per page exclude the 12-byte header; a 512-byte page holds 500 data bytes.
    pageLen = store.getHeader().getPageSize() - Page.HEADER_SIZE;
    pageCount = 1;
    // The page list is reused across init calls; only its count is reset, so reinitializing does
    // not reallocate.
    if (pages == null) pages = new int[3];
    pages[0] = pageIndex;
  }

  private final void initDefaults()
  {
    this.pageIndex = -1;
  }

////////////////////////////////////////////////////////////////
// NextPage
////////////////////////////////////////////////////////////////

  private final void nextPage()
    throws IOException
  {
    // Reached when reading past the end of a page with no current page, which happens when the
    // reader was initialized with -1.
    if (page == null) throw new IllegalStateException("PageReader has not been initialized.");
    int nextPage = page.getNextPage();
    // Running off the last page of the record's chain is end of data, reported as EOFException
    // rather than -1.
    if (nextPage == -1) throw new EOFException();
    pageIndex = nextPage;
    page = store.readPage(this.pageIndex);
    pos = 0;
    // The list grows by one slot at a time, so each page beyond the third copies the whole array.
    if (pageCount == pages.length)
    {
      int[] newPages = new int[pageCount+1];
      System.arraycopy(pages, 0, newPages, 0, pageCount);
      pages = newPages;
    }
    pages[pageCount++] = pageIndex;
  }

////////////////////////////////////////////////////////////////
// Page->Byte Reader API
////////////////////////////////////////////////////////////////

  /**
   * Number of pages read.
   */
  public int getPageCount() { return pageCount; }

  /**
   * Get the absolute index of the i-th page read.
   */
  public int getPageIndex(int i) { return pages[i]; }

  /**
   * Read the next byte.
   */
  public int read()
    throws IOException
  {
    // The page switch happens lazily, only when the next byte is needed, so reading exactly to a
    // page end does not load the following page.
    if (pos >= pageLen) nextPage();
    return page.readData(pos++);
  }

  /**
   * Read a buffer of bytes.  There is no guarantee
   * that the buffer is full.  Return the number of byte
   * read or -1 if end of stream.
   */
  public int read(byte[] buf)
    throws IOException
  {
    return read(buf, 0, buf.length);
  }

  /**
   * Read a buffer of bytes.  There is no guarantee
   * that len bytes were read.  Return the number of byte
   * read or -1 if end of stream.
   */
  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    if (pos >= pageLen) nextPage();
    // A single call never crosses a page boundary, so the count returned can be smaller than len;
    // readFully loops to fill.
    int num = page.readData(pos, buf, off, len);
    pos += num;
    return num;
  }

  /**
   * Read a buffer of bytes, and guarantee len bytes
   * were read.  Throw EOFException if buffer could
   * not be filled.
   */
  public void readFully(byte[] buf)
    throws IOException
  {
    readFully(buf, 0, buf.length);
  }

  /**
   * Read a buffer of bytes, and guarantee len bytes
   * were read.  Throw EOFException if buffer could
   * not be filled.
   */
  public void readFully(byte[] buf, int off, int len)
    throws IOException
  {
    int num = len;
    int pos = 0;
    while (pos < num)
    {
      int n = read(buf, off+pos, num-pos);
      // read never returns -1 itself; end of data arrives as EOFException from nextPage, so this
      // check is defensive.
      if (n == -1) throw new EOFException();
      pos += n;
    }
  }

  /**
   * Skip over and discards len bytes of data from the
   * input stream.
   */
  public int skipBytes(int len)
    throws IOException
  {
    int num = len;
    while (len > 0)
    {
      int avail = pageLen - pos;
      // An exact fit leaves pos at pageLen; the next read moves to the following page lazily.
      if (avail >= len) { pos += len; break; }
      len -= avail;
      nextPage();
    }
    return num;
  }

  /**
   * Read in a boolean
   */
  public boolean readBoolean()
    throws IOException
  {
    return read() != 0;
  }

  /**
   * Read a signed 8 bit value.
   */
  public byte readByte()
    throws IOException
  {
    return (byte)read();
  }

  /**
   * Read an unsigned 8 bit value.
   */
  public int readUnsignedByte()
    throws IOException
  {
    return read();
  }

  /**
   * Read a signed 16 bit value, most significant byte first.
   */
  public short readShort()
    throws IOException
  {
    // Bytes are combined big-endian to match DataOutput; for example, 0x12 then 0x34 gives 0x1234.
    return (short)((read() << 8) + read());
  }

  /**
   * Read an unsigned 16 bit value, most significant byte first.
   */
  public int readUnsignedShort()
    throws IOException
  {
    return (read() << 8) + read();
  }

  /**
   * Read in a 16 bit char, most significant byte first.
   */
  public char readChar()
    throws IOException
  {
    return (char)((read() << 8) + read());
  }

  /**
   * Read a signed 32 bit int, most significant byte first.
   */
  public int readInt()
    throws IOException
  {
    return (read() << 24) + (read() << 16) + (read() << 8) + read();
  }

  /**
   * Read a signed 64 bit long, most significant byte first.
   */
  public long readLong()
    throws IOException
  {
    // The low word is masked to unsigned, or a negative low int would sign-extend and corrupt the
    // high 32 bits.
    return ((long)readInt()<<32) + (readInt()&0xFFFFFFFFL);
  }

  /**
   * Read in a 32 bit float, most significant byte first.
   */
  public float readFloat()
    throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Read in a 64 bit double, most significant byte first.
   */
  public double readDouble()
    throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Unsupported format.
   */
  public String readLine()
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Format is less 64k bytes.
   */
  public String readUTF()
    throws IOException
  {
    // Modified UTF-8 as written by DataOutput.writeUTF: a 2-byte length, then 1-, 2- or 3-byte
    // sequences, with no 4-byte forms.
    int utflen = readUnsignedShort();
    StringBuffer s = new StringBuffer(utflen);
    int count = 0;
    while (count < utflen)
    {
      int c = read();
      switch (c >> 4)
      {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          /* 0xxxxxxx*/
          count++;
          s.append((char)c);
          break;
        case 12: case 13:
          /* 110x xxxx   10xx xxxx*/
          count += 2;
          // The length is checked before the continuation byte is read, so a truncated sequence
          // fails here instead of consuming bytes of the next field.
          if (count > utflen) throw new UTFDataFormatException();
          int char2 = read();
          if ((char2 & 0xC0) != 0x80) throw new UTFDataFormatException();
          s.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
          break;
        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx */
          count += 3;
          if (count > utflen) throw new UTFDataFormatException();
          int char2b = read();
          int char3  = read();
          if ((char2b&0xC0) != 0x80 || (char3&0xC0) != 0x80)
            throw new UTFDataFormatException();
          s.append((char)(((c&0x0F) << 12) | ((char2b&0x3F) << 6) | ((char3&0x3F) << 0)));
          break;
        default:
          /* 10xx xxxx,  1111 xxxx */
          throw new UTFDataFormatException();
      }
    }

    return new String(s);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private AlarmStore store;
  private Page page;
  private int pageIndex;
  private int pos;
  private int pageLen;
  private int[] pages;
  private int pageCount;

}
