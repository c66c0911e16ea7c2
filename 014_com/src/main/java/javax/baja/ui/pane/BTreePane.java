/*
 * Wraps a tree in a scroll pane, holding a fresh tree by default, and sets its scroll steps so the
 * vertical bar moves by whole tree rows and the horizontal bar by expander widths. Increments are
 * recomputed on every layout, so changes to row height take effect on the next layout.
 */
package javax.baja.ui.pane;

import com.tridium.ui.theme.Theme;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.tree.BTree;

/**
 * BTreePane is a simple container which supports
 * scrolled trees.
 */
public class BTreePane
  extends BScrollPane
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BTreePane(BTree content)
  {
    this();
    // Replaces the default tree created by the content property.
    setContent(content);
  }

  public BTreePane()
  {
    // Snapping keeps the vertical position on row boundaries, matching the row-height unit set in
    // doLayout.
    getVscrollBar().setSnapToUnitIncrement(true);
  }
  
////////////////////////////////////////////////////////////////
// Property "content"
////////////////////////////////////////////////////////////////
  
  /**
   * Content slot is a BTree by default.
   */
  public static final Property content = newProperty(0, new BTree());
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreePane.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BTree getTree() { return (BTree)getContent(); }
  
////////////////////////////////////////////////////////////////
// Scrollbar Increments
////////////////////////////////////////////////////////////////

  /** 
   * Scroll bar increments based on tree row height.
   */
  public void doLayout(BWidget[] children)
  { 
    double rowHeight = getTree().getRowHeight();
    
    BScrollBar vscroll = getVscrollBar();
    // With an 18-pixel row, one step scrolls 18 pixels and a block scrolls five rows (90 pixels);
    // fractions are truncated.
    vscroll.setUnitIncrement((int)rowHeight);
    vscroll.setBlockIncrement((int)(rowHeight * 5));

    BScrollBar hscroll = getHscrollBar();
    hscroll.setUnitIncrement((int)Theme.tree().getExpanderWidth());
    hscroll.setBlockIncrement(hscroll.getUnitIncrement() * 5);
    
    // Increments are set before the scroll pane lays out its children.
    super.doLayout(children);
  }

}
