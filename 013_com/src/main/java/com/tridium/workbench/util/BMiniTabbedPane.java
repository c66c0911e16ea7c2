package com.tridium.workbench.util;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BLabelPaneContainer;

public class BMiniTabbedPane extends BLabelPaneContainer
{
/*-
 class BMiniTabbedPane
 {
   properties
   {
    tabPlacement: BValign = BValign.top
   }
   topics
   {
    selectionModified
   }
   actions {}
 }
 -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  
  /**
  * Slot for the <code>tabPlacement</code> property.
  * @see com.tridium.workbench.util.BMiniTabbedPane#getTabPlacement
  */
  public static final Property tabPlacement = newProperty(0, BValign.top, null);
  
  //@GENERATED-SUMMARY:START---slot-constants---BMiniTabbedPane---topics
  
  public static final Topic selectionModified = newTopic(0, null);
  
  //@GENERATED-SUMMARY:END-----slot-constants---BMiniTabbedPane---topics
  
//@formatter:on

  /**
   * Get the <code>tabPlacement</code> property.
   * @see com.tridium.workbench.util.BMiniTabbedPane#tabPlacement
   */
  public BValign getTabPlacement() { return (BValign)get(tabPlacement); }

  /**
   * Set the <code>tabPlacement</code> property.
   * @see com.tridium.workbench.util.BMiniTabbedPane#tabPlacement
   */
  public void setTabPlacement(BValign v) { set(tabPlacement, v, null); }

////////////////////////////////////////////////////////////////
// Topic
////////////////////////////////////////////////////////////////


  /**
   * Fired as a widget event as the user presses the mouse
   * and selects a new tab.  
   */
  public void fireSelectionModified(BWidgetEvent event) { fire(selectionModified, event, null); }

//@formatter:off

//@GENERATED-SUMMARY:START---javax.baja.sys.Type-overrides---BMiniTabbedPane

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMiniTabbedPane.class);

