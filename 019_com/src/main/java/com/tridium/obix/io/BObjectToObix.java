/*
 * Exports the object an ExportOp points at as an oBIX XML document written to the op's output
 * stream. The extension and file type it reports mark that output as an obix file.
 */
package com.tridium.obix.io;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BObixFile;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObjectToObix is used to convert a BObject into an
 * Obix object graph and output it as an XML document.
 */
public class BObjectToObix
    extends BExporter
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObjectToObix.class);

    public Type getType() { return TYPE; }

    @Override
  public void export(ExportOp op) throws Exception
  {
    // The op's ord, rendered in the op's own context, goes to the encoder with the output stream;
    // the prolog is written before encoding and commit is called only after the whole graph is
    // encoded.
    ObixEncoder encoder = new ObixEncoder("", op.getOrd().toString(op), op.getOutputStream());
    encoder.getWriter().prolog();
    encoder.encode(op);
    encoder.commit();
  }

  @Override
  public String getFileExtension()
  {
    return "obix";
  }

  @Override
  public TypeInfo getFileType()
  {
    return BObixFile.TYPE.getTypeInfo();
  }

}
