/*
 * Holds the shell's view tabs and handles tab selection, tab order, closing and tab names. Tabs
 * are BViewTab children stored as properties, and getTabs reads them in property order. Selecting
 * a tab makes it push its state into the shell and prime its view. Adding or removing a tab
 * re-enables the multi-tab commands. Mouse dragging swaps a tab's property position with the tab
 * under the pointer. toTabName derives a short label from the target's nav name or from the ord,
 * truncated to MAX_NAME characters.
 */
package com.tridium.workbench.shell;

import java.util.ArrayList;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;

/**
 * BViewTabbedPane holds the view tabs of the workbench shell.
 */
public class BViewTabbedPane
  extends BTabbedPane
{  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BViewTabbedPane.class);
  
  private BNiagaraWbShell shell;
  private BWbPane pane;

  public BViewTabbedPane()
  {
    // A pane needs its shell and BWbPane, so the no-argument constructor cannot make a usable one.
    throw new IllegalStateException();
  }

  public BViewTabbedPane(BNiagaraWbShell shell, BWbPane pane)
  {
    this.shell = shell;
    this.pane = pane;
    // The strip is hidden while only one tab exists; the constructor adds that first tab so tab()
    // is never empty after construction.
    setShowSingleTab(false);
    setPaintFullBorder(false);
    setTabSupport(new Support(this));
    addTab();

    // The close button is placed in the tab area as the tab control and runs the shell's closeTab
    // command.
    BButton close = new BButton(shell.commands.closeTab, false, true);
    close.setButtonStyle(BButtonStyle.toolBar);
    setTabControl(close);
  }
   
  //////////////////////////////////////////////////////////////
  // Access
  //////////////////////////////////////////////////////////////

  public BViewTab tab()
  {
    return (BViewTab)getSelectedLabelPane();
  }

  public BViewTab[] getTabs()
  {
    ArrayList list = new ArrayList();
    // Walks child properties in order and keeps only BViewTab values, so the array order matches
    // the visible tab order.
    for (Cursor c = getProperties(); c.nextComponent(); )
    {
      if (c.get() instanceof BViewTab)
      {
        BViewTab tab = (BViewTab)c.get();
        list.add(c.get());
      }
    }
    return (BViewTab[])list.toArray(new BViewTab[list.size()]); 
  }
  
  public BViewTab[] getModifiedTabs()
  {
    ArrayList list = new ArrayList();
    for (Cursor c = getProperties(); c.nextComponent(); )
    {
      if (c.get() instanceof BViewTab)
      {
        BViewTab tab = (BViewTab)c.get();
        // Tabs without a view are skipped; a tab counts as modified only when its view reports
        // isModified.
        if (tab.view != null && tab.view.isModified()) list.add(c.get());
      }
    }
    return (BViewTab[])list.toArray(new BViewTab[list.size()]); 
  }
  
  public static int indexOf(BViewTab[] tabs, BViewTab tab)
  {
    for(int i=0; i<tabs.length; ++i)
      if (tabs[i] == tab)
        return i;
    return -1;
 }

//////////////////////////////////////////////////////////////
// BTabbedPane
//////////////////////////////////////////////////////////////

  public void selectionModified(BLabelPane newSelection)
  {
    // After the base selection change, the new tab rebinds shell commands and undo controls, then
    // its view, if any, is primed.
    super.selectionModified(newSelection);
    tab().updateShell();
    if (tab().view != null) tab().view.prime();
  }
  
  public void added(Property property, Context context)
  {
    super.added(property, context);
    numberOfTabsUpdated();
  }
  
  public void removed(Property property, BValue old, Context context)
  {
    super.removed(property, old, context);
    numberOfTabsUpdated();
  }
  
  void numberOfTabsUpdated()
  {
    // Close, close-others, next, previous and refresh are enabled only with two or more tabs; for
    // example, removing the second-to-last tab disables all five.
    boolean multipleViews = getTabs().length > 1;
    shell.commands.closeTab.setEnabled(multipleViews);
    shell.commands.closeOtherTabs.setEnabled(multipleViews);
    shell.commands.nextTab.setEnabled(multipleViews);
    shell.commands.prevTab.setEnabled(multipleViews);
    shell.commands.refreshTabs.setEnabled(multipleViews);
  }
  

