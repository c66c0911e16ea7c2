package com.tridium.pdf;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BPdfGridPane is a grid pane in a PDF document: its children are laid
 * out in rows of getColumnCount() cells, and getToFit splits whole
 * rows off the top.
 */
public class BPdfGridPane
  extends BGridPane
  implements BIPdfWidget
{

////////////////////////////////////////////////////////////////
// BIPdfWidget
////////////////////////////////////////////////////////////////

  /**
   * Take the grid settings of a grid pane and the PDF forms of the
   * widget's children; children without one are left out.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
    if (widget instanceof BGridPane)
    {
      BGridPane g = (BGridPane)widget;
      setColumnCount(g.getColumnCount());
      setColumnGap(g.getColumnGap());
      setRowGap(g.getRowGap());
      setHalign(g.getHalign());
      setValign(g.getValign());
    }
    BWidget[] kids = widget.getChildWidgets();
    for (int i=0; i<kids.length; ++i)
    {
      BWidget w = PdfUtil.getWidget(kids[i], op);
      if (w == null) continue;
      // A widget returned as is still belongs to the source widget, so this pane adds a copy and
      // leaves the source's own child in place.
      if (w == kids[i]) w = (BWidget)w.newCopy();
      add(null, w);
    }
  }

  /**
   * Move the leading rows whose heights (the highest cell of each, and
   * the gaps) add up to no more than height into a new grid pane and
   * return it; null if all rows fit or not even the first one does.
   */
  public BWidget getToFit(double height)
  {
    BWidget[] kids = getChildWidgets();
    // A column count of zero or less is treated as one, so the loop always moves forward and rows
    // are counted whole.
    int cols = Math.max(1, getColumnCount());
    double used = 0;
    int rows = 0;
    for (int start=0; start<kids.length; start+=cols)
    {
      double rowHeight = 0;
      for (int i=start; i<Math.min(start + cols, kids.length); ++i)
      {
        // Each cell's preferred size is computed first, so the row height comes from current
        // values.
        kids[i].computePreferredSize();
        rowHeight = Math.max(rowHeight, kids[i].getPreferredHeight());
      }
      // The row gap lies only between rows. For example, rows of 20 and 30 with a gap of 5 take
      // 55.
      double next = used + (rows > 0 ? getRowGap() : 0) + rowHeight;
      if (next > height) break;
      used = next;
      rows++;
    }
    // The last row may be short, so n is capped at the number of children.
    int n = Math.min(rows * cols, kids.length);
    if (n == 0 || n == kids.length) return null;

    BPdfGridPane piece = new BPdfGridPane();
    piece.setColumnCount(getColumnCount());
    piece.setColumnGap(getColumnGap());
    piece.setRowGap(getRowGap());
    piece.setHalign(getHalign());
    piece.setValign(getValign());
    for (int i=0; i<n; ++i)
    {
      // Each child is taken out of this pane before it is added to the piece. The rows left behind
      // keep their order.
      remove(kids[i]);
      piece.add(null, kids[i]);
    }
    return piece;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPdfGridPane.class);
}
