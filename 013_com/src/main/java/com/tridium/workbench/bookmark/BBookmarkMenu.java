/*
 * Builds the bookmark menu each time it opens. The menu shows three commands at the top: bookmark
 * the active view, bookmark every open tab, and open the bookmark manager. Below a separator come
 * the saved bookmarks, read from the root folder of the bookmark options. Folders become nested
 * submenus through recursive addSubMenu calls, and each bookmark becomes an Open command. Open,
 * OpenInTabs and AddAll refresh icons or build new bookmarks and then pass them to BookmarkUtil.
 * Add and AddAll save the options and fire a bookmark-changed event, and the bookmark tree reuses
 * both commands in its popup.
 */
package com.tridium.workbench.bookmark;

import com.tridium.workbench.shell.BViewTab;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.spy.Spy;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * BBookmarkMenu is the menu that lists the bookmarks and
 * the bookmark commands.
 */
public class BBookmarkMenu extends BMenu
{
  public static final Type TYPE = Sys.loadType(BBookmarkMenu.class);

  public Type getType() { return TYPE; }

  /**
   * Runs once when the class loads and registers a BookmarkSpy under the name "bookmarks" at the
   * Spy root.
   */
  static
  {
    Spy.ROOT.add("bookmarks", new BookmarkSpy());
  }

  public BBookmarkMenu(String s)
  {
    super(s);
  }

  ///////////////////////////////////////////////////////////////////////////
  // BMenu
  ///////////////////////////////////////////////////////////////////////////

  public BBookmarkMenu()
  {
    // The label comes from the workbench lexicon key menu.bookmark.label.
    this(Lexicon.make("workbench").getText("menu.bookmark.label"));
  }

  /**
   * Populate the menu before it's opened.
   */
  public void open(BWidget widget, double x, double y)
  {
    // The menu is rebuilt from scratch on every open, so clearing it first keeps the items from an
    // earlier open from stacking up and lets bookmark edits show at once.
    removeAll();

    BWidget w = getParentWidget();

    // the currently open views
    BViewTab[] tabs = BookmarkUtil.tabs((BWbShell)w.getShell());

    // add Bookmark this
    Add addThis = new Add(w);
    // Bookmarking the current view needs an active ord target, so the command is greyed out when
    // the shell has none.
    addThis.setEnabled(((BWbShell)w.getShell()).getActiveOrdTarget() != null);
    add(null, addThis);

    // add all open views, only enabled with more than one view
    AddAll addAll = new AddAll(w, tabs);
    addAll.setEnabled(tabs.length > 1);
    add(null, addAll);

    add(null, new Manage(w));

    add(null, new BSeparator());

    BBookmarkFolder folder = BBookmarkOptions.make().getRootFolder();

    // add others
    BComponent[] kids = folder.getChildComponents();
    // Only folders and bookmarks among the root's children become entries, and they keep the
    // root's child order; any other child component is skipped.
    for (int j = 0; j < kids.length; j++)
    {
      if (kids[j] instanceof BBookmarkFolder)
        addSubMenu(this, (BBookmarkFolder)kids[j]);
      else if (kids[j] instanceof BBookmark)
      {
        add(null, new Open(this, w, (BBookmark)kids[j]));
      }
    }

    // The menu is opened only after it is fully populated.
    super.open(widget, x, y);
  }

