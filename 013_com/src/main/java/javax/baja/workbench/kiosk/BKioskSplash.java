/*
 * Frame whose login hands the credentials to the kiosk service found through Sys, closing itself
 * only when the service reports success, so a failed attempt leaves the frame open for another
 * try.
 */
package javax.baja.workbench.kiosk;

import com.tridium.workbench.kiosk.BKioskService;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;

/**
 * BKioskSplash is a frame that logs the user in through
 * BKioskService and closes on success.
 *
 */
public abstract class BKioskSplash
  extends BFrame
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////  

  public boolean login(String username, String password) throws Exception
  { 
    // The cast assumes the registered service is a BKioskService; any exception from lookup or
    // login reaches the caller, and the frame stays open.
    BKioskService service = (BKioskService)Sys.getService(BKioskService.TYPE);
    boolean loggedIn = service.login(username, password);
    
    if (loggedIn)
      close();
    
    return loggedIn;
  }  
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BKioskSplash.class);


}
