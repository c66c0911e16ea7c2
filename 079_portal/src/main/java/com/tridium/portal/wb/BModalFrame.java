package com.tridium.portal.wb;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;
import javax.baja.ui.event.BWindowEvent;

public class BModalFrame
  extends BFrame
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(com.tridium.portal.wb.BModalFrame.class);


////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private Object modalLock = new Object();
  private boolean open;

  public BModalFrame()
  {
    super();
    setIconImage(BImage.make("module://icons/x16/workbench.png"));
  }
  
  public void center()
  {
    setScreenSizeToPreferredSize();
    setBoundsCenteredOnScreen();
    toFront();
  }
  
  /**
   * Closing the window from the title bar runs cancel() and does not close the frame, so a
   * subclass must call closeModal() to release openModal.
   */
  public void windowClosing( BWindowEvent event )
  {
    cancel();
  }  
  
  /**
   * Override for cancel actions
   */
  public void cancel()
  {
  }
  
  /**
   * Close the frame and release the thread blocked in openModal.
   */
  public void closeModal()
  {
    // The frame is closed before the lock is taken, so the waiting thread only resumes after
    // close() has returned.
    close();
    synchronized( modalLock )
    {
      open = false;
      modalLock.notifyAll(); 
    }
  }  
  
  /**
   * Open the frame and block until closeModal is called.
   */
  public void openModal()
  {
    // Blocks the calling thread until closeModal clears open. Calling this on the thread that has
    // to deliver closeModal would never return.
    synchronized( modalLock )
    {
      open = true;
    }
    open();
    synchronized( modalLock )
    {
      // The loop guards against spurious wakeups. An interrupt is printed and then the wait
      // continues, so interrupting the thread does not end the modal wait.
      while( open )
      {
        try
        {
          modalLock.wait();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
    }
  }
}