///////////////////////////////////////////////////////////////
// Fault painting
///////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    super.paint(g);
    BViewTab tab = tab();
    if (tab != null && tab.fault != null)
      paintFault(g, tab.fault);
  }

  private void paintFault(Graphics g, String fault)
  {
    // Places the label near the bottom-right corner with a 20-pixel margin, clamped to at least
    // 10. Example: an 800x600 pane and a 200x40 label give x=580, y=540, and a 220x60 box at (570,
    // 530).
    double vw = getWidth();
    double vh = getHeight();
    BLabel label = new BLabel(fault, BHalign.left);
    label.setImage(faultIcon);
    label.computePreferredSize();
    double w = label.getPreferredWidth();
    double h = label.getPreferredHeight();
    double x = Math.max(10.0, vw-w-20.0);
    double y = Math.max(10.0, vh-h-20.0);
    // The label is laid out at the origin and painted after translating to (x, y), so it is never
    // added as a child.
    label.setBounds(0, 0, w, h);
    label.doLayout(null);

    // Translucent yellow fill (alpha 180) with a black outline, drawn 10 pixels outside the label
    // on each side.
    g.setBrush(BColor.make(0xff, 0xff, 0x00, 180));
    g.fillRect(x-10, y-10, w+20, h+20);
    g.setBrush(BColor.black);
    g.strokeRect(x-10, y-10, w+20, h+20);
    g.translate(x, y);
    label.paint(g);
  }

