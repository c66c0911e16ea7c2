package javax.baja.ui.bookmark;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A folder of bookmarks and other folders (its children).
 */
public class BBookmarkFolder
  extends BBookmarkItem
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkFolder.class);

  public BBookmarkFolder()
  {
    // Every folder starts with the folder icon, including one made with text, since that
    // constructor calls this one.
    setIcon(BIcon.std("folder.png"));
  }

  public BBookmarkFolder(String text)
  {
    this();
    setText(text);
  }

  public BBookmarkItem[] getItems()
  {
    return (BBookmarkItem[])getChildren(BBookmarkItem.class);
  }
}
