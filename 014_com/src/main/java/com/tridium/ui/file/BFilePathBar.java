/*
 * A widget that shows the chooser model's current directory as a clickable row of path nodes under
 * a heading. doLayout measures one rectangle per node from offset onward, paint draws each node in
 * its rectangle, and the mouse handlers hit-test the same rectangles. A press records the node's
 * index, and releasing over that same node makes it the model's directory. Hovering a node turns
 * it blue and underlined and shows a hand cursor. When enabled, the arrow buttons move offset so
 * the row can scroll. In a module space the first node shows the module name rather than its nav
 * name.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import javax.baja.file.FilePath;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BModule;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.util.UiLexicon;

public class BFilePathBar
  extends BWidget
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  public BFilePathBar(FileChooserModel model)
  { 
    init();
    
    this.model = model;
  }

  public BFilePathBar()
  {
    init();
  }
  
  /**
   * Shared by both constructors; -1 in armed and pressed means no node is hovered or pressed.
   */
  private final void init()
  {
    buttonSize = 16;
    
    leftButton  = new RectGeom();
    rightButton = new RectGeom();
    
    leftButtonEnabled  = false;
    rightButtonEnabled = false;
    
    offset = 0;
    armed = -1;
    pressed = -1;
  }
  
  ////////////////////////////////////////////////////////////////
  // Sizing
  ////////////////////////////////////////////////////////////////
  
  public void computePreferredSize()
  { 
    BFont font = Theme.widget().getTextFont();
    // The height holds two text rows, heading and path, each padded by the top and bottom insets.
    // A 12-pixel font with insets of 3 gives 2 * (12 + 3 + 3) = 36.
    setPreferredSize(200, 2 * (font.getHeight() + insets.top + insets.bottom));
  }
  
  public void doLayout(BWidget[] focusPath)
  {
    BINavNode[] path = model.getPath();
    
    // The array covers the whole path, but entries below offset stay null; every loop over it
    // starts at offset.
    this.bounds = new RectGeom[path.length];
    BFont font = Theme.widget().getTextFont();
    
    double x, y;
    String separator;
    FilePath filePath;
    BModule module;
    
    x = insets.left;
    // The path row starts below the heading row. A top inset of 3, a 12-pixel font and a bottom
    // inset of 3 give y = 3 * 2 + 12 + 3 = 21.
    y = insets.top * 2 + font.getHeight() + insets.bottom;
    
    for (int i = offset; i < path.length; i++)
    {
      separator = "";

      // Each node after the first gets a leading space, plus "/ " unless the previous name is "!"
      // or "^". Nodes a then b give "a" and " / b", while "!" then x gives " x".
      if (i > 0)
      {
        separator += " ";
        if (!isLeadingChar(path[i-1].getNavName()))
          separator += separatorChar + " ";
      }
      
      String label;
      // In a module space the first label is the name of the module loaded from the authority of
      // the last query in the directory's ord.
      if (i == 0 && (model.getSpace() instanceof BModuleSpace || (Object)model.getSpace() instanceof BModule))
      {
        OrdQuery[] queries = model.getDirectory().getNavOrd().parse();
        filePath = (FilePath)queries[queries.length - 1];
        module = Sys.loadModule(filePath.getAuthority());
        label = (separator + module.getModuleName());
      }
      else
        label = (separator + path[i].getNavName());
      
      // The rectangle's width includes the separator, so rectangles sit edge to edge and a hit on
      // the separator also counts as the node.
      bounds[i] = new RectGeom(x, y, font.width(label), font.getHeight());

      x += bounds[i].width;
    }
  }
  
  private final boolean isLeadingChar(String name)
  {
    boolean isLeadingChar = false;
    
    // Only these exact one-character names count; a name such as "!x" does not.
    if (name.equals("!") || name.equals("^"))
      isLeadingChar = true;
    
    return isLeadingChar;
  }
  
  ////////////////////////////////////////////////////////////////
  // Paint
  ////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    double x, y;
    String separator;
    String name;
    FilePath filePath;
    BModule module;
    
    double width = getWidth();
    double height = getHeight();
    
    g.setBrush(Theme.widget().getWindowBackground());
    g.fillRect(0.0, 0.0, width - 1, height - 1);
    
    BINavNode[] path = model.getPath();
    BFont font = Theme.widget().getBoldText();

    double ascent = font.getAscent();
    
    x = 0d;
    // Uses the same row position as doLayout so the drawn text lines up with the hit rectangles.
    y = insets.top * 2 + font.getHeight() + insets.bottom;
    
    g.setFont(font);
    
    g.setBrush(Theme.pathBar().getControlBackground());
    g.fillRect(0.0, 0.0, width - 1, y - insets.bottom);
    
    g.setBrush(BColor.black);
    g.strokeLine(0.0, y - insets.bottom, width - 1, y - insets.bottom);
    
    g.setBrush(BColor.white);
    g.drawString(UiLexicon.bajaui().getText("fileChooser.currentPath"), insets.left, insets.top + font.getAscent());
    
    font = Theme.widget().getTextFont();
    
    g.setFont(font);
    
    // Reads the rectangles from the last layout and rebuilds each label the same way doLayout
    // does, so the drawn positions match.
    for (int i = offset; i < bounds.length; i++)
    {
      separator = "";
      
      if (i > 0)
      {
        separator += " ";
        if (!isLeadingChar(path[i-1].getNavName()))
          separator += separatorChar + " ";
      }
      
      name = path[i].getNavName();
      if (i == 0 && (model.getSpace() instanceof BModuleSpace || (Object)model.getSpace() instanceof BModule))
      {
        OrdQuery[] queries = model.getDirectory().getNavOrd().parse();
        filePath = (FilePath)queries[queries.length - 1];
        module = Sys.loadModule(filePath.getAuthority());
        name = module.getModuleName();
      }

      x = bounds[i].x;

      g.setBrush(BColor.black);
      g.drawString(separator, x, y + ascent);

      // Only the hovered node's name is drawn blue and underlined one pixel below its baseline;
      // the separator stays black.
      if (armed == i)
        g.setBrush(BColor.blue);
      x += font.width(separator);
      g.drawString(name, x, y + ascent);
      if (armed == i)
        g.strokeLine(x, y + ascent + 1, x + font.width(name) - 1, y + ascent + 1);
    }
    
    if (leftButtonEnabled)
      paintLeftButton(g);
    
    if (rightButtonEnabled)
      paintRightButton(g);
    
    g.setBrush(BColor.black);
    g.strokeRect(0.0, 0.0, width - 1, height - 1);

  }
  
  /**
   * Draws a white left-pointing arrow centered in leftButton: a 4-pixel shaft, with four rows
   * above and four below whose left end moves one pixel right per row. The translation is undone
   * at the end.
   */
  public void paintLeftButton(Graphics g)
  {
    int size = 4;
    
    g.setBrush(BColor.white);
    g.translate(leftButton.x, leftButton.y);
    
    double y = leftButton.height / 2;
    double x = (leftButton.width - size) / 2;
    
    g.strokeLine(x, y, x + size, y);
    
    for (int i = 1; i <= size; i++)
      g.strokeLine(x + i, y - i, x + size, y - i);
    for (int i = 1; i <= size; i++)
      g.strokeLine(x + i, y + i, x + size, y + i);
    
    g.translate(-leftButton.x, -leftButton.y);
  }
  
  /**
   * Mirror of the left arrow: each row's right end moves one pixel left, so the tip points right.
   */
  public void paintRightButton(Graphics g)
  {
    int size = 4;
    
    g.setBrush(BColor.white);
    g.translate(rightButton.x, rightButton.y);
    
    double y = rightButton.height / 2;
    double x = (rightButton.width - size) / 2;
    
    g.strokeLine(x, y, x + size, y);
    
    for (int i = 1; i <= size; i++)
      g.strokeLine(x, y - i, x + size - i, y - i);
    for (int i = 1; i <= size; i++)
      g.strokeLine(x, y + i, x + size - i, y + i);
    
    g.translate(-rightButton.x, -rightButton.y);
  }
    
  ////////////////////////////////////////////////////////////////
  // Event Handling
  ////////////////////////////////////////////////////////////////

  public void mouseMoved(BMouseEvent e)
  {
    int last = armed;
    
    for (int i = offset; i < bounds.length; i++)
    {
      if (bounds[i] != null && bounds[i].contains(e.getX(), e.getY()))
      {
        if (origCursor == null)
        {
          origCursor = getMouseCursor();
          setMouseCursor(MouseCursor.hand);
        }
        
        if (pressed != -1)
        { 
          if (pressed == i)
            armed = i;
          else
            armed = -1;
        }
        else
          armed = i;

        repaint();
        return;
      }
    }
    
    // Off every node the saved cursor is put back and forgotten, and a repaint happens only if the
    // highlight changed.
    setMouseCursor(origCursor);
    origCursor = null;
    armed = -1;
    
    if (last != armed)
      repaint();
  }

  /**
   * Dragging, entering and exiting all reuse the hover logic.
   */
  public void mouseDragged(BMouseEvent e)
  {
    mouseMoved(e);
  }
  
  public void mouseExited(BMouseEvent e)
  {
    mouseMoved(e);
  }
  
  public void mouseEntered(BMouseEvent e)
  {
    mouseMoved(e);
  }
  
  /**
   * The arrow buttons are tested before the nodes. Offset is clamped to 0 through bounds.length -
   * 1, so a 3-node path allows offsets 0, 1 and 2; relayout then asks for a new layout.
   */
  public void mousePressed(BMouseEvent e)
  {
    if (leftButtonEnabled && leftButton.contains(e.getX(), e.getY()))
    {
      offset--;
      
      if (offset < 0)
        offset = 0;
      
      relayout();
    }
    else if (rightButtonEnabled && rightButton.contains(e.getX(), e.getY()))
    {
      offset++;
      
      if (offset > bounds.length - 1)
        offset = bounds.length - 1;
      
      relayout();
    }
    else
    {
      for (int i = offset; i < bounds.length; i++)
      {
        if (bounds[i].contains(e.getX(), e.getY()))
        {
          pressed = i;
          repaint();
          break;
        }
      }
    }
  }
  
  /**
   * A node becomes the directory only when the press and the release land on it; pressed is
   * cleared on every release, even one outside all nodes.
   */
  public void mouseReleased(BMouseEvent e)
  {
    BINavNode[] path;
    
    for (int i = offset; i < bounds.length; i++)
    {
      if (bounds[i] != null && bounds[i].contains(e.getX(), e.getY()))
      {
        if (pressed == i)
        {
          path = model.getPath();
          model.setDirectory(path[i]);
        }
        break;
      }
    }

    pressed = -1;
  }
  
	////////////////////////////////////////////////////////////
	// Class
	////////////////////////////////////////////////////////////
  
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BFilePathBar.class);
  
  static BInsets insets = BInsets.make(3, 6, 3, 6);

  static final char separatorChar = '/';
  
  FileChooserModel model;
  
  RectGeom[] bounds;
  
  int buttonSize;
  RectGeom leftButton;
  RectGeom rightButton;
  boolean leftButtonEnabled;
  boolean rightButtonEnabled;
  /**
   * Index of the first node laid out and drawn.
   */
  int offset;
  
  /**
   * Index of the hovered node, or -1.
   */
  int armed;
  /**
   * Index of the node under the last press until release, or -1.
   */
  int pressed;
  
  /**
   * The cursor in place before the hand was shown; null while no node is hovered.
   */
  MouseCursor origCursor;
}
