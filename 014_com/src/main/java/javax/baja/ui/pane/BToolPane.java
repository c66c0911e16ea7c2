/*
 * Stacks labelled panes vertically, each with a header label above its content, and lets the user
 * resize, maximize or restore them by clicking and dragging the headers. Each pane's share of the
 * height is kept in sizes as parts of MAX (10000), and doLayout turns those shares into pixels.
 * Mouse handlers change sizes and call relayout, with restore holding a snapshot used to undo a
 * maximize or cancel a drag. pickle and unpickle save and reload the shares as text, and unpickle
 * only takes effect once the children already exist.
 */
package javax.baja.ui.pane;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.ToolPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * BToolPane provides a vertically stacked container where
 * one or more child panes can be sized.
 * Each pane is a type of BLabelPane.
 *
 */

public class BToolPane
  extends BLabelPaneContainer
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolPane.class);

////////////////////////////////////////////////////////////////
// MenuController
////////////////////////////////////////////////////////////////

  public interface MenuController 
  {
    /**
     * Called when a header's menu zone (x < 20) is pressed; returning null opens no menu.
     */
    public BMenu getMenu(BToolPane pane, BWidget content);
  }

  public MenuController getMenuController() { return menuController; }
  /**
   * A non-null controller shifts header labels right to x=20 and makes paintLabel draw a menu
   * arrow.
   */
  public void setMenuController(MenuController c) { menuController = c; }

////////////////////////////////////////////////////////////////
// Computing Sizes
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    setPreferredSize(150, 200);
  }
  
  public void doLayout(BWidget[] children)
  {
    // nothing to lay out yet
    if (children.length == 0) return; 

    int w = (int)getWidth();
    int h = (int)getHeight();

    // A change in child count discards any saved shares and splits MAX equally, so 3 panes get
    // 3333 each.
    if (sizes.length != children.length)
    {
      sizes = new int[children.length];
      int  v = MAX / sizes.length;
    
      for (int i=0; i<sizes.length; ++i)
        sizes[i] = v;  
      
      maximized = false;
    }

    // Every header is given the first child's label height plus 4 pixels of padding.
    BLabel lab = ((BLabelPane)children[0]).getLabel();
    lab.computePreferredSize();
    int labelHeight = (int)lab.getPreferredHeight();
    labelHeight += 4;

    // Content heights share only what the headers leave over. For example, h=300 with three
    // 20-pixel headers leaves hR=240, and a 3333 share gives (int)(240*0.3333)=79 pixels.
    int hR = h - (labelHeight * children.length);
    if (hR < 0) hR = 0;
    
    int y = 0;  
    int used = 0;
    for (int i=0; i<children.length; ++i)
    {
      int height = (int)(hR * (sizes[i]/(float)MAX));

      // if the last pane is 0, the second to last pane
      // takes all the remaining height, including the
      // odd pixels lost to rounding
      if (i == children.length - 2 && height > 0 && sizes[children.length-1] == 0)
        height = hR - used;

      BLabelPane pane = (BLabelPane)children[i];
      BLabel label = pane.getLabel();
      BWidget content = pane.getContent();

      // The 20-pixel right margin is kept free for the maximize/restore icon.
      int x0 = (menuController == null) ? 5 : 20;
      label.setBounds(x0, y, w-x0-20, labelHeight);
      label.layout();
      
      // The last content gets everything below its header rather than its computed share. In the
      // example above it gets 300-(198+20)=82, absorbing rounding loss.
      int destHeight = (i==children.length-1)
        ? h-(y+labelHeight)
        : height;
      content.setBounds(0, y+labelHeight, w, destHeight);
      content.layout();

      y += (labelHeight + height);
      used += height;
    }
   
  }

