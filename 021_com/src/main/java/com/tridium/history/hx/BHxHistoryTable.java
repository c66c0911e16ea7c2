/*
 * Renders a history table as a px view for an Hx request whose target is either a history or a
 * history extension. Each of write, update and process rebuilds the same widget tree from scratch:
 * a view binding set to the history's absolute ord, a BHistoryTable holding that binding, and a
 * light-gray border pane around the table. The pane is wrapped in a BHxHistoryChartPxView and a
 * BHxPxView, and the call is passed on under a child op named "table". No state is kept between
 * calls; the single shared INSTANCE only carries behavior.
 */
package com.tridium.history.hx;

import com.tridium.history.ui.BHistoryTable;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * BHxHistoryTable renders a history table for a history
 * or history extension as a px view.
 */
public class BHxHistoryTable
  extends BHxPxWidget
{
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final BHxHistoryTable INSTANCE = 
    new BHxHistoryTable();

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxHistoryTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a handler
   */
  protected BHxHistoryTable()
  {
  }

////////////////////////////////////////////////////////////////
// BHxWidget
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BWbViewBinding wvb = new BWbViewBinding();
    // A history extension is resolved to its history first; if the target is neither type, the
    // binding's ord is left unset.
    if (op.get() instanceof BIHistory)
      wvb.setOrd(((BIHistory)op.get()).getAbsoluteOrd());
    else if (op.get() instanceof BHistoryExt)
      wvb.setOrd(((BHistoryExt)op.get()).getHistory().getAbsoluteOrd());
    
    BHistoryTable t = new BHistoryTable();
    // The binding is added to the table under a null name.
    t.add(null, wvb);

    BBorderPane bp = new BBorderPane();
    bp.setContent(t);
    bp.setFill(BBrush.makeSolid(BColor.lightGray));
    
    // Because the chart px view is built from a widget rather than xml, its generateXml encodes
    // this border pane as px on each request.
    BHxPxView view = new BHxPxView(new BHxHistoryChartPxView(bp));
    
    // The child op uses the same "table" name as update and process, so the three paths address
    // the same target.
    view.write(op.make("table", new OrdTarget(op, bp)));
  }

  /**
   * The cell-level write and update hooks do nothing for this widget.
   */
  public void write(int row, int col, HxOp op)
    throws Exception
  {
  }

  public void update(HxOp op)
    throws Exception
  {
    // This repeats the tree built in write, so a change to the table's layout or fill must be made
    // in all three methods.
    BWbViewBinding wvb = new BWbViewBinding();
    if (op.get() instanceof BIHistory)
      wvb.setOrd(((BIHistory)op.get()).getAbsoluteOrd());
    else if (op.get() instanceof BHistoryExt)
      wvb.setOrd(((BHistoryExt)op.get()).getHistory().getAbsoluteOrd());
    
    BHistoryTable t = new BHistoryTable();
    t.add(null, wvb);     

    BBorderPane bp = new BBorderPane();
    bp.setContent(t);
    bp.setFill(BBrush.makeSolid(BColor.lightGray));
    
    BHxPxView view = new BHxPxView(new BHxHistoryChartPxView(bp));
    
    view.update(op.make("table", new OrdTarget(op, bp)));
  }

  public void update(int row, int col, boolean row_remove, HxOp op)
    throws Exception
  {
  }

  /**
   * Go process this navigation.
   */
  public boolean process(HxOp op) throws Exception
  {
    // Only an empty path is offered to the px view; if it returns false, or the path is non-empty,
    // control falls through to the poll and the superclass.
    if (op.getPath().equals(""))
    {
      BWbViewBinding wvb = new BWbViewBinding();
      if (op.get() instanceof BIHistory)
        wvb.setOrd(((BIHistory)op.get()).getAbsoluteOrd());
      else if (op.get() instanceof BHistoryExt)
        wvb.setOrd(((BHistoryExt)op.get()).getHistory().getAbsoluteOrd());
      
      BHistoryTable t = new BHistoryTable();
      t.add(null, wvb);

      BBorderPane bp = new BBorderPane();
      bp.setContent(t);
      bp.setFill(BBrush.makeSolid(BColor.lightGray));
      
      BHxPxView view = new BHxPxView(new BHxHistoryChartPxView(bp));
      
      if (view.process(op.make("table", new OrdTarget(op, bp)))) return true;
    }
    
    // Reached for non-empty paths and for any op the px view did not handle.
    BHxHistoryChart.triggerPoll(op);
    return super.process(op);
  }

}
