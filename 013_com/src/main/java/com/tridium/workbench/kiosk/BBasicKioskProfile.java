/*
 * Kiosk profile that strips the workbench shell down to a single locator bar, with no menu, tool
 * or status bar, no side bars and no tools. Admin users get no view from it, and other users get
 * whatever the base profile allows. The locator bar is built on first request and cached in a
 * package field, so every later call returns the same instance. Its left side holds back, forward
 * and context-menu buttons taken from the shell's command set, and its right side holds a logoff
 * button, so the shell must be a BNiagaraWbShell.
 */
package com.tridium.workbench.kiosk;

import com.tridium.sys.registry.NAgentInfo;
import com.tridium.workbench.shell.BNiagaraWbLocatorBar;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.agent.AgentInfo;
import javax.baja.gx.BInsets;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.BWbStatusBar;
import javax.baja.workbench.kiosk.BKioskProfile;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BBasicKioskProfile defines the basic shell modifications for kiosk
 * mode.
 *
 */
public class BBasicKioskProfile
  extends BKioskProfile

{

  /**
   * TYPE is registered once per class.
   */
  public static final Type TYPE = Sys.loadType(BBasicKioskProfile.class);
  public Type getType() { return TYPE; }

  public BBasicKioskProfile(BWbShell shell)
  {
    super(shell);
  }

  public BBasicKioskProfile()
  {
  }

// publish //

  /**
   * No menu bar.
   */
  public BMenuBar makeMenuBar()
  {
    return null;
  }

  /**
   * No tool bar.
   */
  public BToolBar makeToolBar()
  {
    return null;
  }

  /**
   * Locator bar with back, forward, and context menu.
   */
  public BWbLocatorBar makeLocatorBar()
  {
    // Built only once, so changes made to the shell's commands after the first call do not reach
    // the cached bar.
    if (locatorBar == null)
    {
      BNiagaraWbShell wbShell = (BNiagaraWbShell)getShell();

      // left
      BToolBar left = new BToolBar();
      left.add("back",     makeButton(wbShell.commands.back));
      left.add("forward",  makeButton(wbShell.commands.forward));
      left.add("sep0",     new BSeparator());
      left.add("rightClick",  makeButton(wbShell.commands.rightClickButton));
      // After all children are added, each button among them is switched to the normal style; the
      // separator fails the instanceof test and is left alone.
      BWidget[] widgets = left.getChildWidgets();
      for (int i=0; i<widgets.length; ++i)
        if (widgets[i] instanceof BAbstractButton)
          ((BAbstractButton)widgets[i]).setButtonStyle(BButtonStyle.normal);

      // locator bar
      locatorBar = new BNiagaraWbLocatorBar(wbShell, true, false);
      locatorBar.setLeft(new BBorderPane(left, 2, 5, 2, 2));
      // The logoff button is a plain BButton, not made through makeButton, so it keeps its default
      // padding and focus behaviour.
      locatorBar.setRight(new BBorderPane(new BButton(wbShell.commands.logoff), 2, 2, 2, 5));
    }
    return locatorBar;
  }

  /**
   * No status bar.
   */
  public BWbStatusBar makeStatusBar()
  {
    return null;
  }


  /**
   * Admins always return false.
   */
  public boolean hasView(BObject obj, AgentInfo user)
  {
    // Admins are refused here whatever the object; any other user falls through to the base
    // profile's rule.
    if (NAgentInfo.isAdmin(user)) return false;
    return super.hasView(obj, user);
  }

  /**
   * False.
   */
  public boolean hasSideBar() { return false; }

  /**
   * Null.
   */
  public BWbSideBar[] getDefaultSideBars() { return null; }

  /**
   * False.
   */
  public boolean hasTools() { return false; }

  /**
   * False.
   */
  public boolean hasTool(TypeInfo ti) { return false; }

////////////////////////////////////////////////////////////////
// Internal Utils
////////////////////////////////////////////////////////////////

  private BAbstractButton makeButton(Object o)
  {
    // A Command gets a new button that is not focus traversable, while a button passed in is
    // reused as is. In both cases only the padding, 10 on every side, is changed, and any other
    // object raises IllegalArgumentException.
    if (o instanceof Command)
    {
      BAbstractButton b = BAbstractButton.make((Command)o, false, true);
      b.setFocusTraversable(false);
      b.setPadding(BInsets.make(10));
      return b;
    }
    else if (o instanceof BAbstractButton)
    {
      BAbstractButton b = (BAbstractButton)o;
      b.setPadding(BInsets.make(10));
      return b;
    }
    else throw new IllegalArgumentException("Don't know how to handle " + o.getClass());
  }

// attribs //

  BNiagaraWbLocatorBar locatorBar;
}
