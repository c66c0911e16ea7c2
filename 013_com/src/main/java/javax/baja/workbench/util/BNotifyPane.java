/*
 * Edge pane that hands its opening and closing to the shared NotifyManager, passing itself.
 * Calling open with no argument uses a timeout of 5 * 1000.
 */
package javax.baja.workbench.util;

import com.tridium.workbench.util.NotifyManager;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;

public class BNotifyPane
  extends BEdgePane
{



public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNotifyPane.class);

  

  public void open() { open(DEFAULT_TIMEOUT); }
  
  /**
   * The timeout is passed to NotifyManager unchanged.
   */
  public void open(int timeout)
  {
    NotifyManager.get().open(this, timeout);
  }
  
  public void close()
  {
    NotifyManager.get().close(this);
  }
    
  private static final int DEFAULT_TIMEOUT = 5 * 1000;
}