//@GENERATED-SUMMARY:END-----javax.baja.sys.Type-overrides---BMiniTabbedPane

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BMiniTabbedPane() {}

  /**
   * Constructor
   */
  public BMiniTabbedPane(BValign tabPlacement)
  {
    setTabPlacement(tabPlacement);
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  public Point translateToChild(BWidget child, Point p)
  {
    // account for the tab list height when the tabs are above
    // the child
    if (getTabPlacement().equals(BValign.bottom))
      return super.translateToChild(child, p);
    else
      return super.translateToChild(child, new Point(p.x, p.y+getTabHeight()));
  }

  public void paint(Graphics g)
  {
    BWidget[] children = getChildWidgets();
    if (children.length == 0) return;
    clampIdx(children.length);
    
    // paint the content of the selected pane
    paintChild(g, ((BLabelPane)children[idx]).getContent());
    
    BValign tabPlacement = getTabPlacement();
    if (tabPlacement.equals(BValign.center))
      tabPlacement = BValign.top;
    
    g.translate(0, tabListY);
    try
    {
      g.translate(-xOffset, 0.0);
      try 
      {
        paintLabels(g, children, tabPlacement);
      }
      catch(Exception e) { e.printStackTrace(); }
      g.translate(xOffset, 0.0);
      
      if (tooLong) { paintArrows(g, getWidth()-18.0, tabPlacement.equals(BValign.top) ? 9.0 : 8.0); }
    }
    catch(Exception e) { e.printStackTrace();  }
    g.translate(0, -tabListY);
  }
  
  private void paintLabels(Graphics g, BWidget[] children, BValign tabPlacement)
  {
    double h = getTabHeight();
    double x = 3.0;
    
    g.setBrush(BColor.black);
    g.setFont(textFont);
    for(int i=0; i<children.length; ++i)
    {
      String s = ((BLabelPane)children[i]).getLabel().getText();
      double w = textFont.width(s) + 12;
      if (tabPlacement.equals(BValign.top))
      {
        if (i == idx)
        {
          g.setBrush(theme.getControlHighlight());
          g.fillRect(x, 3.0, w, h-3.0);
          g.setBrush(BColor.black);
          g.strokeLine(x, 3.0, x, h);
          g.strokeLine(x+w, 3.0, x+w, h);
          g.strokeLine(x, 3.0, x+w, 3.0);
        }
        else
        {
          g.setBrush(theme.getControlShadow());
          g.strokeLine(x+w, 4.0, x+w, textFont.getHeight()+2.0);
        }
        g.setBrush(textBrush);
        g.drawString(s, x+6, textFont.getAscent()+4);
        
      }
      else // bottom 
      {
        if (i == idx)
        {
          g.setBrush(theme.getControlHighlight());
          g.fillRect(x, 1.0, w, h-3.0);
          g.setBrush(BColor.black);
          g.strokeLine(x, 1.0, x, h-3);
          g.strokeLine(x+w, 1.0, x+w, h-3);
          g.strokeLine(x, h-3, x+w, h-3);
        }
        else
        {
          g.setBrush(theme.getControlShadow());
          g.strokeLine(x+w, 3.0, x+w, textFont.getHeight());
        }
        g.setBrush(textBrush);
        g.drawString(s, x+6, textFont.getAscent()+1);
      }
      x += w;
    }
  }
  
  private void paintArrows(Graphics g, double x, double y) 
  {
    double w = 18.0;
    double h = getTabHeight();
    
    g.setBrush(theme.getControlBackground());
    g.fillRect(x, 1.0, w, h-1.0);
    
    g.setBrush(theme.getControlShadow());
    
    if (leftEnabled)
    {
      // filled left arrow
      g.strokeLine(x+3, y, x+3, y);
      g.strokeLine(x+4, y-1, x+4, y+1);
      g.strokeLine(x+5, y-2, x+5, y+2);
      g.strokeLine(x+6, y-3, x+6, y+3);
      g.strokeLine(x+7, y-4, x+7, y+4);
    }
    else
    {
      // outlined left arrow
      g.strokeLine(x+3, y, x+3, y);
      g.strokeLine(x+3, y, x+3, y);
      g.strokeLine(x+4, y-1, x+4, y-1);
      g.strokeLine(x+4, y+1, x+4, y+1);
      g.strokeLine(x+5, y-2, x+5, y-2);
      g.strokeLine(x+5, y+2, x+5, y+2);
      g.strokeLine(x+6, y-3, x+6, y-3);
      g.strokeLine(x+6, y+3, x+6, y+3);
      g.strokeLine(x+7, y-4, x+7, y+4);
    }
     
    if (rightEnabled)
    {
      // filled right arrow
      g.strokeLine(x+14, y, x+14, y);
      g.strokeLine(x+13, y-1, x+13, y+1);
      g.strokeLine(x+12, y-2, x+12, y+2);
      g.strokeLine(x+11, y-3, x+11, y+3);
      g.strokeLine(x+10, y-4, x+10, y+4);
    }
    else
    {
      // outlined right arrow
      g.strokeLine(x+14, y, x+14, y);
      g.strokeLine(x+14, y, x+14, y);
      g.strokeLine(x+13, y-1, x+13, y-1);
      g.strokeLine(x+13, y+1, x+13, y+1);
      g.strokeLine(x+12, y-2, x+12, y-2);
      g.strokeLine(x+12, y+2, x+12, y+2);
      g.strokeLine(x+11, y-3, x+11, y-3);
      g.strokeLine(x+11, y+3, x+11, y+3);
      g.strokeLine(x+10, y-4, x+10, y+4);
    }
  }
  
  public void mousePulsed(BMouseEvent e)
  {
    double x = e.getX();
    double y = e.getY();
    if (tooLong && x >= getWidth()-18.0)
    {
      if (x >= getWidth()-9) 
      { 
        if (rightEnabled) 
        {
          xOffset += 20;
          if (xOffset > getMaxOffset()) xOffset = getMaxOffset();
          leftEnabled = xOffset > 0;
          rightEnabled = xOffset < getMaxOffset();
          repaint();
        }
      }
      else 
      { 
        if (leftEnabled) 
        {
          xOffset -= 20;
          if (xOffset < 0) xOffset = 0;
          leftEnabled = xOffset > 0;
          rightEnabled = xOffset < getMaxOffset();
          repaint();
        }
      }
    }
  }
  
  public void mousePressed(BMouseEvent e)
  {
    double x = e.getX();
    double y = e.getY();
    if (tooLong && x >= getWidth()-18.0) return;
    
    // now resolve which tab was pressed
    for (int i=0; i<mousingRectGeoms.size(); ++i)
    {
      if (((RectGeom)mousingRectGeoms.get(i)).contains(x+xOffset, y) && idx != i)
      {
        idx = i;
        fireSelectionModified(new BWidgetEvent(1, this));
        relayout();
        return;
      }
    }
  }

  private double getMaxOffset()
  {
    return totalWidth - getWidth() + 24.0;
  }
  
  private void layoutRects(BWidget[] children, double h, BValign tabPlacement)
  {
    double x = totalWidth = 3.0;
    mousingRectGeoms.clear();
    
    for(int i=0; i<children.length; ++i)
    {
      String s = ((BLabelPane)children[i]).getLabel().getText();
      double w = textFont.width(s) + 12;
      if (tabPlacement.equals(BValign.top))
      {
        mousingRectGeoms.add(new RectGeom(x, 3.0, w, h-3.0));
      }
      else // bottom 
      {
        mousingRectGeoms.add(new RectGeom(x, 1.0, w, tabListY+h-3.0));
      }
      x += w;
      totalWidth += w;
    }
    
    if (totalWidth > getWidth())
    {
      if (xOffset > getMaxOffset()) xOffset = getMaxOffset();
      tooLong = true;
      leftEnabled = xOffset > 0;
      rightEnabled = xOffset < getMaxOffset();
    }
    else
    {
      tooLong = false;
      xOffset = 0.0;
    }
  }


  public void computePreferredSize()
  {
    BWidget[] children = getChildWidgets();
    if (children.length == 0)
    {
      setPreferredSize(10.0, getTabHeight());
      return;
    }

    double w = 0.0;
    double subH = 0.0;
    for(int i=0; i<children.length; ++i)
    {
      BWidget child = ((BLabelPane)children[i]).getContent();
      
      child.computePreferredSize();
      w = Math.max(w, child.getPreferredWidth());
      subH = Math.max(subH, child.getPreferredHeight());
    }
    setPreferredSize(w, subH + getTabHeight());
  }
  
  public void doLayout(BWidget[] children)
  {
    double h = getTabHeight();
    
    BValign tabPlacement = getTabPlacement();
    if (tabPlacement.equals(BValign.center))
    {
      System.out.println("WARNING: BMiniTabbedPane.aligment cannot be set to 'center'");
      tabPlacement = BValign.top;
    }
    
    clampIdx(children.length);

    // tabs go at the top or the bottom of the widget
    tabListY =  tabPlacement.equals(BValign.top) ? 0 : getHeight()-h;
    layoutRects(children, h, tabPlacement);
    for(int i=0; i<children.length; ++i)
    {
      BLabelPane child = (BLabelPane)children[i];
      BWidget widget = child.getContent();
      
      if (i == idx)
      {
        double x = 0;
        double y = tabPlacement.equals(BValign.top) ? h : 0;
        double w = getWidth();
        double sh = getHeight()-h;
      
        child.setBounds(x, y, w, sh);
        child.setVisible(true);
        
        widget.setBounds(x, y, w, sh);
        widget.setVisible(true);
      }
      else
      {
        child.setBounds(0, 0, 0, 0);
        child.setVisible(false);

        widget.setBounds(0, 0, 0, 0);
        widget.setVisible(false);
      }
    }
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////
  
  public BLabelPane getSelectedLabelPane()
  {
    BWidget[] children = getChildWidgets();
    if (children.length == 0) return null;
    clampIdx(children.length);

    return (BLabelPane)children[idx];
  }

  /**
   * Pull the selected index back to the last of count panes when panes were removed after it
   * was chosen; with no panes it is left as is.
   */
  private void clampIdx(int count)
  {
    if (count > 0 && idx >= count) idx = count-1;
  }
  
  public void selectPane(BWidget pane)
  {
    System.out.println("BMiniTabbedPane.selectPane: aaa " + pane);
    BWidget[] children = getChildWidgets();
    if (children.length == 0) throw new IllegalStateException();
    
    for(int i=0; i<children.length; ++i)
    {
      System.out.println("BMiniTabbedPane.selectPane: bbb " + i + ", " + ((BLabelPane)children[i]).getContent());
      if (((BLabelPane)children[i]).getContent() == pane)
      {
        idx = i;
        relayout();
        return;
      }
    }
    
    throw new IllegalStateException();
  }
  
////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  private static double getTabHeight() {  return textFont.getHeight()+4; }

  private static WidgetTheme theme = Theme.widget();
  private static BFont textFont = theme.getTextFont();
  private static BBrush textBrush = theme.getTextBrush();
  
  private ArrayList mousingRectGeoms = new ArrayList();   
  
  private int idx = 0;
  private double totalWidth = 0;
  private double tabListY = 0;
  private double xOffset = 0;
  private boolean tooLong = false;
  private boolean leftEnabled = false;
  private boolean rightEnabled = false;

}
