package com.tridium.history.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

/**
 * HistoryOutput is the base class for writing history records to an
 * output stream.  Use this class if you want to write a fixed
 * object rather than multiple typed objects like a Baja Object Output.
 * Inputs written with HistoryOutput can be read with HistoryInput.
 *
 */
public abstract class HistoryOutput
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  public static final int MARKER1 = 0x60;
  /**
   * Must equal the HistoryInput markers, which are checked after every record.
   */
  public static final int MARKER2 = 0x0d;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Create a history output.
   */
  public HistoryOutput(DataOutput out)
  {
    this(null, out);
  }

  /**
   * Create a history output with a type.  The type is optional.
   * It is written to the stream if the output is closed before
   * any object is written.  Otherwise the type is derived from
   * the first write() call and written to the stream.
   */
  public HistoryOutput(Type type, DataOutput out)
  {
    // The constructor type is used only if close() runs before any write.
    this.objType = type;
    this.out = out;
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////
  
  /**
   * Write the header if needed, then the end-of-stream marker,
   * and flush the underlying data source.
   */
  public void close()
  {
    try
    {
      // Closing without any write still emits a header so readers can get the type. With no type,
      // writeHeader throws, the exception is ignored here, and nothing is written.
      if (!headerWritten) writeHeader(objType);
      // False is the end-of-stream flag that makes HistoryInput.read() return null.
      out.writeBoolean(false);
      flush();
    }
    catch(Exception e)
    {
    }
  }  
  
  /**
   * Write the specified object.  The type of the first object
   * written is written to the stream as well.
   */
  public final void write(BObject obj) throws IOException
  {
    // The header takes the type of the first object. Later objects are not checked against it.
    if (!headerWritten) writeHeader(obj.getType());

    // Record layout is: true, the record body, 0x60, 0x0d.
    out.writeBoolean(true);
    doWrite(out, obj);
    out.writeByte(MARKER1);
    out.writeByte(MARKER2);
  }

  /**
   * Write the object type from the object that is first written
   * to the stream.  The type can also be derived from a constructor.
   */
  private final void writeHeader(Type type)
    throws IOException
  {
    if (headerWritten) return;
    
    // The type is stored before the null check, so a null type replaces any earlier one.
    this.objType = type;

    if (type == null)
      throw new BajaRuntimeException("Object type required.");
    
    String ts = type.getTypeSpec().encodeToString();
    out.writeUTF(ts);

    doWriteHeader(out);
    
    // Set last, so a failed header write leaves the flag false.
    headerWritten = true;
  }

  /**
   * Internal implementation of the header that will be written
   * on the first object written.
   */
  protected void doWriteHeader(DataOutput out)
    throws IOException
  {
  }
  
  /**
   * Internal implementation of the object write.
   */
  protected abstract void doWrite(DataOutput out, BObject obj)
    throws IOException;
  
  /**
   * Flush the underlying data source if it is an output stream.
   */
  public void flush() throws IOException
  {
    // DataOutput implementations that are not OutputStreams are not flushed.
    if (out instanceof OutputStream) ((OutputStream)out).flush();
  }
  
////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////
  
  private Type objType;
  private DataOutput out;
  private boolean headerWritten = false;
}
