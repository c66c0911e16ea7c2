package javax.baja.pdf;

import javax.baja.file.BDataFile;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPdfExporter is the base of the agents that export an object as a
 * PDF document; subclasses implement export(PdfOp).
 */
public abstract class BPdfExporter
  extends BExporter
{

  /**
   * The file type of the document: a plain data file, since no part of
   * this build registers a PDF file type.
   */
  public TypeInfo getFileType()
  {
    return BDataFile.TYPE.getTypeInfo();
  }

  public String getFileExtension()
  {
    // The extension is given without a leading dot.
    return "pdf";
  }

  /**
   * Export as PDF, on US Letter pages unless op is a PdfOp already.
   */
  public void export(ExportOp op)
    throws Exception
  {
    // A PdfOp passed in keeps its own page size; any other op gets US Letter pages.
    export(PdfOp.make(op));
  }

  /**
   * Write the PDF document of op's target to op's output stream.
   */
  public abstract void export(PdfOp op)
    throws Exception;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPdfExporter.class);
}
