package com.tridium.pdf.gx;

import java.io.IOException;

/* ----------------------------------------------------------------
 * PdfObject
 * ---------------------------------------------------------------- */

/**
  * PdfObject is an indirect object of a PDF document: it has an object
  * number and a generation number ("12 0 obj ... endobj") and writes
  * itself into its parent document with toPdf.
  */
public abstract class PdfObject
{

  /**
   * Creates an object of the given parent document.
   */
  public PdfObject(PdfDocument parent, int objectId, int genId)
  {
    this.parent = parent;
    this.objectId = objectId;
    this.genId = genId;
  }

  /**
   * The document this object belongs to.
   */
  public PdfDocument getParent()
  {
    return parent;
  }

  /**
   * The object number, unique in the document and starting at 1.
   */
  public int getObjectId()
  {
    return objectId;
  }

  /**
   * The generation number; 0 for a newly written document.
   */
  public int getGenerationNum()
  {
    return genId;
  }

  /**
   * The indirect reference to this object, for example "12 0 R".
   */
  public String getReference()
  {
    // For object 12 with generation 0 this gives "12 0 R". Pages, contents and image resources
    // name objects in this form.
    return "" + objectId + ' ' + genId + " R";
  }

  /**
   * Write the object into its parent document.
   */
  public abstract void toPdf()
    throws IOException;

  /**
   * Set once in the constructor and never changed afterwards.
   */
  private PdfDocument parent;
  private int objectId;
  private int genId;
}
