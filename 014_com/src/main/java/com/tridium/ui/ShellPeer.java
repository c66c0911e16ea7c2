package com.tridium.ui;

import javax.baja.gx.IRectGeom;

/**
 * The toolkit side of a widget shell: it hosts the shell manager
 * which lays out, paints and feeds events to the widget tree.
 */
public interface ShellPeer
{
  /**
   * From then on the given manager does the layout, painting and event delivery.
   */
  public void installShellManager(ShellManager manager);

  public IRectGeom getScreenBounds();
}
