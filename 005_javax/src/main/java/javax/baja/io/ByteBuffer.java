package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * A ByteBuffer is a growable in-memory byte buffer which supports
 * both the DataInput and DataOutput interfaces.  Data is written
 * into the buffer using the write methods and read back out using
 * the read methods.  All operations are delegated to a wrapped
 * javax.baja.nre.util.ByteBuffer.
 */
public class ByteBuffer
  implements DataOutput, DataInput
{
  /**
   * Construct a buffer with the specified buffer
   * and initial length.
   */
  public ByteBuffer(byte[] buffer, int length) { byteBuffer = new javax.baja.nre.util.ByteBuffer(buffer, length); }

  /**
   * Construct a buffer with the specified buffer.
   */
  public ByteBuffer(byte[] buffer) { byteBuffer = new javax.baja.nre.util.ByteBuffer(buffer); }

  /**
   * Construct a buffer with the specified initial capacity.
   */
  public ByteBuffer(int capacity) { byteBuffer = new javax.baja.nre.util.ByteBuffer(capacity); }

  /**
   * Construct an empty buffer.
   */
  public ByteBuffer() { byteBuffer = new javax.baja.nre.util.ByteBuffer(); }

//////////////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////

/**
 * Return the number of available bytes (for reading).
 */
public int available() { return byteBuffer.available(); }

/**
 * Debug dump.
 */
public void dump() { byteBuffer.dump(); }

/**
 * Debug dump without the newlines to a string.
 */
public String dumpToString() { return byteBuffer.dumpToString(); }

/**
 * Return true if this buffer ends with the specified byte array.
 */
public boolean endsWith(byte[] bytes) { return byteBuffer.endsWith(bytes); }

/**
 * Return true if this buffer ends with the specified
 * byte.  This method returns false if buffer is empty.
 */
public boolean endsWith(int ch) { return byteBuffer.endsWith(ch); }

/**
 * Delegates to the wrapped buffer's equals, so the argument is compared against the inner
 * javax.baja.nre.util.ByteBuffer rather than against this wrapper; equality between two of these
 * wrappers depends entirely on how the inner class treats a foreign type.
 */
public boolean equals(Object obj) { return byteBuffer.equals(obj); }

/**
 * Return the buffer array.
 */
public byte[] getBytes() { return byteBuffer.getBytes(); }

/**
 * Return an input stream to this buffer.
 */
public InputStream getInputStream() { return byteBuffer.getInputStream(); }

/**
 * Return the number of bytes in the buffer
 */
public int getLength() { return byteBuffer.getLength(); }

/**
 * Return our output stream which wraps the write() methods.
 */
public OutputStream getOutputStream() { return byteBuffer.getOutputStream(); }

/**
 * Return the current position within the buffer.
 */
public int getPosition() { return byteBuffer.getPosition(); }

/**
 * Forwarded to the wrapped buffer so the hash follows whatever the inner equals compares.
 */
public int hashCode() { return byteBuffer.hashCode(); }

/**
 * Search for the first occurence of the given argument at the
 * specified index.
 */
public int indexOf(byte[] bytes, int start) { return byteBuffer.indexOf(bytes, start); }

/**
 * Search for the first occurence of the given argument at position 0.
 */
public int indexOf(byte[] bytes) { return byteBuffer.indexOf(bytes); }

/**
 * Search for the first occurence of the given argument at the
 * specified index.
 */
public int indexOf(int b, int start) { return byteBuffer.indexOf(b, start); }

/**
 * Search for the first occurence of the given argument at position 0.
 */
public int indexOf(int b) { return byteBuffer.indexOf(b); }

/**
 * Is this buffer in big endian mode?
 */
public boolean isBigEndian() { return byteBuffer.isBigEndian(); }

/**
 * Return the last index of the byte array argument searching
 * from the specified index.
 */
public int lastIndexOf(byte[] bytes, int start) { return byteBuffer.lastIndexOf(bytes, start); }

/**
 * Return the last index of the byte array argument searching
 * from the end of the buffer.
 */
public int lastIndexOf(byte[] bytes) { return byteBuffer.lastIndexOf(bytes); }

/**
 * Return the last index of the specified byte searching
 * from the specified index.
 */
public int lastIndexOf(int ch, int start) { return byteBuffer.lastIndexOf(ch, start); }

/**
 * Return the last index of the specified byte searching
 * from the end of the buffer.
 */
public int lastIndexOf(int ch) { return byteBuffer.lastIndexOf(ch); }

/**
 * Return the next integer from the stream without incrementing the
 * file pointer (-1 for end-of-stream).
 */
public int peek() throws IOException { return byteBuffer.peek(); }

/**
 * Read a byte from the buffer.
 */
public int read() throws IOException { return byteBuffer.read(); }

/**
 * Read some bytes from the buffer.
 */
public int read(byte[] b, int offset, int length)
  throws IOException
{
  // Returns whatever the wrapped buffer reports, which may be fewer bytes than requested; callers
  // that need the exact count should use readFully instead.
  return byteBuffer.read(b, offset, length);
}

/**
 * Read some bytes from the buffer.
 */
public int read(byte[] b)
  throws IOException
{
  // Same contract as the ranged read, starting at offset zero and limited by the length of the
  // array.
  return byteBuffer.read(b);
}

/**
 * Read a boolean from the buffer.
 */
public boolean readBoolean() throws IOException { return byteBuffer.readBoolean(); }

/**
 * Read a signed byte from the buffer.
 */
public byte readByte() throws IOException { return byteBuffer.readByte(); }

/**
 * Read a character from the buffer.
 */
public char readChar() throws IOException { return byteBuffer.readChar(); }

/**
 * Read a double from the buffer.
 */
public double readDouble() throws IOException { return byteBuffer.readDouble(); }

/**
 * Read a float from the buffer.
 */
public float readFloat() throws IOException { return byteBuffer.readFloat(); }

/**
 * Read the specified amount of data from the passed in InputStream.
 */
public int readFrom(InputStream in, int length)
  throws IOException
{
  // May read fewer than length bytes from the stream; the returned count is what the wrapped
  // buffer actually appended.
  return byteBuffer.readFrom(in, length);
}

/**
 * Read into fully the specified buffer.
 */
public void readFully(byte[] b, int offset, int length)
  throws IOException
{
  // Unlike read, this is expected to fill the whole range or fail with an exception, as
  // DataInput.readFully requires.
  byteBuffer.readFully(b, offset, length);
}

/**
 * Read into fully the specified buffer.
 */
public void readFully(byte[] b)
  throws IOException
{
  // Fills the entire array, so the array length sets how many bytes are consumed.
  byteBuffer.readFully(b);
}

/**
 * Read the specified amount of data from the passed in InputStream.
 */
public void readFullyFrom(InputStream in, int length)
  throws IOException
{
  // Counterpart of readFrom that keeps reading until length bytes have arrived from the stream.
  byteBuffer.readFullyFrom(in, length);
}

/**
 * Read a 32 bit integer from the buffer.
 */
public int readInt() throws IOException { return byteBuffer.readInt(); }

/**
 * Required by DataInput; line splitting and the end-of-buffer behaviour come from the wrapped
 * buffer.
 */
public String readLine() throws IOException { return byteBuffer.readLine(); }

/**
 * Read a 64 bit long from the buffer.
 */
public long readLong() throws IOException { return byteBuffer.readLong(); }

/**
 * Read a 16 bit short from the buffer.
 */
public short readShort() throws IOException { return byteBuffer.readShort(); }

/**
 * Read in the remainder of the stream.
 */
public void readToEnd(InputStream in) throws IOException { byteBuffer.readToEnd(in); }

/**
 * Read a UTF string from the buffer.
 */
public String readUTF() throws IOException { return byteBuffer.readUTF(); }

/**
 * Read an unsigned byte from the buffer.
 */
public int readUnsignedByte() throws IOException { return byteBuffer.readUnsignedByte(); }

/**
 * Read an unsigned short from the buffer.
 */
public int readUnsignedShort() throws IOException { return byteBuffer.readUnsignedShort(); }

/**
 * Reset the position pointer to the beginning of the buffer.
 */
public void reset() { byteBuffer.reset(); }

/**
 * Seek to the specified position
 */
public void seek(int pos) { byteBuffer.seek(pos); }

/**
 * Set the endian mode for reading/writing.  If true big endian
 * is used.
 */
public void setBigEndian(boolean bigEnd) { byteBuffer.setBigEndian(bigEnd); }

/**
 * Skip n bytes.  Return the number of bytes actually skipped.
 */
public int skipBytes(int n) throws IOException { return byteBuffer.skipBytes(n); }

/**
 * Return true if this buffer starts with the specified byte array.
 */
public boolean startsWith(byte[] bytes) { return byteBuffer.startsWith(bytes); }

/**
 * Does the buffer start with this character.
 */
public boolean startsWith(int ch) { return byteBuffer.startsWith(ch); }

/**
 * Return a byte array containing a copy of the buffer.  This will
 * be a different byte array from the one passed in on construction.
 */
public byte[] toByteArray() { return byteBuffer.toByteArray(); }

/**
 * The text form comes from the wrapped buffer, so it matches what the inner class prints.
 */
public String toString() { return byteBuffer.toString(); }

/**
 * Write the contents of the buffer to this buffer.
 */
public void write(byte[] b, int off, int len) { byteBuffer.write(b, off, len); }

/**
 * Write the contents of the buffer to this buffer.
 */
public void write(byte[] b) { byteBuffer.write(b); }

/**
 * Write a byte to the buffer.
 */
public void write(int b) { byteBuffer.write(b); }

/**
 * Write a boolean to the buffer.
 */
public void writeBoolean(boolean b) { byteBuffer.writeBoolean(b); }

/**
 * Write a byte to the buffer.
 */
public void writeByte(int b) { byteBuffer.writeByte(b); }

/**
 * Write a string to the buffer as a sequence of bytes.
 */
public void writeBytes(String str) { byteBuffer.writeBytes(str); }

/**
 * Write a char to the buffer.
 */
public void writeChar(int c) { byteBuffer.writeChar(c); }

/**
 * Write a string to the buffer as a sequence of chars.
 */
public void writeChars(String str) { byteBuffer.writeChars(str); }

/**
 * Write a double to the buffer.
 */
public void writeDouble(double d) { byteBuffer.writeDouble(d); }

/**
 * Write a float to the buffer.
 */
public void writeFloat(float f) { byteBuffer.writeFloat(f); }

/**
 * Write a 32 bit integer to the buffer.
 */
public void writeInt(int i) { byteBuffer.writeInt(i); }

/**
 * Write a 64 bit long to the buffer.
 */
public void writeLong(long l) { byteBuffer.writeLong(l); }

/**
 * Write a 16 bit short to the buffer.
 */
public void writeShort(int s) { byteBuffer.writeShort(s); }

/**
 * Write the specified amount of data to the passed in output stream.
 */
public void writeTo(DataOutput out, int offset, int length)
  throws IOException
{
  // offset and length refer to positions inside this buffer, not to the destination.
  byteBuffer.writeTo(out, offset, length);
}

/**
 * Write the all data to the passed in output stream.
 */
public void writeTo(DataOutput out)
  throws IOException
{
  // Writes every byte up to the buffer length, whatever the current read position is.
  byteBuffer.writeTo(out);
}

/**
 * Write the specified amount of data to the passed in output stream.
 */
public void writeTo(OutputStream out, int offset, int length)
  throws IOException
{
  // offset and length refer to positions inside this buffer, not to the destination stream.
  byteBuffer.writeTo(out, offset, length);
}

/**
 * Write the all data to the passed in output stream.
 */
public void writeTo(OutputStream out)
  throws IOException
{
  // Writes every byte up to the buffer length, whatever the current read position is.
  byteBuffer.writeTo(out);
}

/**
 * Write the all data to the passed in data output stream (which is both a DataOutput and an
 * OutputStream).
 */
public void writeTo(java.io.DataOutputStream out)
  throws IOException
{
  writeTo((OutputStream)out);
}

/**
 * Symmetrical to read UTF
 */
public void writeUTF(String s) throws UTFDataFormatException { byteBuffer.writeUTF(s); }

  /**
   * Determine the utf encoded size for a string.
   */
  public static int utfEncodedSize(String str) { return javax.baja.nre.util.ByteBuffer.utfEncodedSize(str); }
  
  /**
    * Determine the utf encoded size for a character.
    */
   public static int utfEncodedSize(char c) { return javax.baja.nre.util.ByteBuffer.utfEncodedSize(c); }

  /**
   * Changes the logical length held by the wrapped buffer; bytes past the new length are no longer
   * part of the data.
   */
  public void setLength(int j) { byteBuffer.setLength(j); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private javax.baja.nre.util.ByteBuffer byteBuffer;

  /**
   * Hands a new backing array to the wrapped buffer; getBytes then returns the array the wrapped
   * buffer holds.
   */
  public void setBuffer(byte[] b) { byteBuffer.setBuffer(b); }
}
