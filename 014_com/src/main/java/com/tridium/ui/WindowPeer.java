/*
 * Extends ShellPeer with window operations: visibility, stacking order, opening and closing, and
 * screen bounds.
 */
package com.tridium.ui;

import javax.baja.gx.IRectGeom;

public interface WindowPeer extends ShellPeer
{
  public boolean isShowing();

  public void toFront();

  public void toBack();
  
  public void open();
  
  public void close();

  public IRectGeom getScreenBounds();
  
  public void setScreenBounds(double x, double y, double width, double height);

}
