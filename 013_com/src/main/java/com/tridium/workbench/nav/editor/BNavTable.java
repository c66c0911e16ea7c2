/*
 * A tree table for the nav file editor that draws drag-and-drop feedback and hands transfers to
 * its editor. During a drag, `dragOver` records the row under the pointer in `targetRow`, and
 * `dragExit` or `drop` reset it to -1. Both renderers read `targetRow` on every paint: the header
 * is highlighted while any row is a target, and only the cells of that row take the drop colours.
 * Drops, pastes and deletes are passed on to the owning `BNavFileEditor` and its `txSupport`.
 */
package com.tridium.workbench.nav.editor;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableCellRenderer;
import javax.baja.ui.treetable.TreeTableHeaderRenderer;

/**
 * BNavTable.
 * 
 */
public class BNavTable
         extends BTreeTable
{

//////////////////////////////////////////////////////////////////
// BTreeTable
//////////////////////////////////////////////////////////////////

  static class HeaderRenderer
         extends TreeTableHeaderRenderer
  {
    /**
     * Holds the owning table so each paint reads the current `targetRow` rather than a copied
     * value.
     */
    HeaderRenderer(final BNavTable table) { this.table = table; }
    
    /**
     * Any `targetRow` of 0 or more means a drag is over the table, so every header gets the
     * drop-ok foreground, not just one column.
     */
    public BBrush getForeground(Header h) 
    { 
      // border highlight  
      if (table.targetRow > -1) 
        return Theme.widget().getDropOkForeground(); 
      else 
        return super.getForeground(h); 
    } 

    public BBrush getBackground(Header h) 
    { 
      // border highlight
      if (table.targetRow > -1) 
        return Theme.widget().getDropOkBackground(); 
      else 
        return super.getBackground(h); 
    } 

    private final BNavTable table;
  }
  
  /**
   * Highlights only cells whose row equals `targetRow`; outside a drag `targetRow` is -1, which
   * matches no row index, so cells use the default colours.
   */
  static class CellRenderer
         extends TreeTableCellRenderer
  {
    CellRenderer(BNavTable table) { this.table = table; }
    
    public BBrush getForeground(Cell c) 
    { 
      // foreground highlight  
      if (c.row == table.targetRow) 
        return Theme.widget().getDropOkForeground(); 
      else 
        return super.getForeground(c); 
    } 

    public BBrush getBackground(Cell c) 
    { 
      // background highlight
      if (c.row == table.targetRow) 
        return Theme.widget().getDropOkBackground(); 
      else 
        return super.getBackground(c); 
    } 

    private final BNavTable table;
  }

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }  
  
  /**
   * The no-argument constructor always throws, so a usable table must be built with its editor.
   */
  public BNavTable()
  {
    throw new IllegalStateException();
  }

  /**
   * Both renderers get this table so they can read `targetRow`, and the copy, cut, paste and
   * duplicate commands are switched on.
   */
  public BNavTable(BNavFileEditor editor)
  {
    this.editor = editor;
    setHeaderRenderer(new HeaderRenderer(this));
    setCellRenderer(new CellRenderer(this));
    
    setCopyEnabled(true);
    setCutEnabled(true);
    setPasteEnabled(true);    
    setDuplicateEnabled(true);
  }
   
  // Drag+Drop
  
  public void mouseDragStarted(BMouseEvent event)
  {  
    // A drag starts only if the editor supplies a renderer; the envelope carries just the marker
    // string "navFileEditorNode", and `TransferSupport.insert` looks for that prefix and then
    // reads the dragged nodes from `editor.dragNodes`.
    DragRenderer dr = editor.makeDragRenderer();
    if (dr != null) startDrag(event, TransferEnvelope.make("navFileEditorNode"), dr);
  }
  
  public int dragOver(TransferContext context)
  {
    // `getRowAt` gives -1 when the pointer is not over a row; if the model is empty, `targetRow`
    // stays -1 below, so nothing is highlighted.
    targetRow = getRowAt(context.getY());
    
    // if not onto a row, insert at front
    if (targetRow == -1 && getModel().getRowCount() > 0)
      targetRow = 0;
    
    // Repaint so both renderers pick up the new `targetRow`.
    repaint();

    // The envelope's string form is read here; both the local-node branch and the fall-through
    // return the same value, 16.
    String s = (String)context.getEnvelope().getData(TransferFormat.string);
    if (s.startsWith("navFileEditorNode"))
    // local drag+drop is allowed (from this nav tree table)
      return 16;

    return 16;
  }

  public void dragExit(TransferContext context) 
  {
    // Clearing `targetRow` and repainting removes the highlight when the drag leaves without
    // dropping.
    targetRow = -1;
    repaint();
  }
  
  public CommandArtifact drop(TransferContext context) throws Exception 
  { 
    // The highlight state is cleared first, then the insert is handed to the editor with `false`;
    // a paste through `insertTransferData` passes `true` instead.
    targetRow = -1;
    return editor.insertTransferData(context, false); 
  }
  
  public TransferEnvelope getTransferData() throws Exception 
  { 
    // The envelope is built under the same condition as starting a drag, so it is null whenever
    // the editor has no drag renderer.
    return editor.makeDragRenderer() != null ? 
           TransferEnvelope.make("navFileEditorNode") :
           null;
  }
  
  public CommandArtifact insertTransferData(TransferContext context) throws Exception 
  { 
    return editor.insertTransferData(context, true); 
  }
  
//////////////////////////////////////////////////////////////////
// Command support
//////////////////////////////////////////////////////////////////

  public CommandArtifact removeTransferData(TransferContext context) throws Exception
  { 
    // With `true`, `TransferSupport.doDelete` removes the nodes in `editor.dragNodes`; `doDelete`
    // below passes `false`, so the currently selected rows are removed.
    return editor.txSupport.doDelete(true); 
  }
  
  public CommandArtifact doDelete() throws Exception
  { 
    return editor.txSupport.doDelete(false); 
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  int targetRow = -1;
  BNavFileEditor editor;

  public static final Type TYPE = Sys.loadType(BNavTable.class);
}
