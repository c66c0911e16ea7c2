package javax.baja.workbench.util;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;

/**
 * BNotificationHandler is the agent on a notification type which
 * shows a notification to the workbench user (in the given shell,
 * which may be null when no shell is open).
 */
public abstract class BNotificationHandler
  extends BObject
  implements BIAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotificationHandler.class);

  /**
   * Implementations must cope with a null shell, which is passed when no shell is open.
   */
  public abstract void handle(BWbShell shell, BNotification notification, Context cx);

  /** The lexicon of the handler's module. */
  public javax.baja.util.Lexicon getLexicon()
  {
    // Goes through the runtime type, so a subclass gets its own module's lexicon rather than this
    // class's module's.
    return getType().getModule().getLexicon();
  }
}
