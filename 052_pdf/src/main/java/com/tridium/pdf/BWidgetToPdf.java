/*
 * Exports a widget tree as a paged PDF document. export opens a PdfDocument of the requested size,
 * and renderDocument drives the rest in order. It syncs images, converts the root through
 * PdfUtil.getWidget and wraps the result in a flow pane. It then resolves data bindings, splits
 * the flow into page-height pieces, and lays out and paints each piece on its own page. The binder
 * runs only during layout and painting and is stopped in a finally block. A root with no PDF form
 * yields a single blank page.
 */
package com.tridium.pdf;

import com.tridium.pdf.gx.PdfDocument;
import com.tridium.pdf.gx.PdfGraphics;
import com.tridium.ui.Binder;

import java.io.OutputStream;
import java.util.ArrayList;

import javax.baja.agent.BPxView;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.Insets;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

public class BWidgetToPdf 
  extends BPdfExporter
{

////////////////////////////////////////////////////////////////
// BPdfExporter
////////////////////////////////////////////////////////////////

  public void export(PdfOp op) throws Exception
  {
    // The target of the operation must be a BWidget; anything else fails this cast.
    BWidget root = (BWidget)op.get();
    OutputStream out = op.getOutputStream();
    int w = op.getWidth();
    int h = op.getHeight();

    if (PdfUtil.log.isTraceOn())
    {
      PdfUtil.log.trace("Exporting widget to PDF: " + root.toString());
      PdfUtil.log.trace("Width of document: " + w);
      PdfUtil.log.trace("Height of document: " + h);
    }

    PdfDocument doc = new PdfDocument(out, w, h);
    try
    {
      renderDocument(root, doc, op);
    }
    catch (Exception e)
    {
      // Rendering failures are printed and passed on to the caller, since the output may be
      // incomplete.
      e.printStackTrace();
      // Rethrows the same exception so the caller sees the original failure after the trace is
      // printed.
      throw e;
    }
  }

  public void renderDocument(BWidget root, PdfDocument doc, PdfOp op)
  {
    // start must come before any page is added, and end is called last once all pages are written.
    doc.start();
    
    // Sync the images to make sure they are ready to use.
    loadImages(root);

    // Get a widget from the root or the agent and results.
    BWidget w = PdfUtil.getWidget(root, op);

    if (PdfUtil.log.isTraceOn())
    {
      PdfUtil.log.trace("BWidgetToPdf.RenderDocument rendering document with root: " + w);
    }
    
    if (w == null)
    {
      doc.addNewPage();
      
      if (PdfUtil.log.isTraceOn())
      {
        PdfUtil.log.trace("BWidgetToPdf.RenderDocument encountered a NULL widget value. Creating blank page.");
      }
    }
    else
    {
      // Put the resulting widget into a flow pane.
      //
      BPdfFlowPane flow = new BPdfFlowPane();
      // Wrapping in a flow pane lets the content be split with getToFit even when the converted
      // widget is a single piece.
      flow.add(null, w);
      
      // Setup the convenience geometry and insets values. The geometry
      // specifies the actual printable area on the page.
      //
      Size size = doc.getPageSize();
      Insets insets = doc.getMargins();
      double x = insets.left;
      double y = insets.top;
      double hmargin = insets.left + insets.right;
      double vmargin = insets.top + insets.bottom;
      double width = size.width - hmargin;
      double height = size.height - vmargin;
      // For example, a 612 by 792 page with 36 on every margin gives bounds at (36, 36) sized 540
      // by 720.
      RectGeom bounds = new RectGeom(x, y, width, height);
    
      PdfBinder binder = new PdfBinder(flow);
      try
      {
        binder.findBindings(flow);
        OrdTarget bindOn = op;
        // Px views are bound against their resolved px file rather than the operation; the test is
        // an exact type match.
        if (op.get().getType() == BPxView.TYPE)
        {
          bindOn = ((BPxView)op.get()).getPxFile().resolve();
        }
        binder.start(bindOn, op);
  
        // Give the bindings some time to load.
        for (int i=0; i<20; i++)
        {
          try
          {
            if (binder.getAllResolved()) 
            {
              break;
            }
            else Thread.sleep(500);
          }
          catch(Exception e)
          {
            continue;
          }
        }
          
        // Generation continues even with unresolved bindings; those values simply render as they
        // currently stand.
        if (!binder.getAllResolved())
        {
            PdfUtil.log.warning("Failed to resolve all bindings before proceeding with PDF generation");
        }
  
        // Break the widget into fittable pieces.
        //
        ArrayList pages = new ArrayList();
        flow.computePreferredSize();
        // Each pass takes a piece that fits the printable height and re-measures the flow. The
        // loop stops once the remainder fits. A null piece ends the loop early, and whatever
        // remains then becomes the last page regardless of its height.
        while (flow.getPreferredHeight() > bounds.height)
        {
          BWidget fittable = flow.getToFit(bounds.height);
          if (fittable == null) break;
          pages.add(fittable);
          flow.computePreferredSize();
        }
        pages.add(flow);
  
        if (PdfUtil.log.isTraceOn())
        {
          dump(pages);
        }
  
        // Write the widgets as pages.
        //
        for(int i=0; i<pages.size(); ++i)
        {
          BWidget page = (BWidget)pages.get(i);
          // Every page gets the full printable area and is laid out before painting, since
          // painting relies on computed child bounds.
          page.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
          layout(page);
          doc.addNewPage();
          PdfGraphics g = doc.getGraphics();
          // Moves the drawing origin to the top-left corner of the printable area inside the
          // margins.
          g.translate(bounds.x, bounds.y);
          page.paint(g);
        }
      }
      finally
      {
        if (binder != null)
        {
          binder.stop();
        }
      }
    }

    doc.end();
  }

  /**
   * The parent is laid out before its children are recursed, so each child is sized by its parent
   * first.
   */
  private final void layout(BWidget w)
  {
    BWidget[] kids = w.getChildWidgets();
    w.doLayout(kids);
    for(int i=0; i<kids.length; ++i)
    {
      layout(kids[i]);
    }
  }
  
  /** 
   * Force all images referenced by the widget and it's children to the
   * finished state so they are ready for printing. If an image is currently
   * loading in the background, the painting phase for the document to PDF
   * may start before the image is ready.
   */
  private final void loadImages(BWidget w)
  {
    // Scans every property for a BImage or a brush with image paint, and syncs each one found
    // before recursing into child widgets.
    SlotCursor c = w.getProperties();
    while(c.next())
    {
      // Check for image property.
      if (c.property().getType().is(BImage.TYPE))
      {
        ((BImage)w.get(c.property())).sync();
      }
    
      // Check for image in paint property.
      if (c.property().getType().is(BBrush.TYPE))
      {
        BBrush brush = (BBrush)w.get(c.property());
        if (brush.getPaint() instanceof BBrush.Image)
        {
          ((BBrush.Image)brush.getPaint()).getImage().sync();
        }
      }
    }
  
    // Now do the kids
    BWidget[] kids = w.getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      loadImages(kids[i]);
    }
  }
  
  /**
   * Writes each page's widget tree to the trace log, numbering pages from 1.
   */
  private final void dump(ArrayList pages)
  {
    for(int i=0; i<pages.size(); ++i)
    {
      PdfUtil.log.trace("------ Page " + (i+1) + " --------");
      dumpw(0, (BWidget)pages.get(i));
    }
  }
  
  private final void dumpw(int indent, BWidget w)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(TextUtil.getSpaces(indent));
    // Each line shows the widget, its preferred height as an integer, label text if any, and its
    // layout, indented two spaces per level.
    buf.append(w).append(" (").append((int)w.getPreferredHeight()).append(')');
    if (w instanceof BLabel) buf.append("  \"").append(((BLabel)w).getText()).append('"');
    buf.append("  ").append(w.getLayout());
    PdfUtil.log.trace(buf.toString());

    BWidget[] kids = null;
    
    kids = w.getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      dumpw(indent+2, kids[i]);
    }
  }

////////////////////////////////////////////////////////////////
// BWidgetToPdf.PdfBinder
////////////////////////////////////////////////////////////////

  class PdfBinder
    extends Binder
  {
    public PdfBinder(BWidget root)
    {
      super(root);
    }

    /**
     * Gathers every binding in the tree, then binds only those whose ord is not null.
     */
    void findBindings(BWidget root)
    {
      ArrayList bindings = new ArrayList();
      findBindings(root, bindings);
      for(int i=0; i<bindings.size(); ++i)
      {
        BBinding b = (BBinding)bindings.get(i);
        if (!b.getOrd().isNull())
        {
          bind(b);
        }
      }
    }
  
    /**
     * Depth-first collection in which a parent's own bindings come before those of its children.
     */
    private final void findBindings(BWidget parent, ArrayList bindings)
    {
      BBinding[] own = parent.getBindings();
      for(int i=0; i<own.length; ++i)
      {
        bindings.add(own[i]);
      }

      BWidget[] kids = parent.getChildWidgets();
      for(int i=0; i<kids.length; ++i)
      {
        findBindings(kids[i], bindings);
      }
    }
  }  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWidgetToPdf.class);  
}