////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////
    
  public void paint(Graphics g)
  { 
    int w = (int)getWidth();
    int h = (int)getHeight();

    BWidget[] children = getChildWidgets();
    for (int i=0; i<children.length; ++i)
    {
      BLabelPane pane = (BLabelPane)children[i];
      BLabel label = pane.getLabel();
      // Only the pane holding the full MAX share while maximized shows the restore icon; the
      // others show maximize.
      boolean isMax = (sizes[i] == MAX) && maximized;
      boolean doMax = false;
      // With a single pane there is nothing to maximize against, so no icon is drawn.
      if (children.length > 1) doMax = true;
      paintLabel(g, label, isMax, w, doMax);
      paintChild(g, pane.getContent());
    }

    g.setBrush(Theme.toolPane().getControlForeground(this));
    g.strokeRect(0, 0, w-1, h-1);
  }

  /**
   * The header strip spans the container's full width, not just the label, and is drawn
   * highlighted when this label is the hovered one.
   */
  private final void paintHeaderBackground(Graphics g, BLabel label)
  {
    g.push();
    try
    {
      ToolPaneTheme toolPaneTheme = Theme.toolPane();
      BBrush brush = toolPaneTheme.getBackground( this, label == armed );
      g.setBrush(brush);
      g.clip( 0, label.getY(), getWidth(), label.getHeight() );
      g.translate( 0, label.getY() );
      g.fillRect( 0, 0, getWidth(), label .getHeight() );
    }
    finally
    {
      g.pop();
    }
  }

  void paintLabel(Graphics g, BLabel label, boolean max, int w, boolean doMax)
  { 
    paintHeaderBackground( g, label );

    ToolPaneTheme toolPaneTheme = Theme.toolPane();
    label.setFont( toolPaneTheme.getHeaderFont( this, label == armed ) );
    label.setForeground( toolPaneTheme.getForeground( this, label == armed ) );

    paintChild(g, label);

    if (doMax)
    {
      int x = w - 20 + 2;
      int y = (int)label.getY() + ((int)label.getHeight()-16)/2;
      g.drawImage(max ? restoreIcon : maximizeIcon, x, y);
    }
    
    if (menuController != null)
    {
      int x = 5;
      int y = (int)label.getY() + ((int)label.getHeight()-5)/2-1;

      ToolPaneTheme tptheme = Theme.toolPane();
      BBrush b = tptheme.getForeground( this, label == armed );
      g.setBrush(b);

      paintMenuArrow(g, x, y);
    }
    
  }

  /**
   * Draws a small downward-pointing triangle of three horizontal strokes, 5, 3 and 1 pixels wide
   * from top to bottom.
   */
  void paintMenuArrow(Graphics g, int x, int y)
  {
    int sz = 3;
    x = x + 10 - sz - 4;
    y = y + sz + 2;
    for (int i=0; i<sz; i++)
      g.strokeLine(x-i, y-i, x+i, y-i);
  }
 
  public void added(Property property, Context context)
  {
    super.added(property, context);
    BValue pane = get(property);
    // Only BLabelPane children get their headers restyled; paintLabel later overrides font and
    // foreground on every paint.
    if (pane instanceof BLabelPane)
    {
      BLabel label = ((BLabelPane)pane).getLabel();   
      label.setForeground(textBrush);
      label.setFont( Theme.toolPane().getTextFont(this) );
      label.setHalign(BHalign.left);
    }
  }

////////////////////////////////////////////////////////////////
// Other Overrides
////////////////////////////////////////////////////////////////

  public BWidget childAt(Point p)
  { 
    // Only content widgets are hit targets, so a point over a header returns null.
    BWidget[] children = getChildWidgets();
    for(int i=0; i<children.length; ++i)
    {
      BWidget w = ((BLabelPane)children[i]).getContent();
      int x = (int)p.x - (int)w.getX();
      int y = (int)p.y - (int)w.getY();
      if (w.isVisible() && w.contains(x, y)) 
        return w;
    }
    return null;
  }

  public String getStyleSelector() 
  { 
    return "pane tool-pane";
  }
 
