package javax.baja.ui;

import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.UiEnv;

import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWidgetShell is the root of a widget tree hosted by the toolkit:
 * its shell manager lays the tree out, paints it and feeds it the
 * mouse and key events of its peer.  The shell shows one content
 * widget.
 */
public class BWidgetShell
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property content = newProperty(0, new BNullWidget(), null);
  public BWidget getContent() { return (BWidget)get(content); }
  /**
   * Null is replaced by a BNullWidget, so content set here is never null.
   */
  public void setContent(BWidget v) { set(content, v == null ? new BNullWidget() : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetShell.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a shell on the peer which the environment makes for it.
   */
  public BWidgetShell()
  {
    ShellManager sm = UiEnv.get().makeShellManager(this);
    // The peer gets the manager before the shell does, so peer events can reach it.
    sm.getShellPeer().installShellManager(sm);
    widgetSupport(sm);
  }

  /**
   * Make a shell with the shell manager given, on no peer of the
   * environment: a shell drawn elsewhere (a web page) brings its own
   * manager, and may install it later (widgetSupport) if it gives null.
   */
  protected BWidgetShell(ShellManager sm)
  {
    // A null manager leaves the shell without one, and getShellPeer returns null, until
    // widgetSupport installs one.
    if (sm != null) widgetSupport(sm);
  }

  /**
   * Make a shell on the given peer.
   */
  public BWidgetShell(ShellPeer peer)
  {
    ShellManager sm = UiEnv.get().makeShellManager(this, peer);
    peer.installShellManager(sm);
    widgetSupport(sm);
  }

////////////////////////////////////////////////////////////////
// Shell
////////////////////////////////////////////////////////////////

  public ShellPeer getShellPeer()
  {
    ShellManager sm = getShellManager();
    // Null while no shell manager is installed.
    return sm == null ? null : sm.getShellPeer();
  }

  /**
   * The menu bar of this shell, or null.
   */
  public BWidget getMenuBar() { return null; }

  /**
   * Show a status message; null clears it.  Shells without a
   * status line ignore it.
   */
  public void showStatus(String msg) {}

////////////////////////////////////////////////////////////////
// Default button
////////////////////////////////////////////////////////////////

  public BButton getDefaultButton() { return defaultButton; }

  /**
   * The button which Enter presses.
   */
  public void setDefaultButton(BButton button) { this.defaultButton = button; }

  /**
   * Enter pressed and not consumed by the focus widget: press the
   * default button, if it is visible and enabled.
   */
  public void handleEnter()
  {
    BButton b = defaultButton;
    // A hidden or disabled default button ignores Enter.
    if (b != null && b.isVisible() && b.isEnabled())
      b.doInvokeAction();
  }

  /**
   * Escape pressed.
   */
  public void handleEscape() {}

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    BWidget c = getContent();
    c.computePreferredSize();
    // The shell adds nothing around its content.
    setPreferredSize(c.getPreferredWidth(), c.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    BWidget c = getContent();
    for(int i=0; i<kids.length; ++i)
      if (kids[i] != c) kids[i].setBounds(0, 0, 0, 0);
    c.setBounds(0, 0, getWidth(), getHeight());
  }

  public void paint(Graphics g)
  {
    paintChild(g, getContent());
  }

  private BButton defaultButton;
}
