/*
 * Exports a BBoxAnalyzerView's record log as a text file with extension txt. It wraps the export
 * operation's output stream in a UTF-8 PrintWriter, passes it to the view's writeExport, and then
 * flushes it.
 */
package com.tridium.box.analyzer.ui;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

public final class BBoxAnalyzerViewExporter
    extends BExporter
    implements BIWbViewExporter
{
    public Type getType() 	    { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBoxAnalyzerViewExporter.class);

////////////////////////////////////////////////////////////////
// BIWbViewExporter
////////////////////////////////////////////////////////////////

    public TypeInfo getFileType()
    {
        // The output is registered as a plain text file type.
        return BTextFile.TYPE.getTypeInfo();
    }

    public String getFileExtension()
    {
        return "txt";
    }

    public void export(ExportOp op)
        throws Exception
    {
        // Explicit UTF-8 so the written text does not depend on the platform's default charset.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
        ((BBoxAnalyzerView)op.get()).writeExport(out);
        // Pushes buffered text into the operation's stream; the stream itself is not closed here.
        out.flush();
    }
}
