package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNavFileNode is a node of a nav file: a named entry which
 * points at an ord, with an optional display name, description
 * and icon, and child nodes.
 *
 * @see NavFileDecoder
 */
public class BNavFileNode
  extends BNavContainer
{
  /**
   * A null ord or icon becomes the NULL object, so getOrd and the icon field are never null.
   * Display name and description may stay null.
   */
  public BNavFileNode(String name, String displayName, String description, BOrd ord, BIcon icon)
  {
    super(name);
    this.displayName = displayName;
    this.description = description;
    this.ord = ord == null ? BOrd.NULL : ord;
    this.icon = icon == null ? BIcon.NULL : icon;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the ord the node points at.
   */
  public BOrd getOrd() { return ord; }

  /**
   * Get the ord relative to its session.
   */
  public BOrd getOrdInSession() { return ord.relativizeToSession(); }

  public BOrd getNavOrd() { return ord; }

  public String getNavDisplayName(Context cx)
  {
    // Without a display attribute the node shows its name.
    if (displayName != null) return displayName;
    return getNavName();
  }

  /**
   * May be null when no description was given.
   */
  public String getNavDescription(Context cx) { return description; }

  /**
   * With no icon of its own the node uses the container's icon.
   */
  public BIcon getNavIcon() { return icon.isNull() ? super.getNavIcon() : icon; }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNavFileNode.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String displayName;
  private String description;
  private BOrd ord;
  private BIcon icon;
}
