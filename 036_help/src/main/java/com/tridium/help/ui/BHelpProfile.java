/*
 * Workbench profile for the help window. It trims the standard menu bar and toolbar down to
 * navigation, find and side bar controls. It also drops the locator and status bars, allows only
 * help side bars and opens on the help contents page. Each make method starts from the
 * superclass's result and rebuilds it from pieces taken out of it.
 */
package com.tridium.help.ui;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.BWbStatusBar;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BHelpProfile is a profile for viewing html based help.
 */
public class BHelpProfile
  extends BWbProfile
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHelpProfile.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BHelpProfile(BWbShell shell)
  {
    super(shell);
  }

////////////////////////////////////////////////////////////////
// Profile
////////////////////////////////////////////////////////////////

  public BImage getFrameIcon()
  {
    return BImage.make("module://icons/x16/questionMark.png");
  }

  public String getFrameTitle()
  {
    return Lexicon.make("help").getText("HelpProfile.title");
  }
  
  public BMenuBar makeMenuBar()
  {
    // Pieces are pulled out of the stock menus before removeAll empties the bar; the help menu is
    // not re-added, and only its findBajadoc item survives, under search.
    BMenuBar b = super.makeMenuBar();
    
    BMenu fileMenu = (BMenu)b.get("file");
    BMenu openMenu = fileMenu.removeSubMenu("open");
    BMenu searchMenu = (BMenu)b.get("search");
    BMenu sideBarsMenu = ((BMenu)b.get("window")).removeSubMenu("sidebars");
    BMenu helpMenu = (BMenu)b.get("help");

    fileMenu.keep(new String[] { "newTab", "closeTab", "closeOtherTabs", "nextTab", "prevTab", 
                                 "export", "back", "forward", "home", "refresh", "recentOrds", "close" });
    // Each reorderToTop moves an item to the front, so adding the separator first and openOrd
    // second leaves openOrd at the top with the separator beneath it.
    fileMenu.reorderToTop(fileMenu.add(null, new BSeparator()));
    fileMenu.reorderToTop(fileMenu.add("openOrd", openMenu.removeMenuItem("openOrd")));
    searchMenu.keep(new String[] { "find", "findPrev", "findNext" });
    searchMenu.add(null, new BSeparator());
    searchMenu.add("findBajadoc", helpMenu.removeMenuItem("findBajadoc"));
    
    b.removeAll();
    b.add("file", fileMenu);
    b.add("search", searchMenu);
    b.add("sidebars", sideBarsMenu);
    
    return b;
  }
  
  public BToolBar makeToolBar()
  {
    // Buttons are looked up before removeAll clears the bar; the side bar toggle is read under the
    // name sideBar and re-added under the name sideBars.
    BToolBar b = super.makeToolBar();
    
    // grab existing toolbar buttons
    BAbstractButton back = (BAbstractButton)b.get("back");
    BAbstractButton forward = (BAbstractButton)b.get("forward");
    BAbstractButton home = (BAbstractButton)b.get("home");
    BAbstractButton sidebars = (BAbstractButton)b.get("sideBar");
    
    // add
    b.removeAll();
    b.add("back", back);
    b.add("forward", forward);
    b.add("home", home);
    
    b.add(null, new BSeparator());
    
    b.add("sideBars", sidebars);
    
    return b;
  }
  
  public BWbLocatorBar makeLocatorBar()
  {
    // Returning null leaves the help window without a locator bar; makeStatusBar does the same for
    // the status bar.
    return null;
  }
  
  public boolean hasSideBar(TypeInfo type)
  {
    // Only BHelpSideBar and its subtypes may be shown in this profile.
    return type.is(BHelpSideBar.TYPE);
  }

  public BWbSideBar[] getDefaultSideBars()
  {
    return new BWbSideBar[] { new BHelpSideBar() };
  }

  public BWbStatusBar makeStatusBar() { return null; }

  public BOrd getHomeOrd() { return BOrd.make("workbench:/help/contents.html"); }
  public BOrd getStartOrd() { return getHomeOrd(); }

}
