/*
 * Paints the closed face of a list drop-down. It must sit inside a BListDropDown, which supplies
 * the list, the selection and the open state. When closed, it paints the list's selected item with
 * the list's own renderer through a reused Item. While the drop-down is open, it repaints the last
 * item it filled in. Mouse presses and some keys open the drop-down, and letter or digit keys are
 * also forwarded to the list after it opens.
 */
package com.tridium.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;

/**
 * Text for list drop down display.
 */
public class BListDropDownDisplay
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListDropDownDisplay.class);

  public BList getList() 
  { 
    // The parent is cast without a check, so this widget must only be placed in a BListDropDown;
    // with no parent the result is null.
    BListDropDown dd = (BListDropDown)getParent(); 
    if (dd != null) return dd.getList();
    else return null;
  }
  
  public void openDropDown()
  {
    BListDropDown dd = (BListDropDown)getParent(); 
    if (dd != null) dd.openDropDown();
  }

  public BListDropDownDisplay()
  {
  }

  public void computePreferredSize()
  {
    BList list = getList();
    if(list == null) return;
    list.computePreferredSize();
    // Width is the list's preferred width plus 2 and height is one item height minus 2. With no
    // parent, the method returns early and the previous preferred size stays.
    setPreferredSize(list.getPreferredWidth()+2, list.getRenderer().getItemHeight() - 2);
  }

  public void doLayout(BWidget[] children)
  {
  }


  public void paint(Graphics g)
  {
    BListDropDown dd = (BListDropDown)getParent();
    BList list = getList();
    if(list == null) return;
    double w = getWidth();
    double h = getHeight();
    // A disabled control, or one whose drop-down is turned off, gets a flat control background
    // instead of the themed one.
    if (dd.isEnabled() && dd.getDropDownEnabled())
    {
      Theme.dropDown().paintBackground(g, this);
    }
    else
    {
      g.setBrush(Theme.dropDown().getControlBackground(this));
      g.fillRect(0, 0, w, h);
    }
    
    g.push();
    try
    {
      // Shifts rendering 2 units left. The push/pop pair restores the transform even if the
      // renderer throws.
      g.translate(-2, 0);
  
      boolean open = dd.isDropDownOpen();
      if (open)
      {
        // While open, the item filled in by the last closed paint is drawn again. Nothing is drawn
        // until a closed paint with a selection has happened.
        if (item.value != null)
        {
          list.getRenderer().paintItem(g, item);
        }
      }
      else
      {
        int index = list.getSelectedIndex();
        // With no selection (-1) or an empty list, only the background shows. The item width is
        // reduced by 2 to match the left shift.
        if (index != -1 && list.getItemCount() > 0)
        {
          item.index = index;
          item.icon = list.getModel().getItemIcon(index);
          item.value = list.getModel().getItem(index);
          item.width = w - 2;
          item.height = h;
          list.getRenderer().paintItem(g, item);
        }
      }
    } finally { g.pop(); }
    
    if (hasFocus())
    {
      RectGeom r = new RectGeom(0, 0, w-1, h-1);
      // The focus rectangle is one unit smaller than the widget so it stays inside the bounds.
      Theme.widget().paintFocus(g, r);
    }
  }
  
  public String getStyleSelector()
  {
    return "drop-down";
  }
  
  public boolean isFocusTraversable()
  {
    return isFocusTraversable;
  }

  public void setFocusTraversable(boolean b)
  {
    isFocusTraversable = b;
  }

  public void mousePressed(BMouseEvent e)
  {
    requestFocus();
    repaint();
    openDropDown();
  }

  public void keyPressed(BKeyEvent e)
  {
    // only handle unmodified or shifted keys
    if (e.getModifiers() != 0 && e.getModifiers() != 1) return;
    
    BListDropDown dd = (BListDropDown)getParent();

    // enter fires the action
    if (e.getKeyCode() == 10)
    {
      dd.fireActionPerformed(new BWidgetEvent(2, dd));
    }
    
    // down arrow
    else if (e.getKeyCode() == 40)
    {
      e.consume();
      dd.openDropDown();
    }
    
    //entering letters/numbers in the text field will pop up the list box
    else
    {
      int c = e.getKeyCode();
      // AWT key codes for digits and letters equal the characters '0'-'9' and 'A'-'Z', so this
      // test covers every letter key whether or not shift is held.
      if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))
      {
        dd.openDropDown(); //this will force a redirect to the list box which will cause this letter to be re-handled
        dd.getList().keyPressed(e); //this will process the key and update the cursor
      }
    }
  }

  /**
   * Reused on every paint. It also keeps the last item painted while closed, which the open state
   * draws.
   */
  private ListRenderer.Item item = new ListRenderer.Item();
  /**
   * Defaults to true; setFocusTraversable changes it.
   */
  boolean isFocusTraversable = true;
}
