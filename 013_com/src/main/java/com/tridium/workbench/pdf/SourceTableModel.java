package com.tridium.workbench.pdf;

import com.tridium.pdf.BPdfTable;

import javax.baja.ui.table.TableModel;

/**
 * SourceTableModel gives a PDF table the rows start to end (exclusive)
 * of the model of the table it stands for.
 */
public class SourceTableModel
  extends BPdfTable.Rows
{
  public SourceTableModel(BPdfTable table, TableModel source, int start, int end)
  {
    // Start is inclusive and end exclusive: start 10 and end 20 give ten rows.
    super(source, start, end);
  }
}
