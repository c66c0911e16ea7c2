/*
 * Concrete table exporter for workbench views: the inherited export renders whatever
 * getHistoryTable returns, and here that is the op's object cast to BHistoryTable.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryTable;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Converts a BHistoryTable history to pdf
 */
public class BHistoryTableToPdf extends BAbstractHistoryTableToPdf implements BIWbViewExporter {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }

  /**
   * Return an instance of history table.
   */
  protected BHistoryTable getHistoryTable(PdfOp op)
  {
    // A null object passes through the cast unchanged. Any non-table object throws
    // ClassCastException here.
    return (BHistoryTable) op.get();
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryTableToPdf.class);
}
