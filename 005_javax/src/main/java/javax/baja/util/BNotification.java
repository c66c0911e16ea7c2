package javax.baja.util;

import com.tridium.util.ContextThread;

import javax.baja.job.BJobService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNotification is a base class to hold data for a notification. A
 * notification is sent when a particular event occurs.
 */
public class BNotification
  extends BComponent
{
  public Type getType() { return TYPE; }

/**
 * Raise this notification through the job service. Unless forceLocal
 * is true, the notification first gets a "vmUuid" property holding the
 * remote VM uuid taken from the facets of the current thread's context.
 */
  public final void raise(boolean forceLocal)
  {
    // Only the remote path tags the notification; a local raise fires it as it stands.
    if (!forceLocal) // remote
    {
    try
    {
      // Fails with ClassCastException when the current thread is not a ContextThread, which the
      // catch below turns into a BajaRuntimeException.
      BString remote = (BString)((ContextThread)Thread.currentThread()).getContext().getFacets().get("foxRemoteVmUuid");

      // The property is added the first time and overwritten on later raises, so raising twice
      // keeps a single vmUuid slot.
      if (get("vmUuid") == null)
        add("vmUuid", remote);
      else
        set("vmUuid", remote);
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("raise() failed. Cannot find vmUuid", e);
    }
    }
    ((BJobService)BJobService.getService()).fireNotification(this);
  }

  /**
   * Static Type reference.
   */
  public static final Type TYPE;
  static  {
    TYPE = Sys.loadType(BNotification.class);
  }
}
