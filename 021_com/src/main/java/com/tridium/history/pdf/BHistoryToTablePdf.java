/*
 * Supplies the table for the inherited table export when the op's object is a history or a history
 * extension. An extension's history is found by resolving a "history:" ord made from the
 * extension's absolute ord and its config id. The history is then loaded into a new BHistoryTable,
 * with a context that adds the syncHistoryLoad facet to the op.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryTable;

import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Converts a BIHistory or BHistoryExt object to a pdf table
 */
public class BHistoryToTablePdf extends BAbstractHistoryTableToPdf {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Return an instance of history table.
   */
  protected BHistoryTable getHistoryTable(PdfOp op)
  {
    BObject obj = op.get();
    BIHistory hist = null;
    if (obj instanceof BIHistory)
      hist = (BIHistory) obj;
    else if (obj instanceof BHistoryExt)
    {
      BHistoryExt histExt = (BHistoryExt) obj;
      // The extension is leased with depth 1 before its config is read for the history id.
      histExt.lease(1);
      // The resolved target of "<absolute ord>|history: <id>" is cast to BIHistory.
      hist = (BIHistory) BOrd.make(histExt.getAbsoluteOrd(),
          "history: " + histExt.getHistoryConfig().getId()).resolve().get();
    }

    // Any other object type reaches here with hist null, and export receives null.
    if (hist == null)
      return null;

    BHistoryTable ht = new BHistoryTable();
    // The BasicContext wraps the op and adds syncHistoryLoad=true for this load.
    ht.loadValue((BObject) hist,
                  new BasicContext( op, BFacets.make( "syncHistoryLoad", true ) ) );
    return ht;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryToTablePdf.class);
}
