package com.tridium.pdf;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BPdfFlowPane stacks its child widgets top to bottom, each at its
 * preferred height and the pane's full width. It is the page body of a
 * PDF document: getToFit splits it into page-high pieces.
 */
public class BPdfFlowPane
  extends BWidget
  implements BIPdfWidget
{

////////////////////////////////////////////////////////////////
// BIPdfWidget
////////////////////////////////////////////////////////////////

  /**
   * Fill the pane with the PDF forms of the widget's children; children
   * without one are left out.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
    BWidget[] kids = widget.getChildWidgets();
    for (int i=0; i<kids.length; ++i)
    {
      BWidget w = PdfUtil.getWidget(kids[i], op);
      if (w == null) continue;
      // A widget that is its own PDF form is copied, so the live widget stays in its own parent.
      if (w == kids[i]) w = (BWidget)w.newCopy();
      add(null, w);
    }
    // Sizes are set once all children are in.
    setupPane();
  }

  /**
   * Move the leading children whose preferred heights add up to no more
   * than height into a new pane and return it. When even the first child
   * is too high, a PDF widget child is asked for a piece of itself;
   * otherwise null is returned.
   */
  public BWidget getToFit(double height)
  {
    // Heights are recomputed first, so children added or split since the last layout are measured
    // right.
    computePreferredSize();
    BWidget[] kids = getChildWidgets();
    double used = 0;
    int n = 0;
    // Greedy from the top: with heights 30, 50 and 40 and a height of 100, n is 2 (80), since a
    // third would make 120.
    while (n < kids.length && used + kids[n].getPreferredHeight() <= height)
    {
      used += kids[n].getPreferredHeight();
      n++;
    }

    BPdfFlowPane piece = new BPdfFlowPane();
    if (n == 0)
    {
      // A too-high first child that cannot split leaves the pane whole, and null is returned.
      if (kids.length == 0 || !(kids[0] instanceof BIPdfWidget)) return null;
      BWidget part = ((BIPdfWidget)kids[0]).getToFit(height);
      if (part == null) return null;
      // The split-off part goes to the new piece; the rest stays as this pane's first child.
      piece.add(null, part);
    }
    else
    {
      // everything fits: nothing to split off
      if (n == kids.length) return null;
      // kids was read before any removal, so the indices still point at the right children.
      for (int i=0; i<n; ++i)
      {
        // Removed before it is added, since a widget has one parent.
        remove(kids[i]);
        piece.add(null, kids[i]);
      }
    }
    piece.setupPane();
    return piece;
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Compute the sizes of the children and lay them out at the pane's
   * preferred size; call once all children are added.
   */
  public void setupPane()
  {
    computePreferredSize();
    // Keeps the pane's position and sets its size to the preferred size.
    setBounds(getX(), getY(), getPreferredWidth(), getPreferredHeight());
    doLayout(getChildWidgets());
  }

  /**
   * As wide as the widest child and as high as all children together.
   */
  public void computePreferredSize()
  {
    BWidget[] kids = getChildWidgets();
    double w = 0, h = 0;
    for (int i=0; i<kids.length; ++i)
    {
      kids[i].computePreferredSize();
      w = Math.max(w, kids[i].getPreferredWidth());
      h += kids[i].getPreferredHeight();
    }
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    double y = 0;
    for (int i=0; i<kids.length; ++i)
    {
      double h = kids[i].getPreferredHeight();
      // Every child gets the pane's full width, not its own preferred width.
      kids[i].setBounds(0, y, getWidth(), h);
      y += h;
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPdfFlowPane.class);
}