  /**
   * Builds the submenu for one folder and attaches it to parent. The method recurses, so nested
   * folders become nested submenus. Every Open item is owned by this menu's parent widget, however
   * deep it sits.
   */
  private void addSubMenu(BMenu parent, BBookmarkFolder folder)
  {
    BMenu menu = new BMenu();
    int count=0;
    BComponent[] kids = folder.getChildComponents();
    for (int j = 0; j < kids.length; j++)
    {
      if (kids[j] instanceof BBookmarkFolder)
        addSubMenu(menu, (BBookmarkFolder)kids[j]);
      else if (kids[j] instanceof BBookmark)
      {
        // count covers only the bookmarks directly in this folder, not those in subfolders.
        count++;
        menu.add(null, new Open(this, getParentWidget(), (BBookmark)kids[j]));
      }
    }

    // The "open all" entry appears only for two or more direct bookmarks. A folder holding
    // bookmarks A and B and subfolder F ends up as: open-all, separator, F, A, B. A folder holding
    // only A gets no open-all entry.
    if (count > 1)
    {
      // The separator is moved to the top first and the open-all item after it, so open-all lands
      // above the separator.
      menu.reorderToTop(menu.add(null, new BSeparator()));
      // getMenuItems() is a snapshot taken at this point, so it includes the separator and any
      // subfolder items. OpenInTabs skips everything except Open commands when it runs.
      menu.reorderToTop(menu.add(null, new OpenInTabs(this, getParentWidget(), menu.getMenuItems())).getPropertyInParent());
    }

    BSubMenuItem sub = new BFolderSubMenuItem(folder.getText(), menu);
    sub.setImage(BImage.make(folder.getIcon()));
    parent.add(null, sub);
  }

  /**
   * A new tab is wanted when Control is held or the event came from a mouse press with button 2
   * down.
   */
  private boolean isNewTabOpen(CommandEvent evt)
  {
    BInputEvent e = evt.getInputEvent();
    return evt.isControlDown() ||
            (e instanceof BMouseEvent && ((BMouseEvent) e).isButton2Down());
  }

  ////////////////////////////////////////////////////////////////
  // Open In Tabs Command
  ////////////////////////////////////////////////////////////////

  static class OpenInTabs extends Command
  {
    BMenuItem[] items;

    public OpenInTabs(BBookmarkMenu menu, BWidget owner, BMenuItem[] items)
    {
      super(owner, TYPE.getModule(), "bookmark.openAll");
      this.menu = menu;
      this.items = items;
    }

    /**
     * The first Open item is run through its own invoke, so the event decides whether it replaces
     * the current view or opens a new tab. Every later bookmark always opens in a new tab after
     * its icon is refreshed.
     */
    public CommandArtifact doInvoke(CommandEvent evt) throws Exception
    {
      boolean inTab = false;

      for (int i = 0; i < items.length; i++)
      {
        if (items[i].getCommand() instanceof Open)
        {
          Open open = (Open)items[i].getCommand();
          if (!inTab)
          {
            open.invoke(evt);
            inTab = true;
          }
          else
          {
            try
            {
              // get latest icon from source ord
              BBookmark mark = open.mark;
              BOrd bookmarkOrd = mark.getBookmarkOrd();
              // Resolving the ord gives the current target object, whose icon replaces the stored
              // one. If resolving fails, the exception is swallowed and the old icon stays.
              BObject obj = bookmarkOrd.resolve().get();
              mark.setIcon(obj.getIcon());
            }
            catch (Exception e)
            {
            }
            BookmarkUtil.open((BWbShell)getShell(), open.mark, true);
          }
        }
      }

      return null;
    }

    private final BBookmarkMenu menu;
  }

  ////////////////////////////////////////////////////////////////
  // Open Command
  ////////////////////////////////////////////////////////////////

  static class Open extends Command
  {
    BBookmark mark;

    public Open(BBookmarkMenu menu, BWidget owner, BBookmark mark)
    {
      super(owner, mark.getText());
      this.menu = menu;
      this.mark = mark;
    }

    /**
     * The image is built from the bookmark's icon on every call, so an icon refreshed in doInvoke
     * shows the next time this is drawn.
     */
    public BImage getIcon()
    {
      BIcon icon = mark.getIcon();
      return BImage.make(icon);
    }

