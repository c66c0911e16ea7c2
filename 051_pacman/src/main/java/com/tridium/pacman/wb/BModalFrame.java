/*
 * A frame whose openModal blocks the calling thread until another thread calls closeModal,
 * coordinating through a private lock and an open flag. Closing the window calls cancel, which is
 * empty here, so the close button alone does not release the waiting thread.
 */
package com.tridium.pacman.wb;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;
import javax.baja.ui.event.BWindowEvent;

public class BModalFrame extends BFrame
{
  public static final Type TYPE = Sys.loadType(BModalFrame.class);
  public Type getType() { return TYPE; }

  public void center()
  {
    setScreenSizeToPreferredSize();
    setBoundsCenteredOnScreen();
    toFront();
  }

  public void windowClosing(BWindowEvent e)
  {
    cancel();
  }

  public void cancel()
  {
  }

  public void closeModal()
  {
    close();
    // Clearing open and notifying under the lock wakes the thread waiting in openModal.
    synchronized(modalLock)
    {
      open = false;
      modalLock.notifyAll();
    }
  }

  /**
   * Open the frame and block the calling thread until closeModal() is called.
   */
  public void openModal()
  {
    synchronized(modalLock)
    {
      // open is set before open() is called, so a closeModal that runs right after the frame
      // appears is not lost.
      open = true;
    }
    open();
    synchronized(modalLock)
    {
      // The loop re-checks open, so a spurious wakeup or an interrupt, which is only printed, goes
      // back to waiting.
      while (open)
      {
        try   { modalLock.wait(); }
        catch (Exception e) { e.printStackTrace(); }
      }
    }
  }

  private Object modalLock;
  private boolean open;

  private final void initFields()
  {
    modalLock = new Object();
  }

  public BModalFrame()
  {
    initFields();
    setIconImage(BImage.make("module://icons/x16/workbench.png"));
  }
}
