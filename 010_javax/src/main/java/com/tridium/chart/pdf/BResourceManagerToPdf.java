package com.tridium.chart.pdf;

import com.tridium.chart.wb.BResourceManager;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.CommandEvent;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BResourceManagerToPdf is a specialized PDF exporter. This implementation
 * specifically supports the export of BResourceManager views to PDF format.
 *
 */
public class BResourceManagerToPdf
  extends BPdfExporter
  implements BIWbViewExporter
{

////////////////////////////////////////////////////////////////
// Export
////////////////////////////////////////////////////////////////

  /**
   * Export the proxied object.
   *
   * @param pdf contains information to facilitate the document generation
   * process.
   * @throws Exception
   */
  public void export(PdfOp pdf)
    throws Exception
  {
    // The document size follows the page width and height held by the PdfOp.
    PdfDocument doc =
      new PdfDocument(
        pdf.getOutputStream(),
        pdf.getWidth(),
        pdf.getHeight());

    BObject obj = pdf.get();

    BResourceManager resourceManager = null;
    BPdfChartPane sysChart = null;
    BPdfChartPane pieChart = null;
	BPdfFlowPane pdfDoc = null;

    // Objects other than BResourceManager produce no content, and the refresh below is skipped.
    if(obj instanceof BResourceManager)
    {
      resourceManager = (BResourceManager)obj;
      sysChart = new BPdfChartPane();
      // fromWidget takes the model from the view's chart, so the view shows empty charts until the
      // refresh below.
      sysChart.fromWidget(resourceManager.getSysChart(), pdf);

      pieChart = new BPdfChartPane();
      pieChart.fromWidget(resourceManager.getPieChart(), pdf);

      pdfDoc = new BPdfFlowPane();
      pdfDoc.add(null, sysChart);
      // A label holding one space separates the two charts.
      pdfDoc.add(null, new BLabel(" "));
      pdfDoc.add(null, pieChart);
      pdfDoc.setupPane();

      // The flow pane is laid out by setupPane before rendering.
      new BWidgetToPdf().renderDocument(pdfDoc, doc, pdf);

      // Refreshing the workbench view restores the data taken from its charts during the copy.
      resourceManager.getWbShell().getRefreshCommand().doInvoke(new CommandEvent(null));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * public static final Type for BResourceManagerToPdf
   */
  public static final Type TYPE;

  /**
   * public Type getType() method.
   */
  public Type getType() { return TYPE; }

  static
  {
    TYPE = Sys.loadType(BResourceManagerToPdf.class);
  }

}
