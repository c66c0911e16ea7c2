package com.tridium.workbench.shell;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.workbench.bookmark.BBookmarkMenu;
import com.tridium.workbench.bookmark.BookmarkUtil;
import com.tridium.workbench.file.BExportDialog;
import com.tridium.workbench.nav.BBogFileMenuAgent;
import com.tridium.workbench.util.BGotoFile;

import javax.baja.file.BSubSpaceFile;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.sidebar.BWbSideBar;
import javax.baja.workbench.tool.BWbNavNodeTool;
import javax.baja.workbench.tool.BWbTool;
import javax.baja.workbench.view.BWbView;

/**
 * WbCommands holds the commands of a workbench shell and builds its
 * menu bar and tool bar from them.  Commands which act on the active
 * view's selection (cut, copy, paste...) go to the view's transfer
 * widget with the focus (else its first one).
 */
public class WbCommands
{
  /**
   * Every command is built once, here. Each Cmd carries an id that exec switches on, so a new
   * command needs a new constant and a case in exec.
   */
  public WbCommands(BNiagaraWbShell shell)
  {
    this.shell = shell;
    BWidget o = shell;

    // navigation
    back = new Cmd(o, "Back", "alt+LEFT", BACK);
    forward = new Cmd(o, "Forward", "alt+RIGHT", FORWARD);
    refresh = new Cmd(o, "Refresh", "F5", REFRESH);
    home = new Cmd(o, "Home", "alt+HOME", HOME);
    // open and openOrd share a label but differ: open (ctrl+L) puts the locator bar into edit,
    // while openOrd runs OpenUtil.openOrd.
    open = new Cmd(o, "Open Ord...", "ctrl+L", OPEN);
    save = new Cmd(o, "Save", "ctrl+S", SAVE);
    saveBog = new Cmd(o, "Save Bog", null, SAVE_BOG);
    saveAll = new Cmd(o, "Save All", null, SAVE_ALL);
    export = new Cmd(o, "Export...", null, EXPORT);
    close = new Cmd(o, "Close", null, CLOSE);
    openOrd = new Cmd(o, "Open Ord...", null, OPEN_ORD);
    openFile = new Cmd(o, "Open File...", null, OPEN_FILE);
    openDir = new Cmd(o, "Open Directory...", null, OPEN_DIR);
    openQuery = new Cmd(o, "Open Query...", null, OPEN_QUERY);
    recentOrds = new Cmd(o, "Recent Ords...", null, RECENT_ORDS);
    gotoFile = new Cmd(o, "Go To File...", null, GOTO_FILE);
    findBajadoc = new Cmd(o, "Find Bajadoc...", null, FIND_BAJADOC);
    // This command is enabled only when help:HelpProfile resolves. When invoked, it loads
    // com.tridium.help.BajadocFinder by name.
    findBajadoc.setEnabled(hasType("help:HelpProfile"));
    findFiles = new Cmd(o, "Find Files...", null, FIND_FILES);
    findStations = new Cmd(o, "Find Stations...", null, FIND_STATIONS);
    logoff = new Cmd(o, "Log Off", null, LOGOFF);
    // Optional types start disabled when they cannot be resolved, so exec never reaches their
    // lookup without them.
    findStations.setEnabled(hasType("workbench:StationFinder"));
    findFiles.setEnabled(hasType("workbench:FileSearch"));

    // tabs
    newTab = new Cmd(o, "New Tab", "ctrl+T", NEW_TAB);
    closeTab = new Cmd(o, "Close Tab", "ctrl+W", CLOSE_TAB);
    closeOtherTabs = new Cmd(o, "Close Other Tabs", null, CLOSE_OTHER_TABS);
    nextTab = new Cmd(o, "Next Tab", "ctrl+TAB", NEXT_TAB);
    prevTab = new Cmd(o, "Previous Tab", "ctrl+shift+TAB", PREV_TAB);
    refreshTabs = new Cmd(o, "Refresh Tabs", null, REFRESH_TABS);

    // edit
    cut = new Cmd(o, "Cut", "ctrl+X", CUT);
    copy = new Cmd(o, "Copy", "ctrl+C", COPY);
    paste = new Cmd(o, "Paste", "ctrl+V", PASTE);
    // pasteSpecial shares the PASTE id, so invoking it runs the same branch of exec as Paste.
    pasteSpecial = new Cmd(o, "Paste Special...", null, PASTE);
    duplicate = new Cmd(o, "Duplicate", "ctrl+D", DUPLICATE);
    delete = new Cmd(o, "Delete", "DELETE", DELETE);
    rename = new Cmd(o, "Rename...", null, RENAME);

    // bookmarks
    addBookmark = new Cmd(o, "Add Bookmark...", "ctrl+B", ADD_BOOKMARK);

    // window
    showSideBar = new Toggle(o, "Side Bar", SHOW_SIDE_BAR, true);
    // This is only the toggle's starting selection. The pane follows it only once the toggle is
    // invoked.
    console = new Toggle(o, "Console", CONSOLE, false);
    pathBarUsesNavFile = new Toggle(o, "Path Bar Uses Nav File", PATH_BAR_NAV_FILE, false);
    consolePrev = new Cmd(o, "Previous Console Command", null, CONSOLE_PREV);
    consoleNext = new Cmd(o, "Next Console Command", null, CONSOLE_NEXT);

    // commands the active view answers
    find = new ViewCmd(o, "Find...", "ctrl+F", BWbView.FIND);
    // ViewCmd calls BAccelerator.make without a null check, so every view command needs an
    // accelerator.
    findPrev = new ViewCmd(o, "Find Previous", "shift+F3", BWbView.FIND_PREV);
    findNext = new ViewCmd(o, "Find Next", "F3", BWbView.FIND_NEXT);
    replace = new ViewCmd(o, "Replace...", "ctrl+R", BWbView.REPLACE);
    gotoLine = new ViewCmd(o, "Goto Line...", "ctrl+G", BWbView.GOTO);
    replaceInFiles = new Cmd(o, "Replace In Files...", null, REPLACE_IN_FILES);
    replaceInFiles.setEnabled(hasType("workbench:FileSearch"));
    options = new Cmd(o, "Options...", null, OPTIONS);
  }

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  /**
   * The ord shown when the shell starts: the directory of the
   * installation (the sys home).
   */
  public static BOrd getAboutOrd()
  {
    return BOrd.make("local:|file:!");
  }

