package com.tridium.eas.ui.chart;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Axis is an abstract base class for Axis instances.
 * An axis forms the x- or y-axis of a Chart, and is 
 * responsible for providing all basic graph coordinate
 * information.  Included in that information is the
 * conversion from a data value to a pixel location
 * along that axis.
 * 
 */
public abstract class Axis extends JComponent
  implements ComponentListener, MouseListener
{


//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   * @param orientation - can be either HORIZONTAL or VERTICAL
   */
  public Axis(int orientation, AxisInfo axisInfo)
  {
    this.orientation = orientation;
    this.axisInfo = axisInfo;
    addComponentListener(this);
    addMouseListener(this);
    // Vertical axes default to the left side; a horizontal axis is then not left/bottom unless set
    // later.
    setLeftBottom(orientation == VERTICAL); 
  }
  
  /**
   * Return whether axis is horizontal or vertical
   */
  public boolean isHorizontal() { return orientation == HORIZONTAL; }
  
//////////////////////////////////////////////////////////////////////////
// Shareable X Axis
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the AxisInfo structure, or null if none.
   */
  public AxisInfo getAxisInfo()
  {
    return axisInfo;
  }
  
  /**
   * Return whether a new AxisInfo structure is equivalent and
   * therefore whether a new Series can use this axis.
   */
  public boolean isShareable(AxisInfo otherAxisInfo)
  {
    // A missing AxisInfo on either side is treated as compatible with anything.
    if( axisInfo == null || otherAxisInfo == null )
      return true;
    else if( otherAxisInfo.isShareableWith(axisInfo) )
      return true;
    return false;
  }

  
//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  /**
   * Set whether axis is in left/bottom or right/top
   */
  public void setLeftBottom(boolean leftBottom)
  {
    this.leftBottom = leftBottom;
  }

  /**
   * Return whether axis is in left/bottom or right/top
   */
  public boolean isLeftBottom()
  {
    return leftBottom;
  }

  /**
   * This causes this axis to reduce its working length
   * by the specified length.
   */
  public void setReserved(int length)
  {
    this.reserved = length;
    // Only a visible axis is invalidated; the new reserved length takes effect at its next
    // doLayout.
    if (isVisible()) invalidate();
  }
  
  /**
   * Returns whether tick marks should be drawn
   * along the axis.   
   */
  public boolean getDrawTicks()
  {
    return drawTicks;
  }
  
  /**
   * Set whether tick marks should be drawn
   * along the axis.   
   */
  public void setDrawTicks(boolean drawTicks)
  {
    this.drawTicks = drawTicks;
  }
  
  /**
   * Returns whether tick labels should be drawn
   * along the axis.   
   */
  public boolean getDrawTickLabels()
  {
    return drawTickLabels;
  }
  
  /**
   * Set whether tick labels should be drawn
   * along the axis.   
   */
  public void setDrawTickLabels(boolean drawTickLabels)
  {
    this.drawTickLabels = drawTickLabels;
  }
  
  /**
   * Return the text display for a tick.
   */
  public final String getTickLabel(Object value)
  {
    String s = null;
    if( axisInfo == null || axisInfo.useDefaultTickLabels() )
      s =  getDefaultTickLabel(value);
    else 
      s =  axisInfo.getTickLabel(value);
     
    // Never returns null, so callers can measure and draw the label directly.
    return ( s != null ) ? s : ""; 
  }

    
  /**
   * Return the default text display for a tick.
   * This is called by the superclass getTickLabel if there is no axis information object 
   * OR if that axis information object wants default tick labels. 
   */
  public abstract String getDefaultTickLabel(Object value);

  
  /**
   * Return the text display for a value.
   */
  public final String getValueLabel(Object value)
  {
    String s = null;
    if( axisInfo == null || axisInfo.useDefaultValueLabels() )
      s =  getDefaultValueLabel(value);
    else 
      s =  axisInfo.getTickLabel(value);
     
    // Unlike getTickLabel this may return null.
    return s; 
  }
  
  /**
   * Return the default text display for a value label.
   * This is called by the superclass getValueLabel if there is no axis information object 
   * OR if that axis information object wants default value labels. 
   */
  public String getDefaultValueLabel(Object value){ return getDefaultTickLabel(value); }
  
  /**
    * Given a position along the axis in pixels, return the
    * text display of that value location.
    */
  public abstract String pixelToLabel(int pixel);
  
  /**
   * Return the title from the axis information, or null
   * if there is no axis information.
   */
  public String getAxisTitle()
  {
    AxisInfo ai = getAxisInfo();
    if( ai == null )
      return null;
    return ai.getTitle();
  }
  
  /**
   * Subclasses may override when the first tick spacing differs from the others; by default it
   * equals the regular spacing.
   */
  public int getFirstTickSpacing()
  {
    return getTickSpacing();
  }
  
  /**
   * Returns approximate size in pixels of one
   * tick mark along axis.
   */
  public abstract int getTickSpacing();
  
  /**
   * Convert an index within a series to a pixel position.
   */
  public abstract int indexToPixel(Series ser, int i);

  /**
   * Convert an object-based value to a pixel position.
   */
  public abstract int valueToPixel(Object value);

  /**
   * Convert a double-based value to a pixel position.
   */
  public int valueToPixel(double value) 
  { 
    // Primitive overloads throw unless a subtype that plots that value type overrides them.
    throw new UnsupportedOperationException("double values are not supported by this axis type"); 
  }

  
  /**
   * Convert a float-based value to a pixel position.
   */
  public int valueToPixel(float value)
  { 
    throw new UnsupportedOperationException("float values are not supported by this axis type"); 
  }

  
  /**
   * Convert an int-based value to a pixel position.
   */
  public int valueToPixel(int value) 
  { 
    throw new UnsupportedOperationException("int values are not supported by this axis type"); 
  }


  /**
   * Convert an long-based value to a pixel position.
   */
  public int valueToPixel(long value) 
  { 
    throw new UnsupportedOperationException("long values are not supported by this axis type"); 
  }


  /**
   * Convert an boolean-based value to a pixel position.
   */
  public int valueToPixel(boolean value) 
  { 
    throw new UnsupportedOperationException("boolean values are not supported by this axis type"); 
  }

  /**
   * Prepare for paint() by ensuring that the label font is
   * set up correctly.
   */
  protected void checkFont()
  {
    // Fonts are resolved once and cached; a later Look and Feel or theme change is not picked up.
    if (labelFont == null)
    {
      // Keeps the accelerator font's style and size but takes the family name from the widget
      // theme text font.
      Font defFont = UIManager.getFont("MenuItem.acceleratorFont");
      
      // use the widget text font for these
      labelFont = new Font(Theme.widget().getTextFont().getName(), defFont.getStyle(), defFont.getSize());
      labelFm = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
      
      defFont = UIManager.getFont("TableHeader.font");
      
      // use the widget text font for these
      titleFont = new Font(Theme.widget().getTextFont().getName(), defFont.getStyle(), defFont.getSize());
      titleFm = Toolkit.getDefaultToolkit().getFontMetrics(titleFont);
    }
  }
//////////////////////////////////////////////////////////////////////////
// Layout
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns the preferred size for this axis.
   */
  public Dimension getPreferredSize()
  {
    int wid = 0;
    int hgt = 0;
    // Both orientations currently prefer 50x50; real sizing comes from the chart layout.
    switch(orientation)
    {
      case HORIZONTAL:
        wid = 50;
        hgt = 50;
        break;
      case VERTICAL:
        wid = 50;
        hgt = 50;
        break;
    }
    return new Dimension(wid, hgt);
  }
  
  /**
   * Recalculate layout-specific information pertinent
   * to the particular subtype.
   */
  protected void resetLayout()
  {
    // implementation for subtypes is optional
  }

  public void doLayout()
  {
    if (isHorizontal())
    {
      // Reserved pixels are subtracted from the working length only; for example width 400 with 30
      // reserved gives axisLength 370 and fullLength 400.
      axisLength = getWidth() - reserved;
      fullLength = getWidth();
    }
    else
    {
      axisLength = getHeight() - reserved;
      fullLength = getHeight();
    }
  }
  
  /**
   * Return the length (longer dimension) of this axis in pixels
   * compensating for reserved area.
   */
  public int getAxisLength()
  {
    return axisLength;
  }

  public int getFullLength()
  {
    return fullLength;
  }
  
//////////////////////////////////////////////////////////////////////////
// Paint
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Paint this axis.
   */
  public final void paintComponent(Graphics g)
  {
    // The subclass paints first so the base line drawn below stays on top.
    paintAxis(g);
    
    int wid = getWidth(); 
    int hgt = getHeight(); 
    g.setColor(Color.black);
    if (orientation == HORIZONTAL)
    {
      // The line is drawn along the edge that faces the plot area: top edge for a bottom axis,
      // right edge for a left axis.
      if (leftBottom)
        g.drawLine(0, 0, wid, 0); 
      else
        g.drawLine(0, hgt-1, wid, hgt-1); 
    }
    else
    {
      if (leftBottom)
        g.drawLine(wid-1, 0, wid-1, hgt-1); 
      else
        g.drawLine(0, 0, 0, hgt-1); 
    }
  }
  
  /**
   * Implementation specific axis painting.
   */
  protected abstract void paintAxis(Graphics g);

//////////////////////////////////////////////////////////////////////////
// Users
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Add a user of this axis. The user is opaque
   * to the axis.
   */
  public void addUser(Object user)
  {
    // The list is created lazily; the same user may be added more than once.
    if (users == null) users = new Vector(5);
    users.add(user);
  }
  
  /**
   * Remove a user of this axis.
   */
  public boolean removeUser(Object user)
  {
    if (users == null) return false;
    return users.remove(user);
  }

  /**
   * Return whether this axis is in use by the specified
   * user.
   */
  public boolean isUsedByCanvas(Object user)
  {
    // Matches by identity, unlike removeUser, which matches with equals.
    if (users == null) return false;
    int size = users.size();
    for (int i=0; i<size; ++i)
      if (users.elementAt(i) == user)
        return true;
    return false;
  }
  
  /**
   * Return true if no user is registered with this axis.
   */
  public boolean isUsed()
  {
    // Returns true when there are no users, the opposite of what the name suggests.
    return (users == null || users.size() == 0);
  }
  
  
//////////////////////////////////////////////////////////////////////////
// Zooming
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Return whether or not zooming out could actually do
   * something.  This may be used to set the state of a
   * zoom out button.
   */
  public boolean canZoomOut()
  {
    return zoomStack != null && !zoomStack.empty();
  }

  /**
   * Do a zoom in operation. From and to specify an axis
   * coordinate range to zoom into.
   */
  public final void zoomIn(int from, int to)
  {
    // Clamps the range to the component bounds before the subtype sees it; from greater than to is
    // not reordered.
    from = Math.max(from, 0);
    if (isHorizontal())
      to = Math.min(to, getWidth());
    else
      to = Math.min(to, getHeight());
    
    // do implementation zoom
    ZoomRec rec = doZoomIn(from, to);
    
    // if that returned a zoom record, push it
    // onto our stack, and relayout for new size
    if (rec != null) 
    {
      // A record is pushed only on successful zoom, so each zoomOut undoes exactly one zoom in.
      pushZoom(rec);
      resetLayout();
      revalidate();
      repaint();
    }
  }
  
  /**
   * Do a zoom out operation.
   */
  public final void zoomOut()
  {
    // if we have have entries on our 
    // stack, pop one off for implementation
    ZoomRec rec = popZoom();
    if (rec != null) 
    {
      zoomOut(rec);
      resetLayout();
      revalidate();
      repaint();
    }
  }

  /**
   * Perform an implementation specific zoom in.
   * @return a new zoom record to push onto stack,
   * or null if we couldn't zoom.
   */
  protected abstract ZoomRec doZoomIn(int from, int to);
  
  /**
   * Zoom out the from and to rec amount.
   */
  protected abstract void zoomOut(ZoomRec rec);
  
  /**
   * Push a rec onto our stack.
   */
  private void pushZoom(ZoomRec rec)
  {
    if (zoomStack == null) zoomStack = new Stack();
    zoomStack.push(rec);
  }
  
  /**
   * Pop a rec from our stack, or null.
   */
  private ZoomRec popZoom()
  {
    if (zoomStack == null || zoomStack.empty()) return null;
    return (ZoomRec)zoomStack.pop();
  }
  
//////////////////////////////////////////////////////////////////////////
// MouseListener
//////////////////////////////////////////////////////////////////////////
 
  public void mousePressed(MouseEvent event)
  {
  }

  public void mouseReleased(MouseEvent event)
  {
  }

  public void mouseClicked(MouseEvent event)
  {
  }

  public void mouseEntered(MouseEvent event)
  {
  }

  public void mouseExited(MouseEvent event)
  {
  }
  
//////////////////////////////////////////////////////////////////////////
// ComponentListener
//////////////////////////////////////////////////////////////////////////
  
  public void componentResized(ComponentEvent event)
  {
    // Assumes the parent is a Chart; adding the axis to any other container throws
    // ClassCastException on resize.
    resetLayout();
    ((Chart)getParent()).updateChartArea();
  }

  /** Sent when the component has become hidden. */
  public void componentHidden(ComponentEvent event) {}

  /** Sent when the component's position changes. */
  public void componentMoved(ComponentEvent event) {}

  /** Sent when the component has been shown. */
  public void componentShown(ComponentEvent event) {}

//////////////////////////////////////////////////////////////////////////
// Attribute
//////////////////////////////////////////////////////////////////////////
  
  private int orientation;
  private boolean leftBottom = true;
  private String units;
  private boolean drawTicks = true;
  private boolean drawTickLabels = true;
  private int axisLength;
  private int reserved;
  private int fullLength;
  private AxisInfo axisInfo;
  
//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final int HORIZONTAL = 0;
  public static final int VERTICAL   = 1;
  
  protected static final int TICK_LENGTH = 4;
  protected static final int MARGIN      = 4;
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  protected Font labelFont;
  protected FontMetrics labelFm;
  protected Font titleFont;
  protected FontMetrics titleFm;

  private Stack zoomStack;
  
  private Vector users;
  
//////////////////////////////////////////////////////////////////////////
// Types
//////////////////////////////////////////////////////////////////////////

  protected static interface ZoomRec
  {
  }
  
}
