package javax.baja.ui.px;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the media a px document can be shown in (the desktop
 * shell, a browser, ...): a px file names its media by type.
 */
public abstract class BPxMedia
  extends BSingleton
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxMedia.class);

  /**
   * Protected, so that only the concrete media types make instances.
   */
  protected BPxMedia() {}
}
