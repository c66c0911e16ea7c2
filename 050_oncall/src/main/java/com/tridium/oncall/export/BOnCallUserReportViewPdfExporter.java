package com.tridium.oncall.export;

import com.tridium.oncall.ui.BOnCallUserReportView;

import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Exports the on-call user report shown in a {@link BOnCallUserReportView}
 * to pdf, using the view's start and end times.
 */
public final class BOnCallUserReportViewPdfExporter extends BPdfExporter implements BIWbViewExporter
{

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /**
   * Type accessor.
   */
  public final Type getType() { return TYPE; }
  
  /**
   * Export the view's current value to pdf as a table.
   */
  public final void export(PdfOp op) throws Exception
  {
    // The op's target must be the user report view; its current value is the component being
    // reported on.
    BOnCallUserReportView view = (BOnCallUserReportView)op.get();
    BOnCallUserReportPdfExporter exporter = new BOnCallUserReportPdfExporter();
    // The view's range replaces the exporter's default range of now to one month ahead.
    exporter.setStart(view.getStart());
    exporter.setEnd(view.getEnd());
    // The view's current value must be a component, or this cast fails.
    exporter.export(op, (BComponent)view.getCurrentValue());
  }
  
///////////////////////////////////////////////////////
// Type 
///////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BOnCallUserReportViewPdfExporter.class);

}
