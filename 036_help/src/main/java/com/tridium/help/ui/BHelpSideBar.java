/*
 * Side bar that either offers a button to load the help system or, once help exists, shows tabs
 * for the contents tree, the API tree and a search tree. buildUI picks between these from
 * HelpSystem.exists and upToDate, and reinit runs it again. When loading produces help, every help
 * side bar in each Niagara workbench shell is rebuilt, so they all switch to the tabbed view.
 * Buttons, the search field and tab changes reach the doX methods through the three actions,
 * mostly via named links that are removed before being recreated.
 */
package com.tridium.help.ui;

import com.tridium.help.HelpSystem;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.util.BMiniTabbedPane;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BHelpSideBar shows the help table of contents, the API
 * docs and a help search, or a button to load the help.
 */
public class BHelpSideBar
  extends BWbSideBar
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static Action loadHelp = newAction(0, null);
  public final static Action search   = newAction(0, null);
  public final static Action tabChanged = newAction(0, null);

  /**
   * Each wrapper invokes its action, which the framework dispatches to the matching doX method.
   */
  public void loadHelp() { invoke(loadHelp, null, null); }
  public void search() { invoke(search, null, null); }
  public void tabChanged() { invoke(tabChanged, null, null); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHelpSideBar.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BHelpSideBar()
  {
    // edge must exist before buildUI, which fills its center and bottom.
    edge = new BEdgePane();
    setContent(edge);
    buildUI();
  }
 
////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static void loadHelp(BWidget widget)
  {
    HelpSystem.load(widget);
    // Side bars are rebuilt only when loading actually produced help; otherwise the load button
    // stays.
    if (HelpSystem.exists()) reloadSideBars();
  }
  
  private static void reloadSideBars()
  {
    BWidgetShell[] shells = getApplication().getShells();
    for(int i=0; i<shells.length; ++i)
    {
      if ((Object)shells[i] instanceof BNiagaraWbShell)
      {
        // Reached through the shell's pane, so only BNiagaraWbShell windows are refreshed and
        // other shell types are passed over.
        BWbSideBar[] bars = ((BNiagaraWbShell)(Object)shells[i]).pane.sideBar.getSideBars();
        for(int j=0; j<bars.length; ++j)
          if (bars[j] instanceof BHelpSideBar)
            ((BHelpSideBar)bars[j]).reinit();
      }
    }
  }
  
  protected final void reinit()
  {
    // Lays out synchronously and then repaints, so the swapped widgets show at once.
    buildUI();
    relayoutSync();
    repaint();
  }

  public void doLoadHelp()
  {
    BHelpSideBar.loadHelp(this);
  }

  public void doSearch()
  {
    // Searches with whatever the field holds when the action fires.
    searchModel.search(searchText.getText());
  }

  public void doTabChanged()
  {
    BLabelPane pane = tabs.getSelectedLabelPane();
    if (pane == null) return;
    // The selected tab is recognized by its label, compared with the same lexicon text used when
    // the tab was added, and focus then moves to the search field.
    if (pane.getLabel().getText().equals(text("help.search")))
      searchText.requestFocus();
  }

////////////////////////////////////////////////////////////////
// Build UI
////////////////////////////////////////////////////////////////

  private void buildUI()
  {
    // clear any existing widgets
    edge.setBottom(new BNullWidget());
    edge.setCenter(new BNullWidget());

    // Links are named and removed first, so repeated rebuilds do not stack duplicate links that
    // fire the same action.
    if (get("lnkTabs") != null) remove("lnkTabs");
    if (get("lnkLoadHelp") != null) remove("lnkLoadHelp");

    // if there are no documations, then we show the load help UI
    if (!HelpSystem.exists())
    {
      BButton btnLoad = new BButton(text("help.load"));
      linkTo("lnkLoadHelp", btnLoad, BButton.actionPerformed, loadHelp);

      BGridPane pane = new BGridPane(1);
      pane.setColumnAlign(BHalign.center);
      pane.add(null, new BLabel(BImage.make("module://icons/x32/question.png")));
      pane.add(null, btnLoad);
      edge.setCenter(pane);
      return;
    }

    // build tabs
    tabs.removeAll();
    tabs.addPane(text("help.toc"), buildToc());
    tabs.addPane(text("help.api"), buildApi());
    tabs.addPane(text("help.search"), buildSearch());
    edge.setCenter(tabs);
    linkTo("lnkTabs", tabs, BMiniTabbedPane.selectionModified, tabChanged);

    // if not up to data, then show option to update help
    if (!HelpSystem.upToDate())
    {
      BButton btnLoad = new BButton(text("help.load"));
      linkTo("lnkLoadHelp", btnLoad, BButton.actionPerformed, loadHelp);
      BLabel notUpToDate = new BLabel(text("help.load.outOfDate"), BHalign.left);

      BEdgePane pane = new BEdgePane();
      pane.setLeft(new BBorderPane(btnLoad, 3, 6, 3, 3));
      pane.setCenter(notUpToDate);

      edge.setBottom(pane);
    }
  }

////////////////////////////////////////////////////////////////
// Search 
////////////////////////////////////////////////////////////////

  private BWidget buildSearch()
  {
    BEdgePane bar = new BEdgePane();
    bar.setLeft(new BLabel(text("help.find")));
    // searchText and searchModel are replaced on each rebuild, so doSearch works on the current
    // field and tree.
    searchText = new BTextField("", 20, true);
    bar.setCenter(searchText);
    BButton search = new BButton(text("help.search"));
    bar.setRight(search);

    searchModel = new SearchTreeModel();
    BTree tree = new BTree(searchModel, new HelpTreeController());

    BEdgePane pane = new BEdgePane();
    pane.setTop(new BBorderPane(bar, 2, 1, 1, 2));
    pane.setCenter(new BTreePane(tree));

    if (get("lnkSearch") != null) remove("lnkSearch");
    // Pressing Enter in the field fires the search action through the link, while the button runs
    // doSearch directly through its command; both search with the same text.
    linkTo("lnkSearch", searchText, BTextField.actionPerformed, BHelpSideBar.search);
    search.setCommand(new Command(this, text("help.search")) { public CommandArtifact doInvoke() { ((BHelpSideBar)getOwner()).doSearch(); return null; } }, false, false);

    BImage icon = BImage.make("module://icons/x16/magnifyingGlass.png");
    return pane;
  }

////////////////////////////////////////////////////////////////
// Toc
////////////////////////////////////////////////////////////////

  private BWidget buildToc()
  {
    // The contents tree is built from the modules that ship doc/toc.xml.
    String[] uris = HelpSystem.getModulesHavingFile("doc/toc.xml");
    TocTreeModel model = new TocTreeModel(uris);
    HelpTreeController controller = new HelpTreeController();
    BTree tree = new BTree(model, controller);
    BImage icon = BImage.make("module://icons/x16/book.png");
    return new BTreePane(tree);
  }

////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

  private BWidget buildApi()
  {
    // The API tree draws on the modules that ship doc/module-index.bajadoc.
    String[] uris = HelpSystem.getModulesHavingFile("doc/module-index.bajadoc");
    DocTreeModel model = new DocTreeModel(uris);
    HelpTreeController controller = new HelpTreeController();
    BTree tree = new BTree(model, controller);
    BImage icon = BImage.make("module://icons/x16/files/bajadoc.png");
    return new BTreePane(tree);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private static String text(String key) { return UiLexicon.bajaui.getText(key); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BEdgePane edge;
  private BMiniTabbedPane tabs = new BMiniTabbedPane(BValign.top);
  private BTextField searchText;
  private SearchTreeModel searchModel;
}
