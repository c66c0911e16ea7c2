package javax.baja.ui;

import com.tridium.ui.FramePeer;
import com.tridium.ui.UiEnv;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFrame is a top level window with frame decorations,
 * which can be made undecorated.
 *
 */
public class BFrame
  extends BWindow
{

  @Override
  public Type getType() { return TYPE; }

  /**
   * BFrame constructor.
   *
   * @param title  - window title.
   * @param content - BWidget content.
   */
  public BFrame(String title, BWidget content)
  {
    // Each constructor creates the native frame peer first; title and icon accessors then assume
    // it is a FramePeer.
    super(UiEnv.get().makeFramePeer(title));
    setContent(content);
  }

  /**
   * BFrame constructor without content.
   *
   * @param title  - window title.
   */
  public BFrame(String title)
  {
    super(UiEnv.get().makeFramePeer(title));
  }

  /**
   * BFrame blank constructor.
   */
  public BFrame() {
    // The blank constructor uses an empty title and sets no content.
    super(UiEnv.get().makeFramePeer(""));}

  /**
   * Get the title of this window.
   *
   * @return   the displayed name of this window frame.
   */
  public String getTitle() { return ((FramePeer)getShellPeer()).getTitle(); }

  /**
   * Set the title of this window.
   *
   * @param       title - the displayed name of this window frame.
   */
  public void setTitle(String title) { ((FramePeer)getShellPeer()).setTitle(title); }

  /**
   * Get the small icon to display on the title bar.
   *
   * @return BImage representing the icon drawn on the window title bar.
   */
  public BImage getIconImage() { return ((FramePeer)getShellPeer()).getIconGxImage(); }

  /**
   * Set the small icon to display on the title bar.
   *
   * @param iconImg - the icon image
   */
  public void setIconImage(BImage iconImg) { ((FramePeer)getShellPeer()).setIconGxImage(iconImg); }

  /**
   * Set undecorated frame.
   *
   * @param undecorated
   */
  public void setUndecorated(boolean undecorated) { ((FramePeer)getShellPeer()).setUndecorated(undecorated); }

  //region Automatically generated code
////////////////////////////////////////////////////////////////
// BFrame
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFrame.class);

  private final static BIcon icon = BIcon.std("widgets/frame.png");
  @Override
  public BIcon getIcon() { return icon; }

  //endregion

}
