package com.tridium.history.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * HistoryInput is the base class for reading BObjects from an input stream
 * that are history records (including old style records).  Use this interface
 * to read data written by HistoryOutput.  It is designed so that only on
 * type of object is listed in the stream.
 *
 */
public abstract class HistoryInput
{
  
  /**
   * Must equal the HistoryOutput markers. Every record is followed by these two bytes.
   */
  public static final int MARKER1 = 0x60;
  public static final int MARKER2 = 0x0d;

  /**
   * Create a HistoryInput for an unknown object or a stream of objects.
   * The first HistoryInput.read() will read the header and get the type
   * information.
   */
  public HistoryInput(DataInput in)
  {
    this.in = in;
  }
  
  /**
   * Return the type of object in this stream.
   */
  public Type getObjectType() throws IOException
  {
    // The header is read lazily, on the first call that needs the type.
    if (!headerRead) readHeader();
    return type;
  }
  
  /**
   * Close the underlying data source if it is an input stream.
   */
  public void close()
  {
    if (in instanceof InputStream)
    {
      // Errors while closing are ignored.
      try { ((InputStream)in).close(); } catch(Exception e) { }
    }
  }

  /**
   * Read the next record from the input stream.  If the end of the
   * stream has been reached, return null.  If the object was not written
   * in a way that can be read correctly, an IOException will be thrown.
   */
  public final BObject read() throws IOException
  {
    if (!headerRead) readHeader();

    // A leading boolean says whether a record follows. False marks the end of the stream and is
    // returned as null.
    if (in.readBoolean()) // has object
    {
      BObject obj = doRead(in);
      // The trailing markers check that doRead consumed exactly the record's bytes. On a mismatch
      // the stream is closed and an IOException is thrown.
      if (in.readByte() != MARKER1) corrupt();
      if (in.readByte() != MARKER2) corrupt();
      return obj;
    }
    else return null;
  }
  
  /**
   * Hook to read additional header data after the object type.
   */
  protected void doReadHeader(DataInput in)
    throws IOException
  {
  }

  /**
   * Internal read implementation.
   */
  protected abstract BObject doRead(DataInput in)
    throws IOException;
  

  /**
   * Read the object type header of an object stream.
   */
  private final void readHeader() throws IOException
  {
    if (headerRead) return;
    // The header is the type spec as a UTF string, followed by any subclass header.
    String ts = in.readUTF();
    type = ((BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(ts)).getResolvedType();
    doReadHeader(in);
    // The flag is set only after the whole header has been read.
    headerRead = true;
  }

  /**
   * Signal corruption of the input stream.
   */
  private final void corrupt() throws IOException
  {
    if (in instanceof InputStream)
    {
      try { ((InputStream)in).close(); } catch(Exception e) { }
    }
    throw new IOException("Stream corrupted.");
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////
  
  private Type type;
  private DataInput in;
  private boolean headerRead = false;
}
