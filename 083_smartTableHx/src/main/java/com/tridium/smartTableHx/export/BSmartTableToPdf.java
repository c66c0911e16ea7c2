/*
 * Renders a smart table to a PDF page. export reads the BExportData and its resolved BPdfStyle
 * from the op, then sizes the document from the style's page dimensions. One flow pane stacks four
 * items: a header grid holding the style image and the current time, the table title, a blank
 * spacer, and a BTable fed by the inner Model. BWidgetToPdf then draws that pane. Model reads
 * cells straight from the export data's table contents and caps the row count.
 */
package com.tridium.smartTableHx.export;

import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BPdfGridPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;
import com.tridium.smartTableHx.TableContents;
import com.tridium.sys.Nre;

import javax.baja.gx.BImage;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * BSmartTableToPdf is responsible for generating a pdf file.
 *
 */
public class BSmartTableToPdf
  extends BPdfExporter
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTableToPdf.class);

  ////////////////////////////////////////////////////////////////
  // Export
  ////////////////////////////////////////////////////////////////

  public void export(PdfOp op) throws Exception
  {
    BExportData pdfData = (BExportData)op.get();
    BPdfStyle pdfStyle  = pdfData.getResolvedStyle();

    // page size is given in inches, the document works in points (72 per inch)
    int docHeight = (int) (pdfStyle.getPageHeight() * 72);
    int docWidth  = (int) (pdfStyle.getPageWidth() * 72);

    // Landscape swaps the two sizes: 8.5 by 11 inches gives 612 by 792 points, so width becomes
    // 792 and height 612.
    if (pdfData.getLandscape())
    {
      int temp  = docHeight;
      docHeight = docWidth;
      docWidth  = temp;
    }
    PdfDocument doc = new PdfDocument(op.getOutputStream(),
                                      docWidth,
                                      docHeight);

    Model model = new Model(pdfData, op);

    BTable t = new BTable(model);

    BLabel tableTitle = new BLabel(pdfData.getTableTitleDisplay());
    tableTitle.setHalign(BHalign.left);
    tableTitle.setFont(pdfStyle.getTitle().getFont());
    tableTitle.setForeground(pdfStyle.getTitle().getForegroundColor().toBrush());
    tableTitle.setBackground(pdfStyle.getTitle().getBackgroundColor().toBrush());

    BPdfFlowPane fp = new BPdfFlowPane();

    BPdfGridPane gp = new BPdfGridPane();
    gp.setColumnCount(1);
    gp.setHalign(BHalign.make(0));

    // Off a Workstation host an empty label takes the image's place, so the grid's first cell is
    // still filled and the clock stays second.
    if (SKIP_IMAGES)
    {
      gp.add(null, new BLabel());
    }
    else
    {
      gp.add(null, new BLabel(pdfStyle.getImage()));
    }

    // The clock text is the current time, formatted with the op as context and wrapped in
    // parentheses.
    BLabel clock = new BLabel("(" + Clock.time().toString(op) + ')', pdfStyle.getClock().getFont());
    clock.setForeground(pdfStyle.getClock().getForegroundColor().toBrush());
    clock.setBackground(pdfStyle.getClock().getBackgroundColor().toBrush());

    gp.add(null, clock);

    fp.add(null, gp);
    fp.add(null, tableTitle);

    fp.add(null, new BLabel());

    fp.add(null, t);

    // Setup runs once all four children are in place, before rendering walks the pane.
    fp.setupPane();

    BWidgetToPdf generator = new BWidgetToPdf();
    generator.renderDocument(fp, doc, op);
  }

  class Model extends TableModel
  {
    public int getRowCount() {
      // Rows beyond MAX_EXPORT_RESULT_SIZE are left out of the table; for example, 30000 rows with
      // the 25000 default show only the first 25000.
      int rowSize = pdfData.getTableContents().tr.size();
      if(rowSize > MAX_EXPORT_RESULT_SIZE)
        rowSize = MAX_EXPORT_RESULT_SIZE;
      return rowSize; }
    public int getColumnCount() {
      int colSize = pdfData.getTableContents().columns.td.size();
      // With no header cells, the column count comes from the first row, when there is one.
      if(colSize == 0 && pdfData.getTableContents().tr.size() > 0)
        colSize = ((TableContents.Tr)pdfData.getTableContents().tr.get(0)).td.size();
      return colSize;
    }
    public Object getValueAt(int row, int col) {
      return ((TableContents.Td)((TableContents.Tr) pdfData.getTableContents().tr.get(row)).td.get(col)).text; }
    public BImage getRowIcon(int row)
    {
        TableContents.Tr tr = (TableContents.Tr)pdfData.getTableContents().tr.get(row);
        // Only the last icon in the row's array is drawn. No icon is drawn when the row has none
        // or when images are skipped.
        return (tr.icons == null || SKIP_IMAGES) ? null : tr.icons[tr.icons.length - 1];
    }
    public String getColumnName(int col) {
      // With no header cells, every column name is empty.
      return pdfData.getTableContents().columns.td.size() > 0 ? ((TableContents.Td)pdfData.getTableContents().columns.td.get(col)).text : ""; }

    public Model(BExportData pdfData, Context cx)
    {
      super();
      this.pdfData = pdfData;
      this.cx = cx;
    }

    private BExportData pdfData;
    private Context cx;
  }
  /**
   * The niagara.query.maxPdfExportResultSize system property sets the row cap; without it, the
   * default depends on whether the host model is Workstation.
   */
  public static final int MAX_EXPORT_RESULT_SIZE =
          Integer.getInteger("niagara.query.maxPdfExportResultSize", Nre.getHostModel().equals("Workstation") ? 25000 : 0);
  public static final boolean SKIP_IMAGES = !Nre.getHostModel().equals("Workstation");
}
