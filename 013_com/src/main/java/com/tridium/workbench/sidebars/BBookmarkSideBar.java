/*
 * Shows the bookmark tree in a tree pane as a sidebar and reloads the tree whenever bookmark
 * events report a change. It registers as a bookmark listener while started and removes itself
 * when stopped, so only a running sidebar reacts to changes.
 */
package com.tridium.workbench.sidebars;

import com.tridium.workbench.bookmark.BBookmarkTree;
import com.tridium.workbench.bookmark.BookmarkEvents;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BTreePane;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BBookmarkSideBar shows the bookmark tree and reloads it
 * whenever the bookmarks change.
 */
public class BBookmarkSideBar
  extends BWbSideBar
  implements BookmarkEvents.Listener        
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkSideBar.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBookmarkSideBar() { setContent(new BTreePane(tree)); }
  
////////////////////////////////////////////////////////////////
// BWbSideBar
////////////////////////////////////////////////////////////////  

  public void started() throws Exception
  {
    super.started();
    // Listening starts only after the base sidebar has started, so no reload reaches a sidebar
    // that is not yet running.
    BookmarkEvents.add(this);
  }

  public void stopped() throws Exception
  {
    super.stopped();
    // Pairs with the add in started; without it, a stopped sidebar would keep reloading its tree
    // on every bookmark change.
    BookmarkEvents.remove(this);
  }
  
////////////////////////////////////////////////////////////////
// BookmarkEvents.Listener
//////////////////////////////////////////////////////////////// 
 
  public void bookmarkChanged() { tree.reload(); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BBookmarkTree tree = new BBookmarkTree();

}