    /**
     * Refreshes the bookmark's icon from its resolved target before opening. If resolving fails,
     * the bookmark still opens with the icon it already had.
     */
    public CommandArtifact doInvoke(CommandEvent evt)
    {
      try
      {
        // get latest icon from source ord
        BBookmark mark = this.mark;
        BOrd bookmarkOrd = mark.getBookmarkOrd();
        BObject obj = bookmarkOrd.resolve().get();
        mark.setIcon(obj.getIcon());
      }
      catch (Exception e)
      {
      }

      if (menu.isNewTabOpen(evt))
        BookmarkUtil.open((BWbShell)getShell(), mark, true);
      else
        BookmarkUtil.open((BWbShell)getShell(), mark);

      return null;
    }

    private final BBookmarkMenu menu;
  }

  ////////////////////////////////////////////////////////////////
  // Manage Command
  ////////////////////////////////////////////////////////////////

  public static class Manage extends Command
  {
    public Manage(BWidget w)
    {
      super(w, TYPE.getModule(), "bookmark.manage");
    }

    public CommandArtifact doInvoke()
    {
      BBookmarkManager.open(getOwner());
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Add Command
  ///////////////////////////////////////////////////////////////////////////

  public static class Add extends Command
  {
    public Add(BWidget w)
    {
      super(w, TYPE.getModule(), "bookmark.add");
    }

    /**
     * This constructor is used by the tree popup to add the bookmark into a chosen folder. A null
     * folder behaves like the one-argument form and adds to the root folder.
     */
    public Add(BWidget w, BBookmarkFolder folder)
    {
      super(w, TYPE.getModule(), "bookmark.add");
      this.folder = folder;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Get active ORD
        BWbShell sh = (BWbShell)getShell();
        // The new bookmark describes the shell's current context.
        BBookmark mark = BookmarkUtil.makeForCurrentContext(sh);

        BBookmarkOptions options = BBookmarkOptions.make();
        if (folder == null)
          BookmarkUtil.add(getOwner(), options.getRootFolder(), mark);
        else
          BookmarkUtil.add(getOwner(), options.getRootFolder(), folder, mark);
        // The options are saved before the change event fires, so listeners see the persisted
        // state. Any exception, including one from the save, ends in an error dialog instead of
        // propagating.
        options.save();
        BookmarkEvents.fireBookmarkChanged();
      }
      catch (Exception e)
      {
        BDialog.error(getOwner(), "Error", "Add failed", e);
      }
      return null;
    }

    private BBookmarkFolder folder;
  }

  ///////////////////////////////////////////////////////////////////////////
  // AddAll Command
  ///////////////////////////////////////////////////////////////////////////

  public static class AddAll extends Command
  {
    /**
     * The tabs array is the one captured when the menu was opened, not the tabs open when the
     * command runs.
     */
    public AddAll(BWidget w, BViewTab[] tabs)
    {
      super(w, TYPE.getModule(), "bookmark.addAll");
      this.tabs = tabs;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      try
      {
        // The Array is typed to BBookmark, so trim() returns a real BBookmark[] and the cast below
        // holds. The class is looked up once and cached in bookmarkClass.
        Array arr = new Array(bookmarkClass == null ? (bookmarkClass = BBookmarkMenu.loadClass("javax.baja.ui.bookmark.BBookmark")) : bookmarkClass);

        for (int i = 0; i < tabs.length; i++)
        {
          // check that the target is not null
          if (tabs[i].getTarget() != null)
          {
            BBookmark mark = BookmarkUtil.makeForTab(tabs[i]);
            arr.add(mark);
          }
        }

        BBookmark[] bookmarks = (BBookmark[])arr.trim();

        BBookmarkOptions options = BBookmarkOptions.make();
        BookmarkUtil.add(getOwner(), options.getRootFolder(), bookmarks);
        options.save();
        BookmarkEvents.fireBookmarkChanged();
      }
      catch (Exception e)
      {
        BDialog.error(getOwner(), "Error", "Add failed", e);
      }
      return null;
    }

    private BViewTab[] tabs;
  }

  /**
   * Looks up a class by name and rethrows a missing class as NoClassDefFoundError, an unchecked
   * error, so callers need no catch.
   */
  static Class loadClass(String qualifiedName)
  {
    try
    {
      return Class.forName(qualifiedName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  static Class bookmarkClass;
}
