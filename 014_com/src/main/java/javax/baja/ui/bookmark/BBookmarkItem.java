package javax.baja.ui.bookmark;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BookmarkItem is a single node in a list of bookmarks.
 *
 */
public class BBookmarkItem extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property text = newProperty(0, "BookmarkItem", null);
  /**
   * Default icon ord list comes from the standard "bookmark.png" icon, so a new item shows that
   * icon until setIconOrd is called.
   */
  public static final Property iconOrd = newProperty(0, BIcon.std("bookmark.png").getOrdList(), null);  

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  
  /** Get the <code>text</code> property. */
  public String getText() { return getString(text); }
  
  /** Set the <code>text</code> property. */
  public void setText(String v) { setString(text, v, null); }

  public BOrdList getIconOrd() { return (BOrdList)get(iconOrd); }
  public void setIconOrd(BOrdList v) { set(iconOrd, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** Get the <code>Type</code> for this <code>BComponent</code>. */
  public Type getType() { return TYPE; }
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BBookmarkItem.class); }

  /**
   * Cache of the icon built from iconOrd; null means not yet built.
   */
  private BIcon icon;
  public BIcon getIcon()
  {
    // Built lazily on first call, and built again whenever iconOrd no longer matches the cached icon.
    if (icon == null || !icon.getOrdList().equals(getIconOrd()))
    {
      icon = BIcon.make(getIconOrd());
    }

    return icon;
  }

  public void setIcon(BIcon icon)
  {
    // Only the ord list is stored; the cached icon field is left as it was.
    setIconOrd(icon.getOrdList());
  }

//////////////////////////////////////////////////////////////////////////
// BookmarkItem
//////////////////////////////////////////////////////////////////////////
  
  public BBookmarkItem() { initFields(); }

  private final void initFields()
  {
    // Starts with no cached icon so the first getIcon builds one from the current ord list.
    icon = null;

  }
}
