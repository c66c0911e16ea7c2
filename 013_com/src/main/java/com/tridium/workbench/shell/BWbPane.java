package com.tridium.workbench.shell;

import com.tridium.workbench.console.BConsole;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbStatusBar;
import javax.baja.workbench.view.BWbView;

/**
 * BWbPane lays out the shell: menu bar, tool bar and locator bar on
 * top; the side bars left of the view tabs (split); the console under
 * the views when shown; the status bar at the bottom.
 */
public class BWbPane
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPane.class);

  /**
   * A pane always needs its shell, so the no-argument constructor always throws.
   */
  public BWbPane() { throw new IllegalStateException(); }

  public BWbPane(BNiagaraWbShell shell)
  {
    this.shell = shell;
    // initShell makes the profile before the pane, so it is already set here.
    BWbProfile profile = shell.getProfile();

    // A bar the profile returns as null is left out of the layout, and the getters then return
    // null. The update methods skip it.
    menuBar = profile.makeMenuBar();
    toolBar = profile.makeToolBar();
    locatorBar = profile.makeLocatorBar();
    statusBar = profile.makeStatusBar();
    views = new BViewTabbedPane(shell, this);
    if (profile.hasSideBar())
    {
      sideBar = new BSideBarPane();
      sideBar.initFromProfile(profile);
    }

    // One column, filled to the full width, with no gaps.
    BGridPane top = new BGridPane(1);
    top.setColumnAlign(BHalign.fill);
    top.setRowGap(0);
    if (menuBar != null) top.add("menuBar", menuBar);
    if (toolBar != null) top.add("toolBar", toolBar);
    if (locatorBar != null) top.add("locatorBar", locatorBar);

    // The views get 75% of the height over a placeholder that the console later takes.
    viewSplit = new BSplitPane(BOrientation.vertical, 75);
    viewSplit.setWidget1(views);
    viewSplit.setWidget2(new BNullWidget());

    setTop(top);
    if (sideBar != null)
    {
      // The side bars start at 25% of the width, matching the initial lastSplit.
      sideSplit = new BSplitPane(BOrientation.horizontal, 25);
      sideSplit.setWidget1(sideBar);
      sideSplit.setWidget2(viewSplit);
      setCenter(sideSplit);
    }
    else
    {
      setCenter(viewSplit);
    }
    if (statusBar != null) setBottom(statusBar);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BWidget getMenuBar() { return menuBar; }

  public BWidget getToolBar() { return toolBar; }

  public BWbLocatorBar getLocatorBar() { return locatorBar; }

  public BWbStatusBar getStatusBar() { return statusBar; }

  /** The console, made on first use. */
  public BConsole getConsole()
  {
    if (console == null) console = new BConsole();
    return console;
  }

  /**
   * False before the console is first made.
   */
  public boolean isConsoleVisible() { return viewSplit.getWidget2() == console && console != null; }

  /** Show or hide the console under the views. */
  public void setConsoleVisible(boolean visible)
  {
    if (visible == isConsoleVisible()) return;
    // Showing the console makes it on first use.
    viewSplit.setWidget2(visible ? (BWidget)getConsole() : new BNullWidget());
    // The views take 70% when the console is shown; 100% when it is hidden.
    viewSplit.setDividerPosition(visible ? 70 : 100);
    relayout();
  }

  public boolean isSideBarVisible() { return sideSplit != null && sideSplit.getWidget1() == sideBar; }

  /** Show or hide the side bars. */
  public void setSideBarVisible(boolean visible)
  {
    // Without a side bar in the profile there is no split, and the call is ignored.
    if (sideSplit == null || visible == isSideBarVisible()) return;
    if (visible)
    {
      sideSplit.setWidget1(sideBar);
      sideSplit.setDividerPosition(lastSplit);
    }
    else
    {
      // Remember the width so showing the side bars again restores it.
      lastSplit = sideSplit.getDividerPosition();
      sideSplit.setWidget1(new BNullWidget());
      sideSplit.setDividerPosition(0);
    }
    relayout();
  }

  /** The side bar split, in percent of the width. */
  public double getSplitPosition()
  {
    if (sideSplit == null) return lastSplit;
    return isSideBarVisible() ? sideSplit.getDividerPosition() : lastSplit;
  }

  public void setSplitPosition(double pos)
  {
    // Only values strictly between 0 and 100 are accepted; 0 and 100 are ignored.
    if (pos <= 0 || pos >= 100) return;
    lastSplit = pos;
    // While the side bars are hidden, the position is only stored and applied when they are shown.
    if (sideSplit != null && isSideBarVisible()) sideSplit.setDividerPosition(pos);
  }

////////////////////////////////////////////////////////////////
// Updates
////////////////////////////////////////////////////////////////

  /** The tab's view or ord changed: update the bars. */
  public void update(BViewTab tab)
  {
    if (locatorBar != null) locatorBar.activeViewChanged();
    if (sideBar != null) sideBar.activeViewChanged();
    // initShell makes the commands before the pane, so they exist here.
    shell.commands.update();
    // The bars follow the selected tab, which need not be the tab passed in.
    BViewTab active = views.tab();
    showViewBars(active == null ? null : active.view);
  }

  /**
   * Show the view's menus after the shell's, its tool bar after the
   * shell's and its supplement in the status bar, in place of those of
   * the view shown before.
   */
  void showViewBars(BWbView view)
  {
    // Showing the same view again leaves its menus and tool bar in place.
    if (view == barView) return;
    barView = view;
    if (menuBar != null)
    {
      // The previous view's menus come out first, so menus do not pile up across views.
      for (int i=0; i<viewMenus.length; ++i) menuBar.remove(viewMenus[i]);
      BMenu[] menus = view == null ? null : view.getViewMenus();
      // Null menus become an empty array, so the next removal loop needs no null check.
      viewMenus = menus == null ? new BMenu[0] : menus;
      for (int i=0; i<viewMenus.length; ++i) menuBar.add(null, viewMenus[i]);
    }
    if (toolBar != null)
    {
      if (viewToolBar != null) toolBar.remove(viewToolBar);
      viewToolBar = view == null ? null : view.getViewToolBar();
      if (viewToolBar != null) toolBar.add("viewToolBar", viewToolBar);
    }
    if (statusBar != null)
    {
      BWidget supplement = view == null ? null : view.getViewStatusBarSupplement();
      // A null widget replaces a missing supplement, clearing the previous view's supplement.
      statusBar.setSupplement(supplement == null ? new BNullWidget() : supplement);
    }
    relayout();
  }

  public void showStatus(String msg)
  {
    if (statusBar != null) statusBar.showStatus(msg);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final BNiagaraWbShell shell;
  final BWidget menuBar;
  final BWidget toolBar;
  final BWbLocatorBar locatorBar;
  final BWbStatusBar statusBar;
  public final BViewTabbedPane views;
  public BSideBarPane sideBar;
  BSplitPane viewSplit;
  BSplitPane sideSplit;
  BConsole console;
  double lastSplit = 25;
  BWbView barView;
  BMenu[] viewMenus = new BMenu[0];
  BToolBar viewToolBar;
}
