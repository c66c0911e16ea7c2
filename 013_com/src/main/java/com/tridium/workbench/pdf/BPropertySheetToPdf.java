/*
 * Exports the component shown in a workbench component view as a PDF page. The page has three
 * left-aligned title lines (display name, type and slot path), a blank spacer and a two-column
 * table of the non-hidden properties. The export builds a Model snapshot of property names and
 * value strings and wraps it in a BTable. It then stacks all of these in a PDF flow pane and hands
 * the pane to a widget renderer, which writes into the operation's output stream. The Model is
 * filled once when it is constructed, so later property changes do not reach the table.
 */
package com.tridium.workbench.pdf;

import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import java.util.ArrayList;

import javax.baja.gx.BFont;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BIWbViewExporter;
import javax.baja.workbench.view.BWbComponentView;

/**
 *  Transform a PropertySheet into a PDF file. 
 */
public class BPropertySheetToPdf
    extends BPdfExporter
    implements BIWbViewExporter
{ 
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertySheetToPdf.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.pdf.BPdfExporter#export(javax.baja.pdf.PdfOp)
   */
  public void export(PdfOp op)
    throws Exception
  {
    // The page size comes from the export operation, and the document writes straight into the
    // operation's output stream.
    PdfDocument pd = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    
    // The operation's target must be a component view whose current value is a property container.
    // Any other object fails one of these casts with a ClassCastException.
    BIPropertyContainer propContainer = (BIPropertyContainer)((BWbComponentView)op.get()).getCurrentValue();
    
    Model m = new Model(this, propContainer, op);
    BTable t = new BTable(m); 

    String propSheetTitle = propContainer.getDisplayName(op);
    BLabel titleLabel1 = new BLabel(propSheetTitle);
    titleLabel1.setHalign(BHalign.left);
    // The title font spec is read from the pdf lexicon, so it can change without a code change.
    titleLabel1.setFont(BFont.make(lex.getText("pdf.propertySheetToPdf.font")));
    
    BLabel titleLabel2 = new BLabel(propContainer.getType().toString());
    titleLabel2.setHalign(BHalign.left);
    
    // A container that is not a component has no slot path, so the third title line stays an empty
    // label.
    String comp = "";
    if (propContainer instanceof BComponent)
    {
      comp = ((BComponent)propContainer).getSlotPath().toString();
    }
    BLabel titleLabel3 = new BLabel(comp);
    titleLabel3.setHalign(BHalign.left);
        
    BPdfFlowPane flowPane = new BPdfFlowPane();
    flowPane.add(null, titleLabel1);
    flowPane.add(null, titleLabel2);
    flowPane.add(null, titleLabel3);    
    // The empty label adds a blank row between the titles and the table.
    flowPane.add(null, new BLabel(""));
    flowPane.add(null, t);
    // This runs once every child is in place and before the pane goes to the renderer.
    flowPane.setupPane();
    
    new BWidgetToPdf().renderDocument(flowPane, pd, op);
  }

////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////

  static class Model extends TableModel
  {
    /**
     * Walks the container's properties once and adds a row for each property that lacks the HIDDEN
     * flag. Names and values are localized through the given context. Row indices therefore count
     * only visible properties: with properties a, b (hidden) and c, row 1 is c.
     */
    public Model(BPropertySheetToPdf owner, BIPropertyContainer pc, Context cx)
    {
      this.owner = owner;
      cols = new String[] {"Property", "Value"};
      names = new ArrayList();
      values = new ArrayList();

      SlotCursor c = pc.getProperties();
      while(c.next())
      {
        Property p = c.property();
        if ((pc.getFlags(p) & Flags.HIDDEN) != 0) continue;
        names.add(pc.getDisplayName(p, cx));            
        values.add(pc.propertyValueToString(p, cx));            
      }     
    }    

    ////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////

    public int getRowCount() { return names.size(); }

    public int getColumnCount() { return cols.length; }

    /**
     * cols holds two entries, so only column 0 or 1 is valid here.
     */
    public String getColumnName(int col) { return cols[col]; }

    public Object getValueAt(int row, int col) 
    {
      // Column 0 gives the display name; every other column index falls through to the value
      // string.
      if (col == 0) return names.get(row);
      return values.get(row);
    }

    ////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////

    private final BPropertySheetToPdf owner;
    String[] cols;
    ArrayList names;
    ArrayList values;
  }

////////////////    
//Static Helpers
////////////////  

  static private Lexicon lex = Lexicon.make("pdf");
    
  
}
