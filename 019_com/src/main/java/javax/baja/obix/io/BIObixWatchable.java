package javax.baja.obix.io;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BIObixWatchable is an object that can be watched through an
 * obix:Watch.  It is set up by watchInit, encodes its changes in
 * watchChanges, encodes its whole state in watchRefresh and
 * releases its resources in watchCleanup.
 */
public interface BIObixWatchable extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIObixWatchable.class);

  /**
   * Get the href of the watch.
   */
  public String getWatchHref();

  /**
   * Get the target being watched.
   */
  public OrdTarget getWatchTarget(Context cx);

  /**
   * Release any resources used by the watch.
   */
  public void watchCleanup();

  /**
   * Initialize the watch from the description and target.
   */
  public void watchInit(XElem desc, OrdTarget obixTarget);

  /**
   * Encode the changes since the last refresh.
   */
  public void watchChanges(ObixEncoder out, Context cx);

  /**
   * Encode the whole watched state.
   */
  public void watchRefresh(ObixEncoder out, Context cx);

}
