/*
 * Abstract base pane for one entry in the viewer: a column of html label canvases, optionally
 * preceded by an expander and icon, plus a details canvas compiled from the doc only when first
 * expanded. Subclasses construct it, build their label canvases and pass them to initLabels, which
 * must happen before layout or paint because both walk labels. Clicking the expander toggles the
 * expanded state through setExpanded, which creates the details widget on demand, and the pane is
 * then laid out again. computePreferredSize and doLayout share the same indent rules, and the
 * viewer supplies the shell, the base ord for links and the minimum width.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.html.HtmlCompiler;
import com.tridium.html.canvas.BHtmlCanvas;
import com.tridium.html.canvas.HtmlCanvasContainer;
import com.tridium.html.canvas.HtmlController;
import com.tridium.ui.theme.Theme;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 * BDocPane is used as the super class for various canvases
 * which make up the viewer.  It handles the label and builds
 * the details canvas on demand.
 */
public abstract class BDocPane
  extends BWidget
  implements HtmlCanvasContainer
{

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDocPane.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BDocPane(BBajadocViewer viewer, String packageName, Doc doc)
  {
    this.viewer = viewer;
    this.packageName = packageName;
    this.doc = doc;           

    // The icon is taken only when there is a doc; a null doc means no icon and an empty details
    // canvas.
    if (doc != null)
    {
      BIcon icon = doc.icon();
      if (icon != null) this.icon = BImage.make(icon);
    }
  }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////
  
  protected void initLabels(ArrayList labels)
  {
    // Copies the list into the labels array and adds each canvas as a child named label0, label1
    // and so on, in list order.
    this.labels = (BHtmlCanvas[])labels.toArray(new BHtmlCanvas[labels.size()]); 
    for(int i=0; i<this.labels.length; ++i)
      add("label" + i, this.labels[i]);  
  }
  
  private BWidget buildDetails()
  {
    StringWriter out = new StringWriter();
    // With a null doc the details canvas is built from an empty string.
    if (doc != null)
    {
      HtmlCompiler html = new HtmlCompiler(out);
      html.printDetails(doc); 
    }                 

    // The controller uses the viewer's shell and base ord, so links in the details resolve like
    // those in the labels.
    BHtmlCanvas canvas = new BHtmlCanvas(out.toString(), new HtmlController(viewer.getWbShell(), viewer.baseOrd));
    canvas.useInsets(false);
    return canvas;
  }
  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Width is the widest label, or the details plus 10 when expanded, plus 14 with a doc and 18
    // with an icon; label heights add up. For example, labels of 200x16 and 150x16, collapsed,
    // with doc and icon, give w = 200 + 14 + 18 = 232 and h = 32, and in an 800-wide viewer the
    // width becomes max(232, 770) = 770.
    double w = 0, h = 0;                        
    for(int i=0; i<labels.length; ++i)                    
    {
      labels[i].computePreferredSize();
      w = Math.max(w, labels[i].getPreferredWidth());
      h += labels[i].getPreferredHeight();
    }                              
    if (expanded)
    {
      // details is non-null here because setExpanded builds it before expanded can become true.
      details.computePreferredSize();
      w = Math.max(w, 10 + details.getPreferredWidth());
      h += 10 + details.getPreferredHeight();
    }
    if (doc != null) w += (double)BDocPane.EXPANDER_DIM + 3;
    if (icon != null) w += 18;

    double m = getInset();
    setPreferredSize(Math.max(w + m*2, viewer.getContentWidth()), h + m*2);
  }
  
  public void doLayout(BWidget[] kids)     
  {
    // Labels start at indentX, matching the widths added in computePreferredSize: 2, plus 14 with
    // a doc and 18 with an icon, so 34 with both; each label fills at least the remaining width
    // and they stack downward.
    double x = getInset(), y = getInset();
    double w = getWidth(), h = getHeight();  
    double indentX = 2;
    if (doc != null) indentX += (double)BDocPane.EXPANDER_DIM + 3;
    if (icon != null) indentX += 18;

    for(int i=0; i<labels.length; ++i)                    
    {
      labels[i].computePreferredSize();
      double lw = labels[i].getPreferredWidth();
      double lh = labels[i].getPreferredHeight();
      labels[i].setBounds(indentX + x, y, Math.max(lw, w - indentX - x), lh); 
      y += lh;
    }

    // The expander sits at a fixed (2, 3), the same spot mousePressed tests.
    expanderX = 2;
    expanderY = 3;

    if (expanded)
      details.setBounds(x + 5, y + 5, w - 2*x - 5, h - y - 5);
  }
  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public BInsets getMargin() { return margin; }
  
  /**
   * Subclasses may override this to pad the pane; layout, paint and margin all add it.
   */
  protected double getInset() { return 0; }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  /**
   * Paint the widget.
   */
  public void paint(Graphics g)
  { 
    double inset = getInset();

    if (doc != null)
    {
      // The expander and icon are drawn only when there is a doc, matching the indent reserved in
      // layout.
      Theme.tree().paintExpander(g, this, expanderX + inset, expanderY + inset, expanded);
      if (icon != null)
      {
        g.setBrush(BColor.black);
        // The icon goes at x 15, just right of the 11-pixel expander.
        g.drawImage(icon, 15 + inset, 0 + inset);
      }
    }

    // children
    for(int i=0; i<labels.length; ++i)
      paintChild(g, labels[i]);

    // details
    if (expanded)
    {
      // Fills a light gray band behind the details before painting them.
      g.setBrush(detailsFill);
      g.fillRect(40, details.getY(), details.getWidth(), details.getHeight());
      paintChild(g, details);
    }
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e)
  {
    // The hit box is the expander square plus 2 pixels, so 13x13 at (2, 3); presses elsewhere are
    // ignored.
    RectGeom expander = new RectGeom(expanderX, expanderY, BDocPane.EXPANDER_DIM + 2, BDocPane.EXPANDER_DIM + 2);
    if (!expander.contains(e.getX(), e.getY())) return;                  

    setExpanded(!getExpanded());
    relayout(); 
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  void typeSegments(ArrayList segments, JavaType type)
  {
    // Appends the type name linked to its bajadoc ord, then its array suffix as an unlinked
    // segment when the dimension is above 0.
    segments.add(new Segment(type.name(), 0, type.bajadocOrd()));
    if (type.dimension() > 0)
      segments.add(new Segment(type.dimensionString(), 0, null)); 
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  boolean getExpanded() { return expanded; }
  /**
   * details is built and added once, on the first expand; collapsing keeps it as a child, but
   * layout and paint skip it.
   */
  void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
    if (this.expanded && details == null)
      add("details", details = buildDetails());
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  /** Parent view */
  BBajadocViewer viewer;
  
  /** Package this doc pane is contained in */
  String packageName;
  
  /** Doc associated with this pane */
  Doc doc;
  
  /** Doc icon */
  BImage icon;

  /** Label table */                    
  BHtmlCanvas[] labels;

  /** Details widget, built on first expand */
  BWidget details;
  
  /** Expander position */
  int expanderX, expanderY;

  /** Whether the details are shown */
  private boolean expanded = false;
  
  /** Default icon */
  static BImage defaultIcon = BImage.make("module://icons/x16/object.png");
  
  /**
   * Expander size in pixels; layout reserves it plus 3, and the hit box uses it plus 2.
   */
  static int EXPANDER_DIM = 11;
  /**
   * Built during construction from getInset(); two of the four sides get an extra 5 pixels.
   */
  private final BInsets margin = BInsets.make(getInset() + 5, getInset() + 5, getInset(), getInset());
  private final BBrush detailsFill = BBrush.make("#ddd");
}