  /**
   * The ord of "Home": the nav root of the local host.
   */
  public BOrd getHomeOrd()
  {
    return BOrd.make("local:|file:!");
  }

////////////////////////////////////////////////////////////////
// Menu bar / tool bar
////////////////////////////////////////////////////////////////

  public BMenuBar makeMenuBar()
  {
    // Each call builds new widgets and replaces undoMenu and redoMenu, so those fields refer to
    // the last bar made. One Command instance, such as findFiles, can sit in several menus and in
    // the tool bar and shares its enabled state.
    BMenuBar bar = new BMenuBar();

    BMenu file = new BMenu("File");
    BMenu openMenu = new BMenu("Open");
    openMenu.add("openOrd", openOrd);
    openMenu.add("openFile", openFile);
    openMenu.add("openDir", openDir);
    openMenu.add("openQuery", openQuery);
    file.add("open", new javax.baja.ui.BSubMenuItem("Open", openMenu));
    file.add("save", save);
    file.add("saveBog", saveBog);
    file.add("saveAll", saveAll);
    file.add("export", export);
    file.add(null, new BSeparator());
    file.add("newTab", newTab);
    file.add("closeTab", closeTab);
    file.add("closeOtherTabs", closeOtherTabs);
    file.add("nextTab", nextTab);
    file.add("prevTab", prevTab);
    file.add(null, new BSeparator());
    file.add("back", back);
    file.add("forward", forward);
    file.add("home", home);
    file.add("refresh", refresh);
    file.add("recentOrds", recentOrds);
    file.add("gotoFile", gotoFile);
    file.add("findFiles", findFiles);
    file.add(null, new BSeparator());
    file.add("close", close);
    bar.add("file", file);

    BMenu edit = new BMenu("Edit");
    undoMenu = new BUndoMenuItem();
    redoMenu = new BUndoMenuItem();
    edit.add("undo", undoMenu);
    edit.add("redo", redoMenu);
    edit.add(null, new BSeparator());
    edit.add("cut", cut);
    edit.add("copy", copy);
    edit.add("paste", paste);
    edit.add("duplicate", duplicate);
    edit.add("delete", delete);
    edit.add("rename", rename);
    bar.add("edit", edit);

    BMenu search = new BMenu("Search");
    search.add("find", find);
    search.add("findPrev", findPrev);
    search.add("findNext", findNext);
    search.add(null, new BSeparator());
    search.add("findFiles", findFiles);
    search.add("findStations", findStations);
    bar.add("search", search);

    BBookmarkMenu bookmarks = new BBookmarkMenu("Bookmarks");
    bar.add("bookmarks", bookmarks);

    BMenu window = new BMenu("Window");
    window.add("showSideBar", showSideBar);
    window.add("console", console);
    window.add("pathBarUsesNavFile", pathBarUsesNavFile);
    window.add("refreshTabs", refreshTabs);
    TypeInfo[] sideBars = BWbSideBar.getInstalled();
    // The "Side Bars" submenu appears when any side bar is installed, and it may still be empty if
    // the profile allows none of them.
    if (sideBars.length > 0)
    {
      BMenu sub = new BMenu("Side Bars");
      for(int i=0; i<sideBars.length; ++i)
        if (shell.getProfile().hasSideBar(sideBars[i]))
          sub.add(null, new SideBarCommand(shell, sideBars[i]));
      window.add("sidebars", new javax.baja.ui.BSubMenuItem("Side Bars", sub));
    }
    bar.add("window", window);

    // Options sits only in the Tools menu, so a profile without tools has no Options entry in the
    // menu bar.
    if (shell.getProfile().hasTools())
    {
      TypeInfo[] tools = BWbTool.getInstalled();
      BMenu menu = new BMenu("Tools");
      for(int i=0; i<tools.length; ++i)
        if (shell.getProfile().hasTool(tools[i]))
          menu.add(null, new ToolCommand(shell, tools[i]));
      menu.add("options", options);
      bar.add("tools", menu);
    }

    BMenu help = new BMenu("Help");
    help.add("findBajadoc", findBajadoc);
    bar.add("help", help);
    return bar;
  }

