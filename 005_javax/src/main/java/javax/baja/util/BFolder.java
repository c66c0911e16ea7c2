package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFolder is a container for arbitrary components.
 */
public class BFolder
  extends BComponent
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFolder.class);

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  /**
   * Return the value of the "icon" slot if it is a BIcon,
   * otherwise the standard folder icon.
   */
  public BIcon getIcon()
  {
    // An "icon" slot holding anything other than a BIcon, or no slot at all, falls back to the
    // shared folder icon.
    BValue x = get("icon");
    if (x instanceof BIcon) return (BIcon)x;
    return icon;
  }

  private static final BIcon icon = BIcon.std("folder.png");

}
