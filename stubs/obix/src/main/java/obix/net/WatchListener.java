// Stands in for a part this project does not ship: the oBIX toolkit (obix.net).
package obix.net;

import obix.Obj;

/**
 * WatchListener is told of what a session's watch polls.
 */
public interface WatchListener
{
  /** An object of the watch changed: its new state. */
  void changed(Obj obj);

  /** The watch is gone (deleted, or its server no longer answers). */
  void closed(SessionWatch watch);
}
