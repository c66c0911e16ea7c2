/*
 * Closes every open popup when the window or component it listens to changes. Each window event
 * except activation and deactivation, and every component event (hidden, moved, resized, shown),
 * goes to processWindowEvent or processComponentEvent, and both call NPopup.close(null).
 */
package com.tridium.ui.awt;

import com.tridium.ui.ShellManager;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * WindowManager closes all open popups when the
 * window or component it listens to changes.
 */
public class WindowManager implements WindowListener, ComponentListener
{

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  WindowManager(ShellManager shellManager)
  {
    this.shellManager = shellManager;
  }

//////////////////////////////////////////////////////////////////////////
// WindowListener (delegates to NPopup.close())
//////////////////////////////////////////////////////////////////////////

  public void windowActivated(WindowEvent e) {} 

  /**
   * Activation and deactivation are ignored, so focus moving between windows leaves popups open.
   */
  public void windowDeactivated(WindowEvent e) {}

  public void windowClosed(WindowEvent e) { processWindowEvent(e); }

  public void windowClosing(WindowEvent e) { processWindowEvent(e); }

  public void windowDeiconified(WindowEvent e) { processWindowEvent(e); }

  public void windowIconified(WindowEvent e) { processWindowEvent(e); }

  public void windowOpened(WindowEvent e) { processWindowEvent(e); }

//////////////////////////////////////////////////////////////////////////
// ComponentListener (delegates to NPopup.close())
//////////////////////////////////////////////////////////////////////////

  public void componentHidden(ComponentEvent e) { processComponentEvent(e); }

  /**
   * Popups get their screen position only when opened, so after a move or resize they are closed
   * rather than repositioned.
   */
  public void componentMoved(ComponentEvent e) { processComponentEvent(e); }

  public void componentResized(ComponentEvent e) { processComponentEvent(e); }

  public void componentShown(ComponentEvent e) { processComponentEvent(e); }

//////////////////////////////////////////////////////////////////////////
// Event Processing
//////////////////////////////////////////////////////////////////////////

  public void processWindowEvent(WindowEvent e) 
  { 
    // With a null widget no entry matches, so NPopup.close pops the whole stack, innermost popup
    // first, and notifies a MenuCloseListener owner when the root menu entry closes.
    NPopup.close(null); 
  }

  public void processComponentEvent(ComponentEvent e)
  { 
    NPopup.close(null); 
  }

  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private ShellManager shellManager;
  
}
