package com.tridium.workbench.shell;

import com.tridium.ui.BNiagaraWidgetApplication;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.OptionsManager;

/**
 * BWbApplication is the widget application of the workbench: the
 * toolkit makes it (as workbench:WbApplication) when the first widget
 * class loads outside a station; its shells are its children.
 */
public class BWbApplication
  extends BNiagaraWidgetApplication
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbApplication.class);

  /**
   * Told when the user logs off (kiosk mode).
   */
  public static interface LogoffListener
  {
    public void logoff();
  }

  /** The listener told on logoff, or null. */
  public static LogoffListener logOffListener;

  /** True when hosted in a browser applet. */
  public boolean isApplet() { return applet; }

  /** True when started through web start. */
  public boolean isWebStart() { return webstart; }

  /** The shell's options manager, started on first use. */
  public synchronized OptionsManager getOptionsManager()
  {
    // Synchronized, so concurrent first calls make only one manager.
    if (optionsManager == null) optionsManager = new WbOptionsManager(this);
    return optionsManager;
  }

  /** Tell the logoff listener, if any. */
  public void logoff()
  {
    // Read once into a local, so a reset to null between the check and the call cannot cause a
    // null pointer.
    LogoffListener l = logOffListener;
    if (l != null) l.logoff();
  }

  /**
   * Both flags stay false unless set from within this package.
   */
  boolean applet;
  boolean webstart;
  private WbOptionsManager optionsManager;
}
