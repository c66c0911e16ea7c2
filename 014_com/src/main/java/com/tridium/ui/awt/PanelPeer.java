/*
 * Serves as the AWT panel that NPopup passes to makeAwtShellManager; installing a shell manager
 * lays it out to fill the whole panel.
 */
package com.tridium.ui.awt;

import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

import javax.baja.gx.IRectGeom;

/**
 * PanelPeer is the simple AWT container for NPopup.
 *
 */
public final class PanelPeer extends Panel implements ShellPeer
{
  
  public final IRectGeom getScreenBounds() { return null; }

  public final void installShellManager(ShellManager manager)
  {
    this.shellManager = manager;
    setLayout(new BorderLayout());
    // The cast requires the manager to be an AWT Component, and BorderLayout.CENTER makes it take
    // all the panel's space.
    add(BorderLayout.CENTER, (Component)manager);
  }
  
  private ShellManager shellManager;
}
