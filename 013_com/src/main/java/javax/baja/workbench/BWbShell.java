package javax.baja.workbench;

import com.tridium.fox.sys.BFoxSession;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BICredentials;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BIHyperlinkShell;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.workbench.view.BWbView;

/**
 * BWbShell is the workbench's shell: it resolves ords the user
 * hyperlinks to and shows the view its profile picks for the target,
 * keeping back/forward history.
 */
public abstract class BWbShell
  extends BWidgetShell
  implements BIHyperlinkShell
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbShell.class);

  protected BWbShell() {}

  /**
   * The workbench shell holding the widget, or null when the widget
   * is not (yet) in one.
   */
  public static BWbShell getWbShell(BWidget widget)
  {
    if (widget == null) return null;
    // A shell counts as its own shell.
    if (widget instanceof BWbShell) return (BWbShell)widget;
    BWidgetShell s = widget.getShell();
    if (s instanceof BWbShell) return (BWbShell)s;
    // a widget in a dialog: look at the dialog's owner chain
    for(javax.baja.sys.BComplex p = widget.getParent(); p != null; p = p.getParent())
      if (p instanceof BWbShell) return (BWbShell)p;
    return null;
  }

////////////////////////////////////////////////////////////////
// Hyperlink
////////////////////////////////////////////////////////////////

  public final void hyperlink(BOrd ord) { hyperlink(new HyperlinkInfo(ord)); }

  public abstract void hyperlink(HyperlinkInfo info);

  /**
   * Resolve the ord relative to the active ord (an absolute ord
   * resolves as it is).  With credentials, a fox session the ord
   * reaches that is not connected logs in with them first.
   */
  public OrdTarget resolve(BOrd ord, BICredentials credentials)
    throws Exception
  {
    BObject base = null;
    OrdTarget active = getActiveOrdTarget();
    // With no active target the ord resolves with a null base.
    if (active != null) base = active.get();
    if (credentials != null)
    {
      // Only the first session query counts; the ord prefix up to and including it gives the
      // session. With [a, b, c] and b the session, [a, b] is resolved.
      OrdQuery[] q = ord.normalize().parse();
      for (int i=0; i<q.length; ++i)
      {
        if (!q[i].isSession()) continue;
        BISession s = BOrd.toSession(BOrd.make(q, 0, i+1).resolve(base, null).get());
        // A connected session keeps its current login; the credentials apply only to a fox session
        // not yet connected.
        if (s instanceof BFoxSession && !s.isConnected())
        {
          ((BFoxSession)s).setCredentials(credentials);
          ((BFoxSession)s).connect();
        }
        break;
      }
    }
    // Resolved with a null context, whether or not a login took place.
    return ord.resolve(base, null);
  }

////////////////////////////////////////////////////////////////
// Active
////////////////////////////////////////////////////////////////

  public abstract BWbProfile getProfile();

  public abstract BOrd getActiveOrd();

  public abstract OrdTarget getActiveOrdTarget();

  public abstract BWbView getActiveView();

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public abstract Command getBackCommand();

  public abstract Command getForwardCommand();

  public abstract Command getRefreshCommand();

  public abstract Command getSaveCommand();
}