///////////////////////////////////////////////////////////////
// Mouse
///////////////////////////////////////////////////////////////

  public void mouseDragged(BMouseEvent e)
  {
    // Is the user dragging a label pane.
    if (dragged != null)
    {
      // Check if the mouse has moved over another label pane.
      BViewTab moveSource = (BViewTab)tabAt(e.getX(), e.getY());
      if (moveSource instanceof BViewTab) // Not allowed to move to space without a label pane.
      {
        // check for swapback timeout
        if (moveSource != lastSwap || Clock.millis() - lastSwapTimestamp > 1000)
        {
          lastSwap = null;
          
          // Get all the property values
          Property values[] = getDynamicPropertiesArray();
          int moveSourceIndex = -1;
          int moveTargetIndex = -1;
          for (int i = 0; i < values.length; i++)
          {
            if (values[i] == moveSource.getPropertyInParent())
              moveSourceIndex = i;
            else if (values[i] == dragged.getPropertyInParent())
              moveTargetIndex = i;
          }
          if (moveSourceIndex != -1 && moveTargetIndex != -1)
          {
            Property moveHolder = values[moveSourceIndex];
            values[moveSourceIndex] = values[moveTargetIndex];
            values[moveTargetIndex] = moveHolder;
            lastSwap = moveSource;
            lastSwapTimestamp = Clock.millis();
          }
          reorder(values);
        }
      }
    }
    super.mouseDragged(e);
  }

  public void mouseDragStarted(BMouseEvent e)
  {
    BLabelPane labelPane = tabAt(e.getX(), e.getY());
    if (labelPane instanceof BViewTab)
    {
      dragged = (BViewTab)labelPane;
      lastSwap = null;
    }
    super.mouseDragStarted(e);
  }

  public void mouseReleased(BMouseEvent e)
  {
    // Ending the press ends any drag, so a later drag must start over through mouseDragStarted.
    dragged = null;
    super.mouseReleased(e);
  }

  public void mousePressed(BMouseEvent e)
  {
    // Pressing button 2 over a tab closes that tab, subject to the shell's confirmation; over
    // empty space nothing happens. Any other press gets the default handling.
    if (e.isButton2Down())
    {
      BLabelPane pane = tabAt(e.getX(), e.getY());
      if (pane != null)
        ((BViewTab)pane).closeTab();
    }
    else
      super.mousePressed(e);
  }

  //////////////////////////////////////////////////////////////
  // Tab navigation
  //////////////////////////////////////////////////////////////

  public void selectNextTab()
  {
    BViewTab[] all = getTabs();
    // The index wraps with modulo: with three tabs, index 2 moves to 0. If the current tab is not
    // found, -1 plus 1 selects the first tab.
    int w = indexOf(all, tab());
    selectLabelPane(all[(w+1) % all.length]);
  }
  
  public void selectPrevTab()
  {
    BViewTab[] all = getTabs();
    // Going back from index 0 wraps to the last tab; with three tabs, 0 moves to 2.
    int w = indexOf(all, tab()) - 1;
    if (w < 0) w = all.length - 1;
    selectLabelPane(all[w]);
  }

  //////////////////////////////////////////////////////////////
  // Tab lifecycle
  //////////////////////////////////////////////////////////////

  public BViewTab addTab()
  {
    BViewTab tab = new BViewTab(shell); 
    add(null, tab);
    selectLabelPane(tab);
    return tab;
  }
  
  public void removeTab(BViewTab tab)
  {
    // Only a tab owned by this pane can be removed.
    if (tab.getParent() != this) throw new IllegalStateException();
    
    // if we are closing current tab, select another tab first
    if (tab == tab()) selectPrevTab();
    
    // now remove it out of the label grid pane
    remove(tab.getPropertyInParent());
  }
  
  //////////////////////////////////////////////////////////////
  // Support
  //////////////////////////////////////////////////////////////  
  
  public static String toTabName(BOrd ord, OrdTarget target)
  {
    String name = null;
    try
    {
      // A target that is a nav node supplies its nav display name; otherwise, or when that name is
      // null, the name comes from the ord text.
      if (target != null && target.get() != null)
      {
        BObject target2 = (BObject)target.get();
        if (target2 instanceof BINavNode)
          name = ((BINavNode)target2).getNavDisplayName(null);
      }
    
      if (name == null) name = toTabNameFromOrd(ord);
    }
    catch (Exception e) { e.printStackTrace(); name = "" + ord; }

    // Keeps the last MAX_NAME characters behind "...": a 40-character name becomes "..." plus its
    // last 25 characters, 28 in all.
    if (name.length() > MAX_NAME)
      name = "..." + name.substring(name.length()-MAX_NAME, name.length());

    return name;
  }

  private static String toTabNameFromOrd(BOrd ord)
  {
    // short tab name is the ord name or handle
    //   station:|slot:|view:baja:UxTable

    if (ord.isNull()) return "null";

    // attempt to parse the ord into its query segments
    OrdQuery[] segs = ord.parse();
    int n = segs.length;
    // Starts from the last query segment of the parsed ord.
    OrdQuery seg = segs[n-1];
    String name = null;
    String suffix = null;

    // if the last segment is a view query, then step back one
    // segment and use that one for the name; for example
    //   view:baja:UxTable
    if (seg instanceof ViewQuery && n >= 2)
    {
      String viewid = ((ViewQuery)seg).getViewId();
      if (viewid != null)
      {
        int colon = viewid.indexOf(':');
        if (colon > 0) viewid.substring(colon+1);
      }
      // Decrements n and then takes index n-1, which is the second-to-last segment: for
      // station:|slot:/a/b|view:baja:UxTable that is the slot segment.
      seg = segs[--n-1];
    }

    // grab the name of the last segment
    name = seg.toString();

    // if the name is too long, then take just the segment's name without handler qualification
    if (name.length() > MAX_NAME)
    {
      // Drops everything up to and including the first slash, but only when the slash is not the
      // first character. Longer results are still cut by toTabName.
      int slash = name.indexOf('/');
      if (slash > 0) name = name.substring(slash+1);
    }

    return name;
  }

  /**
   * Drag state: the held tab, plus the last tab swapped with and when, which drive the swap
   * timeout in mouseDragged.
   */
  BViewTab dragged = null;
  long lastSwapTimestamp = -1;
  BViewTab lastSwap = null;  
    
  private static final int MAX_NAME = 25;
  static final BImage faultIcon = BImage.make("module://icons/x32/warning.png");


  static class Support
    extends BTabbedPane.TabSupport
  {
    private final BViewTabbedPane tabbedPane;

    Support(BViewTabbedPane tabbedPane)
    {
      this.tabbedPane = tabbedPane;
    }

    /**
     * Builds a fresh menu on each popup, with new tab, a separator, then close and close-others
     * commands bound to the clicked tab, and opens it at the mouse position within the pane.
     */
    public void tabPopup(BLabelPane pane, BMouseEvent event)
    {
      BViewTab tab = (BViewTab)pane;

      BMenu menu = new BMenu();
      menu.add(null, tabbedPane.shell.commands.newTab);
      menu.add(null, new BSeparator());
      menu.add(null, tabbedPane.shell.commands.makeCloseTab(tab));
      menu.add(null, tabbedPane.shell.commands.makeCloseOtherTabs(tab));

      menu.open(tabbedPane, event.getX(), event.getY());
    }
  }

}
