/*
 * Fills a PDF table from a workbench collection table widget by copying the widget's layout and
 * exposing its table model's rows through a SourceTableModel. Any other widget type leaves the PDF
 * table untouched.
 */
package com.tridium.workbench.pdf;

import com.tridium.pdf.BPdfTable;
import com.tridium.workbench.util.BCollectionTable;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BPdfCollectionTable
        extends BPdfTable
{
    
    ///////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////    
    
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPdfCollectionTable.class);

    
    /**
     * @see com.tridium.pdf.BPdfTable#fromWidget(javax.baja.ui.BWidget, javax.baja.pdf.PdfOp)
     */
    public void fromWidget(BWidget widget, PdfOp op) 
    {
        // Any widget that is not a collection table returns here, so the current layout and model
        // stay as they were.
        if (!(widget instanceof BCollectionTable)) return;
        BCollectionTable ot = (BCollectionTable)widget;

        setLayout(ot.getLayout());
        // The row range starts at the first row and uses the source model's row count as read at
        // the moment of export.
        setModel(new SourceTableModel(this, 
                                      ot.getTable().getModel(),   // source
                                      0,                          // start row
                                      ot.getTable().getModel().getRowCount()));   // end row
    }
    
}
