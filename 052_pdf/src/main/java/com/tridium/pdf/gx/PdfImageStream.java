package com.tridium.pdf.gx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/* ----------------------------------------------------------------
 * PdfImageStream
 * ---------------------------------------------------------------- */

/**
  * PdfImageStream is an image XObject: 8 bit RGB samples, row by row, with
  * a one bit stencil mask (one byte-aligned row per image row) in a second
  * object, where a set bit leaves the page unpainted.
  */
public class PdfImageStream
  extends PdfStream
{

  /**
   * Creates an image stream whose mask is written as object maskId.
   */
  public PdfImageStream(PdfDocument parent, int objectId, int genId, int maskId)
  {
    super(parent, objectId, genId);
    this.maskId = maskId;
  }

  /**
   * Append one byte (eight pixels) of the mask.
   */
  public void mask(byte bits)
  {
    maskBytes.write(bits);
  }

  /**
   * Set the size of the image in pixels.
   */
  public void setImageSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public int getImageWidth() { return width; }

  public int getImageHeight() { return height; }

  /**
   * Write the image object and its mask object.
   */
  public void toPdf()
    throws IOException
  {
    PdfDocument pdf = getParent();

    // The deflater must be flushed and closed before byteArray is read, so that the whole
    // compressed image is in it and /Length counts every byte of it.
    deflater.flush();
    deflater.close();
    byte[] a = byteArray.toByteArray();

    // Record where this object starts, for the cross reference table; each entry there must point
    // at the "<id> <gen> obj" line.
    pdf.markOffset(getObjectId());
    pdf.writeln("" + getObjectId() + ' ' + getGenerationNum() + " obj");
    pdf.write("<< /Type/XObject/Subtype/Image/Width " + width + "/Height " + height);
    pdf.write("/ColorSpace/DeviceRGB/BitsPerComponent 8");
    // The mask is a separate object, written below in this same call, so maskId must not be used
    // by any other object of the document.
    pdf.write("/Mask " + maskId + " 0 R");
    pdf.write("/Length " + a.length + "/Filter/FlateDecode >>");
    pdf.writeln("stream");
    pdf.write(a);
    // The newline before endstream is not part of the data and is not counted in /Length.
    pdf.writeln("\n" + "endstream");
    pdf.writeln("endobj");

    // The mask goes out uncompressed, with no /Filter. Each row takes (width + 7) / 8 bytes, so a
    // 3 x 2 image needs a mask of 2 bytes.
    byte[] m = maskBytes.toByteArray();
    pdf.markOffset(maskId);
    // The mask object always has generation 0.
    pdf.writeln("" + maskId + " 0 obj");
    pdf.write("<< /Type/XObject/Subtype/Image/Width " + width + "/Height " + height);
    pdf.write("/ImageMask true/Length " + m.length + " >>");
    pdf.writeln("stream");
    pdf.write(m);
    pdf.writeln("\n" + "endstream");
    pdf.writeln("endobj");
  }

  private int maskId;
  private int width;
  private int height;
  private ByteArrayOutputStream maskBytes = new ByteArrayOutputStream();
}