  public BToolBar makeToolBar()
  {
    BToolBar bar = new BToolBar();
    bar.add("back", back);
    bar.add("forward", forward);
    bar.add("refresh", refresh);
    bar.add("home", home);
    bar.add(null, new BSeparator());
    bar.add("open", open);
    bar.add("save", save);
    bar.add("saveBog", saveBog);
    bar.add("export", export);
    // The undo and redo buttons are plain commands kept in fields and start disabled. They are not
    // driven by update.
    undoButton = bar.add("undo", new Command(shell, "Undo"));
    redoButton = bar.add("redo", new Command(shell, "Redo"));
    undoButton.setEnabled(false);
    redoButton.setEnabled(false);
    bar.add("cut", cut);
    bar.add("copy", copy);
    bar.add("paste", paste);
    bar.add("duplicate", duplicate);
    bar.add("delete", delete);
    bar.add(null, new BSeparator());
    bar.add("addBookmark", addBookmark);
    bar.add("console", console);
    bar.add("sideBar", showSideBar);
    return bar;
  }

  /** Close the given tab. */
  public Command makeCloseTab(final BViewTab tab)
  {
    return new Command(shell, "Close Tab")
    {
      public CommandArtifact doInvoke() { tab.closeTab(); return null; }
    };
  }

  /** Close every tab but the given one. */
  public Command makeCloseOtherTabs(final BViewTab tab)
  {
    return new Command(shell, "Close Other Tabs")
    {
      public CommandArtifact doInvoke() { closeOthers(tab); return null; }
    };
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /** The tab's view changed: enable what applies. */
  public void updateTab(BViewTab tab)
  {
    update();
  }

  /** Enable the commands which apply to the active tab. */
  public void update()
  {
    // A null pane means no tab exists yet, and every tab command is disabled.
    BViewTab tab = shell.pane == null ? null : shell.tab();
    back.setEnabled(tab != null && tab.history.canBack());
    forward.setEnabled(tab != null && tab.history.canForward());
    refresh.setEnabled(tab != null && tab.ord != null);
    save.setEnabled(tab != null && tab.view != null);
    saveBog.setEnabled(activeBog() != null);
    // The export check runs only once a pane exists.
    export.setEnabled(shell.pane != null && BExportDialog.hasExporters(shell, true));
    BTransferWidget tw = transferWidget();
    cut.setEnabled(tw != null && tw.isCutEnabled());
    copy.setEnabled(tw != null && tw.isCopyEnabled());
    paste.setEnabled(tw != null && tw.isPasteEnabled());
    pasteSpecial.setEnabled(tw != null && tw.isPasteEnabled());
    duplicate.setEnabled(tw != null && tw.isDuplicateEnabled());
    delete.setEnabled(tw != null && tw.isDeleteEnabled());
    rename.setEnabled(tw != null && tw.isRenameEnabled());
    BWbView view = shell.pane == null ? null : shell.getActiveView();
    find.setEnabled(view != null && view.isCommandEnabled(BWbView.FIND));
    findPrev.setEnabled(view != null && view.isCommandEnabled(BWbView.FIND_PREV));
    findNext.setEnabled(view != null && view.isCommandEnabled(BWbView.FIND_NEXT));
    replace.setEnabled(view != null && view.isCommandEnabled(BWbView.REPLACE));
    gotoLine.setEnabled(view != null && view.isCommandEnabled(BWbView.GOTO));
  }

  /**
   * The active view's transfer widget with the focus, else its first
   * transfer widget, else null.
   */
  BTransferWidget transferWidget()
  {
    // The view's own transfer widget wins. Otherwise the search returns the focused widget, else
    // the first one found.
    BWbView view = shell.pane == null ? null : shell.getActiveView();
    if (view == null) return null;
    if (view.getTransferWidget() != null) return view.getTransferWidget();
    // Slot 0 holds the first widget with the focus; slot 1 holds the first widget found at all.
    BTransferWidget[] found = new BTransferWidget[2];
    find(view, found);
    return found[0] != null ? found[0] : found[1];
  }

  /** The open bog file whose space holds what the active view is on, else null. */
  BBogFile activeBog()
  {
    BWbView view = shell.pane == null ? null : shell.getActiveView();
    // c is null when there is no view or no target, and the loop condition then skips the search.
    BComponent c = view == null || view.getOrdTarget() == null ? null : view.getOrdTarget().getComponent();
    BSubSpaceFile[] files = BSubSpaceFile.listOpen();
    for(int i=0; c != null && i<files.length; ++i)
      if (files[i] instanceof BBogFile && files[i].getSubSpace() == c.getComponentSpace()) return (BBogFile)files[i];
    return null;
  }

  /**
   * This searches depth first in pre-order, starting with c itself. It walks the whole tree even
   * after both slots are filled.
   */
  static void find(BComponent c, BTransferWidget[] found)
  {
    if (c instanceof BTransferWidget)
    {
      BTransferWidget tw = (BTransferWidget)c;
      if (found[0] == null && tw.hasFocus()) found[0] = tw;
      if (found[1] == null) found[1] = tw;
    }
    BComponent[] kids = c.getChildComponents();
    for(int i=0; i<kids.length; ++i) find(kids[i], found);
  }

  /**
   * Any exception, whether an unknown type or a module that fails to load, counts as the type
   * being absent.
   */
  static boolean hasType(String spec)
  {
    try { Sys.getType(spec); return true; }
    catch(Exception e) { return false; }
  }

  /**
   * The tab array is taken before closing begins, and keep is compared by identity.
   */
  void closeOthers(BViewTab keep)
  {
    BViewTab[] tabs = shell.pane.views.getTabs();
    for(int i=0; i<tabs.length; ++i)
      if (tabs[i] != keep) tabs[i].closeTab();
  }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  CommandArtifact exec(int id) throws Exception
  {
    BTransferWidget tw;
    switch(id)
    {
      case BACK:     shell.back(); return null;
      case FORWARD:  shell.forward(); return null;
      case REFRESH:  shell.refresh(); return null;
      case HOME:     shell.hyperlink(shell.getProfile().getHomeOrd()); return null;
      case OPEN:
        if (shell.pane.getLocatorBar() instanceof BNiagaraWbLocatorBar)
          ((BNiagaraWbLocatorBar)shell.pane.getLocatorBar()).edit();
        return null;
      case SAVE:     shell.save(shell.getActiveView()); return null;
      // This returns null when no open bog holds the active view's component.
      case SAVE_BOG: BBogFile bog = activeBog(); return bog == null ? null : new BBogFileMenuAgent.Save(shell, bog).doInvoke();
      case SAVE_ALL: BSaveAllDialog.saveAll(shell, "Save All"); return null;
      case EXPORT:   return BExportDialog.invoke(shell, true);
      case CLOSE:
        if (shell instanceof BNiagaraWbFrame) WbMain.closeFrame((BNiagaraWbFrame)shell);
        return null;
      case FIND_FILES:
        // the file search is looked up by type so the shell runs without it
        Sys.getType("workbench:FileSearch").getTypeClass()
          .getMethod("findFiles", new Class[] { BNiagaraWbShell.class }).invoke(null, new Object[] { shell });
        return null;
      case FIND_STATIONS:
        // the station finder learns stations over the fox multicast; it is
        // looked up by type so the shell runs without it
        javax.baja.ui.BDialog.open(shell, "Find Stations",
          Sys.getType("workbench:StationFinder").getInstance(), javax.baja.ui.BDialog.OK);
        return null;
      case LOGOFF:
        if (shell.app() != null) shell.app().logoff();
        return null;
      case NEW_TAB:
        // The ord is read before the new tab is selected, because that selection changes the
        // active tab. The new tab opens on the old tab's ord, or on nothing if the old tab had
        // none.
        BOrd ord = shell.getActiveOrd();
        shell.pane.views.selectLabelPane(shell.pane.views.addTab());
        if (ord != null) shell.hyperlink(ord);
        return null;
      case CLOSE_TAB:        shell.tab().closeTab(); return null;
      case CLOSE_OTHER_TABS: closeOthers(shell.tab()); return null;
      case NEXT_TAB:         shell.pane.views.selectNextTab(); return null;
      case PREV_TAB:         shell.pane.views.selectPrevTab(); return null;
      case REFRESH_TABS:
        // refresh acts on the active tab, so each tab is selected in turn and the first active tab
        // is selected again at the end.
        BViewTab cur = shell.tab();
        BViewTab[] tabs = shell.pane.views.getTabs();
        for(int i=0; i<tabs.length; ++i)
        {
          shell.pane.views.selectLabelPane(tabs[i]);
          shell.refresh();
        }
        shell.pane.views.selectLabelPane(cur);
        return null;
      case CUT:       tw = transferWidget(); return tw == null ? null : tw.doCut();
      case COPY:      tw = transferWidget(); return tw == null ? null : tw.doCopy();
      case PASTE:     tw = transferWidget(); return tw == null ? null : tw.doPaste();
      case DUPLICATE: tw = transferWidget(); return tw == null ? null : tw.doDuplicate();
      case DELETE:    tw = transferWidget(); return tw == null ? null : tw.doDelete();
      case RENAME:    tw = transferWidget(); return tw == null ? null : tw.doRename();
      case ADD_BOOKMARK:
        BookmarkUtil.add(shell, BBookmarkOptions.make().getRootFolder(), BookmarkUtil.makeForCurrentContext(shell));
        // The options are saved at once so the new bookmark outlasts the session.
        BBookmarkOptions.make().save();
        return null;
      // The pane follows the toggle's selection as it stands when invoked.
      case SHOW_SIDE_BAR:     shell.pane.setSideBarVisible(showSideBar.isSelected()); return null;
      case CONSOLE:           shell.pane.setConsoleVisible(console.isSelected()); return null;
      case PATH_BAR_NAV_FILE:
        if (shell.pane.getLocatorBar() instanceof BNiagaraWbLocatorBar)
          ((BNiagaraWbLocatorBar)shell.pane.getLocatorBar()).getPathBar().setRestrictToNavFile(pathBarUsesNavFile.isSelected());
        return null;
      case CONSOLE_PREV: shell.getConsole().prevCommand(); return null;
      case CONSOLE_NEXT: shell.getConsole().nextCommand(); return null;
      case REPLACE_IN_FILES:
        Sys.getType("workbench:FileSearch").getTypeClass()
          .getMethod("replaceInFiles", new Class[] { BNiagaraWbShell.class }).invoke(null, new Object[] { shell });
        return null;
      case OPTIONS: BOptionsEditor.openInDialog(shell); return null;
      case OPEN_ORD:   OpenUtil.openOrd(shell); return null;
      case OPEN_FILE:  OpenUtil.openFile(shell); return null;
      case OPEN_DIR:   OpenUtil.openDir(shell); return null;
      case OPEN_QUERY: OpenUtil.openQuery(shell); return null;
      case RECENT_ORDS:
        final BRecentList list = new BRecentList();
        list.load(BNiagaraWbShell.history.getRecent());
        // the row letters are keys of the list's table: it takes the focus once the dialog is up
        com.tridium.ui.UiEnv.get().invokeLater(new Runnable() { public void run() { list.table.requestFocus(); } });
        // The link is followed only when the dialog is not cancelled and a row was chosen.
        if (BDialog.open(shell, "Recent Ords", list, BDialog.OK_CANCEL) != BDialog.CANCEL && list.result() != null)
          shell.hyperlink(list.result());
        return null;
      case GOTO_FILE: BGotoFile.go(shell); return null;
      case FIND_BAJADOC:
        // the bajadoc index is the help module's; it is looked up by name so the shell runs without it
        String name = BDialog.prompt(shell, "Find Bajadoc", "", 40);
        // null means the prompt was cancelled. An empty name is still searched.
        if (name == null) return null;
        // This calls a static method reflectively. A null ord leads to the "Not found" error
        // dialog.
        BOrd doc = (BOrd)Sys.loadClass("help", "com.tridium.help.BajadocFinder")
          .getMethod("findBajadocOrd", new Class[] { BWidget.class, String.class }).invoke(null, new Object[] { shell, name });
        if (doc == null) BDialog.error(shell, "Find Bajadoc", "Not found: " + name);
        else WbMain.openHelp(shell, doc);
        return null;
    }
    // An id with no case above lands here.
    throw new IllegalStateException("command " + id);
  }

  class Cmd extends Command
  {
    Cmd(BWidget owner, String label, String accelerator, int id)
    {
      // A null accelerator leaves the command without a key binding.
      super(owner, label, null, accelerator == null ? null : BAccelerator.make(accelerator), label);
      this.id = id;
    }
    public CommandArtifact doInvoke() throws Exception { return exec(id); }
    final int id;
  }

  /**
   * ViewCmd passes its view command id to the active view.
   */
  class ViewCmd extends Command
  {
    ViewCmd(BWidget owner, String label, String accelerator, int id)
    {
      super(owner, label, null, BAccelerator.make(accelerator), label);
      this.id = id;
      // A view command starts disabled until update asks the active view.
      setEnabled(false);
    }
    public CommandArtifact doInvoke() throws Exception
    {
      BWbView view = shell.getActiveView();
      // This checks again at invoke time, since the enabled state may be stale or the view may
      // have changed.
      if (view == null || !view.isCommandEnabled(id)) return null;
      return view.invokeCommand(id);
    }
    final int id;
  }

  class Toggle extends ToggleCommand
  {
    Toggle(BWidget owner, String label, int id, boolean selected)
    {
      super(owner, label);
      this.id = id;
      setSelected(selected);
    }
    public CommandArtifact doInvoke() throws Exception { return exec(id); }
    final int id;
  }

  /**
   * Shows or hides a side bar type.
   */
  public static class SideBarCommand
    extends ToggleCommand
  {
    public SideBarCommand(BNiagaraWbShell shell, TypeInfo info)
    {
      super(shell, info.getDisplayName(null));
      this.shell = shell;
      this.info = info;
      // The starting selection shows whether the pane already holds a side bar of this type.
      if (shell.pane != null && shell.pane.sideBar != null)
        setSelected(shell.pane.sideBar.find(info.getTypeSpec().getResolvedType()) != null);
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BSideBarPane pane = shell.pane.sideBar;
      if (pane == null) return null;
      BWbSideBar bar = pane.find(info.getTypeSpec().getResolvedType());
      // A new instance is added only when the command is selected and the type is absent. One is
      // removed only when the command is deselected and present, so repeated toggles never add
      // duplicates. The pane relays out in every case.
      if (isSelected() && bar == null) pane.addSideBar((BWbSideBar)info.getInstance());
      else if (!isSelected() && bar != null) pane.removeSideBar(bar);
      pane.relayout();
      return null;
    }

    final BNiagaraWbShell shell;
    final TypeInfo info;
  }

  /**
   * Runs a workbench tool.
   */
  public static class ToolCommand
    extends Command
  {
    public ToolCommand(BWbShell shell, TypeInfo info)
    {
      super(shell, info.getDisplayName(null));
      this.shell = shell;
      this.info = info;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // a nav node tool is the one mounted in its tool space, whose nav ord the shell opens
      BWbTool tool = info.is(BWbNavNodeTool.TYPE) ? BWbNavNodeTool.make(info.getTypeSpec().toString()) : (BWbTool)info.getInstance();
      return tool.invoke(shell);
    }

    final BWbShell shell;
    final TypeInfo info;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final int BACK = 1, FORWARD = 2, REFRESH = 3, HOME = 4, OPEN = 5, SAVE = 6, CLOSE = 7,
    FIND_FILES = 8, FIND_STATIONS = 9, LOGOFF = 10, NEW_TAB = 11, CLOSE_TAB = 12,
    CLOSE_OTHER_TABS = 13, NEXT_TAB = 14, PREV_TAB = 15, REFRESH_TABS = 16, CUT = 17, COPY = 18,
    PASTE = 19, DUPLICATE = 20, DELETE = 21, RENAME = 22, ADD_BOOKMARK = 23, SHOW_SIDE_BAR = 24,
    CONSOLE = 25, PATH_BAR_NAV_FILE = 26, CONSOLE_PREV = 27, CONSOLE_NEXT = 28, REPLACE_IN_FILES = 29,
    OPTIONS = 30, SAVE_BOG = 31, SAVE_ALL = 32, EXPORT = 33, OPEN_ORD = 34, OPEN_FILE = 35,
    OPEN_DIR = 36, OPEN_QUERY = 37, RECENT_ORDS = 38, GOTO_FILE = 39, FIND_BAJADOC = 40;

  final BNiagaraWbShell shell;
  public final Command back, forward, refresh, home, open, save, saveBog, saveAll, export, close, findFiles, findStations, logoff;
  public final Command openOrd, openFile, openDir, openQuery, recentOrds, gotoFile, findBajadoc;
  public final Command newTab, closeTab, closeOtherTabs, nextTab, prevTab, refreshTabs;
  public final Command cut, copy, paste, pasteSpecial, duplicate, delete, rename;
  public final Command addBookmark, consolePrev, consoleNext;
  public final Command find, findPrev, findNext, replace, gotoLine, replaceInFiles, options;
  public final ToggleCommand showSideBar, console, pathBarUsesNavFile;
  /**
   * These are set by makeToolBar and makeMenuBar, and they are null until those run.
   */
  public BAbstractButton undoButton, redoButton;
  public BUndoMenuItem undoMenu, redoMenu;
  public BAbstractButton rightClickButton;
}