////////////////////////////////////////////////////////////////
// Event handling
////////////////////////////////////////////////////////////////

  public void keyPressed(BKeyEvent event)
  {
    // Key code 27 (escape) during a drag puts back the shares snapshotted at mouse press.
    if (resizing)
      if (event.getKeyCode() == 27) // escape
      {    
        // cancel
        System.arraycopy(restore, 0, sizes, 0, sizes.length);
        resizing = false;
        relayout();
        restoreCursor();
      }
  }
    
  public void mousePressed(BMouseEvent event)
  {
    requestFocus();

    int ex = (int)event.getX();
    int ey = (int)event.getY();

    int c = getLabelPaneAt(ex, ey);
    if (c < 0) return; // not label

    // Clicking the 20-pixel icon zone on the right toggles maximize.
    if (ex > getWidth()-20)  // max
    {
      if (!maximized)  // save restore sizes
      {
        restore = new int[sizes.length];
        System.arraycopy(sizes, 0, restore, 0, sizes.length); 
        maximized = true;
      }

      // maximized is always true at this point, so this really asks whether the clicked pane
      // already holds the full share. If not, it gets MAX and all others 0; if so, the snapshot is
      // restored.
      if (!maximized || sizes[c] != MAX)
      {     
        for(int i=0; i<sizes.length; ++i)
          sizes[i] = (i == c) ? MAX : 0;
      }
      else
      {
        System.arraycopy(restore, 0, sizes, 0, sizes.length); 
        maximized = false;      
      }      
    
      relayout();
    
    }
    else
    if (menuController != null && ex < 20)
    {
      BWidget w = getLabelPane(c).getContent();
      BMenu menu = menuController.getMenu(this, w);
      if (menu != null)
        menu.open(armed, -armed.getX(), armed.getHeight());
    }
    else
    if (!maximized && c > 0)  // resize
    {
      // Dragging a header other than the first resizes the pane above it (resizeIndex = c-1)
      // against a snapshot taken now.
      restore = new int[sizes.length];
      System.arraycopy(sizes, 0, restore, 0, sizes.length); 

      resizing = true;
      anchor = resize = ey;
      resizeIndex = c-1; 
    }
    else
    if (maximized)
    {
      System.arraycopy(restore, 0, sizes, 0, sizes.length); 
      maximized = false; 
      relayout();
    }
  }
 
  public void mouseReleased(BMouseEvent event)
  {
    if (resizing)  
    {
      resizing = false;
      restoreCursor();
      relayout();
    }
  }

  public void mouseMoved(BMouseEvent event)
  { 
    if (resizing) return;
    
    int x = (int)event.getX();
    int y = (int)event.getY();
    
    BLabel prev = armed;
    int c = getLabelPaneAt(x, y);
    // Only a change of hovered header triggers a repaint, to update the highlight.
    armed = (c < 0) ? null : getLabelPane(c).getLabel();
    if (prev != armed && c >= 0)
    {
      armed = getLabelPane(c).getLabel();
      repaint();
    }
    
    // The resize cursor appears only over headers that can be dragged: not the first, and not
    // while maximized.
    if (maximized || c <= 0 || armed == null || !inResizeZone(armed, x, y))
      restoreCursor();
    else
      setCursor(); 
  }

  public void mouseEntered(BMouseEvent e) 
  {
    mouseMoved(e); 
  }

  public void mouseExited(BMouseEvent event)
  {
    // During a drag, leaving the pane keeps the cursor and the hover state.
    if (resizing) return;

    restoreCursor();
    armed = null;
    repaint();
  }
  
  public void mouseDragged(BMouseEvent event)
  {
    if (resizing)
    {
      // Each drag step recomputes from the press-time snapshot, not from the previous step, so
      // rounding does not accumulate.
      resize = (int)event.getY();
      resize();
      relayout();
    }
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private final BLabelPane getLabelPane(int index)
  {
    return (BLabelPane)getChildWidgets()[index];
  }
  
  /**
   * The pointer's x is not used; each label is tested only by the vertical position, and -1 means
   * no header is under it.
   */
  private final int getLabelPaneAt(int x, int y)
  {
    BWidget[] children = getChildWidgets();
    for(int i=0; i<children.length; ++i)
    {
      BLabel label = ((BLabelPane)children[i]).getLabel();
      if (label.contains( (int)label.getX(), y-(int)label.getY() ) )
        return i;
    }
    return -1;
  }

  private final boolean inResizeZone(BLabel label, int x, int y)
  {
    return label.contains(x - label.getX(), y - label.getY());
  }
  
  private final BLabelPane getPrevious(BLabelPane pane)
  {
    BWidget[] children = getChildWidgets();
    for(int i=0; i<children.length-1; ++i)
      if (children[i+1] == pane)
        return (BLabelPane)children[i];
    return null;
  }
    
  /**
   * origCursor being non-null marks that the resize cursor is active; the original is saved only
   * once so repeated calls cannot overwrite it.
   */
  private final void setCursor()
  {
    if (origCursor == null)
    {
      origCursor = getMouseCursor();
      setMouseCursor(MouseCursor.nResize);  
    }   
  }

  private final void restoreCursor()
  {         
    if (origCursor != null)
    {
      setMouseCursor(origCursor);      
      origCursor = null;
    }
  }
  
  private final void resize()
  {
    // The drag distance is scaled by the full widget height, including headers. For example, a
    // 40-pixel drag on a 400-pixel pane gives dy=0.1, or 1000 share units.
    float dy = (float)(resize - anchor) / (float)getHeight();

    // handle whoever we are moving
    int i = resizeIndex;

    int sum = 0;
    for(int p=0; p<i; ++p) sum += sizes[p];
    // The resized pane is clamped between 0 and whatever MAX leaves after the panes above it.
    sizes[i] = restore[i] + (int)(dy * MAX);
    if (sizes[i] < 0) sizes[i] = 0;
    if (sizes[i]+sum > MAX) 
      sizes[i] -= (sizes[i]+sum - MAX);

    int used = sum + sizes[i];

    // handle next one(s)
    for(i=resizeIndex+1; i<sizes.length-1; ++i)
    {   
      // Following panes, except the last, scale by the opposite fraction, but only while the
      // resized pane still has height.
      if (sizes[resizeIndex] > 0)
        sizes[i] = restore[i] + (int)(restore[i] * -dy);

      if (sizes[i] < 0) sizes[i] = 0;      
      if (used+sizes[i] > MAX) 
        sizes[i] -= (sizes[i]+used - MAX);
      
      used += sizes[i];
    }

    // handle forward
    sizes[sizes.length-1] = MAX - used;
  }
  
////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  public String pickle()
  {
    // The output looks like "toolpane=5000;5000"; if the saved shares do not match the child
    // count, only the prefix is written.
    StringBuffer s = new StringBuffer("toolpane=");
    BWidget[] children = getChildWidgets();
    if (children.length != sizes.length) return s.toString();
    for(int i=0; i<children.length; ++i)
    {
      if (i > 0) s.append(";");
      s.append(sizes[i]);
    }
    return s.toString();
  }
  
  public void unpickle(String state)
  {
    String[] tokens = 
      TextUtil.split(state.substring("toolpane=".length()), ';');
      
    BWidget[] children = getChildWidgets();
    // A saved state whose count differs from the current children is ignored.
    if (tokens.length != children.length) return;
    
    int[] old = sizes;
    try
    {
      sizes = new int[tokens.length];    
      for(int i=0; i<tokens.length; ++i)
      {
        sizes[i] = Integer.parseInt(tokens[i]);
        // A full MAX share in multi-pane state means it was saved maximized, so restore is set to
        // equal shares for the next restore click.
        if (sizes[i] == MAX && sizes.length > 1)
        {
          restore = new int[sizes.length];
          int val = MAX / restore.length;
          for(int p=0; p<restore.length; ++p) restore[p] = val;
          maximized = true;
        }
      }
    }
    catch(Exception e)
    {
      // Any parse failure brings back the previous shares unchanged.
      sizes = old;      
    }
  }
   
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private MenuController menuController;

  /**
   * Per-pane height shares in units of MAX, indexed like the child widgets.
   */
  private int[] sizes;
  private int[] restore;

  /**
   * Label of the header under the pointer, drawn highlighted; null when none.
   */
  private BLabel armed;   
  
  private MouseCursor origCursor;

  private boolean maximized;
  private boolean resizing;
  /**
   * The y at press (anchor) and the current drag y (resize) are subtracted to give the resize
   * delta.
   */
  private int anchor;
  private int resize;
  private int resizeIndex;
  
////////////////////////////////////////////////////////////////
// Class Fields
////////////////////////////////////////////////////////////////
  
  private static BBrush textBrush = BColor.white.toBrush();
  private static BFont textFont = Theme.widget().getBoldText();

  private static BImage restoreIcon = 
    BImage.make("module://icons/x16/restoreWhite.png");
    
  private static BImage maximizeIcon = 
    BImage.make("module://icons/x16/maximizeWhite.png");

  private static int MAX = 10000;
  
////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////
            
  private final void init()
  {          
    // Empty arrays make the first doLayout with children allocate equal shares.
    sizes = new int[0];
    restore = new int[0];
    armed = null;
    origCursor = null;
    maximized = false;
    resizing = false;
  }

  public BToolPane() { init(); }
  
}
