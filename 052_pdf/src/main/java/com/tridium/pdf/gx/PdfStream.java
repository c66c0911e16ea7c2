package com.tridium.pdf.gx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/* ----------------------------------------------------------------
 * PdfStream
 * ---------------------------------------------------------------- */

/** 
  * PdfStream is a PDF format stream object which identifies a sequence of
  * bytes with compression possibly enabled.
  */
public class PdfStream
  extends PdfObject
{

  /* ----------------------------------------------------------------
   * Output
   * ---------------------------------------------------------------- */

  public void print(byte value)
    throws IOException
  {
    // In debug mode, bytes skip the deflater and go to the buffer uncompressed.
    if( debug )
      byteArray.write(value);
    else
      deflater.write(value);
  }
  
  public void print(byte[] value)
    throws IOException
  {
    if( debug )
      byteArray.write(value);
    else
      deflater.write(value);
  }
  
  public void print(String value)
    throws IOException
  {
    // getBytes() uses the platform charset; drawString passes its text as byte[] to avoid that.
    if( debug )
      byteArray.write(value.getBytes());
    else
      deflater.write(value.getBytes());
  }
  
  public void println(String value)
    throws IOException
  {
    // Lines end with a single LF.
    print(value + '\n');
  }
  
  /**
   * Convert the PdfObject to its PDF equivalent using the original document's
   * identifier to associate the object with the PDF document.
   */
  public void toPdf()
    throws IOException
  {
    // get parent document
    PdfDocument pdf = getParent();
    
    if( !debug )
    {
      // The deflater must be closed before the buffer is read, or compressed data is lost. After
      // toPdf, further prints fail.
      deflater.flush();
      deflater.close();
    }
    
    byte[] a = byteArray.toByteArray();
    
    // stream objects refer to itself for its offset
    pdf.markOffset(getObjectId());
    
    // start of object
    pdf.writeln("" + getObjectId() + ' ' + getGenerationNum() + ' ' + "obj");

    // write dictionary describing stream and compression type
    pdf.write("<< /Length " + a.length);

    // The Filter entry goes with compressed content only, so that debug output stays readable.
    if( !debug )
      pdf.write("/Filter/FlateDecode");
      
    pdf.write(" >>");
    pdf.writeln("stream");

    // write content stream
    pdf.write(a);
    
    // The leading newline separates the data from the endstream keyword; the /Length value above
    // does not count it.
    pdf.writeln("\n" + "endstream");
    
    // end of object
    pdf.writeln("endobj");
  }
  

  /* ----------------------------------------------------------------
   * Local Functions 
   * ---------------------------------------------------------------- */

  /**
   * Creates a stream object belonging to the given parent PDF document.
   */
  public PdfStream(PdfDocument parent, int objectId, int genId)
  {
    super(parent, objectId, genId);

    init();

    byteArray = new ByteArrayOutputStream();

    // At construction debug is always false, so this NO_COMPRESSION branch runs only if a subclass
    // changes init.
    if( debug )
      deflater = new DeflaterOutputStream(byteArray, new Deflater(Deflater.NO_COMPRESSION));
    else
      deflater = new DeflaterOutputStream(byteArray);
  }

  /* ----------------------------------------------------------------
   * Protected Fields
   * ---------------------------------------------------------------- */

  protected boolean debug;

  protected ByteArrayOutputStream byteArray;

  protected DeflaterOutputStream deflater;

  private final void init()
  {
    debug = false;
  }
}
