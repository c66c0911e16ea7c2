package javax.baja.ui.bookmark;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * The user's bookmarks, kept as options: a tree of folders under
 * rootFolder.
 */
public class BBookmarkOptions
  extends BOptions
{
  /**
   * A new options object starts with an empty root folder labelled Bookmarks.
   */
  public static final Property rootFolder = newProperty(0, new BBookmarkFolder("Bookmarks"), null);
  public BBookmarkFolder getRootFolder() { return (BBookmarkFolder)get(rootFolder); }
  public void setRootFolder(BBookmarkFolder v) { set(rootFolder, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkOptions.class);

  /**
   * The saved bookmark options (or new ones if none are saved).
   */
  public static BBookmarkOptions make()
  {
    // The cast holds because the load is asked for this class's type.
    return (BBookmarkOptions)BOptions.load(TYPE);
  }

  public BBookmarkOptions() {}
}
