package com.tridium.workbench.sidebars;

import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.workbench.preview.BComponentPreviewWidget;
import com.tridium.workbench.util.BPalettePane;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.util.Lexicon;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * <p>
 * <code>BPaletteSideBar</code> is a sidebar widget for the workbench that serves as a front-end
 * for palettes.  Palette modules (through their "module.palette" nav child) or .bog files
 * can be opened in this sidebar.
 * </p>
 */
public class BPaletteSideBar 
  extends BWbSideBar
{
  /**
   * Slot for the <b>updateTree</b> action.
   * </p>
   * Action fired when the open palette list is modified
   */
  public static final Action updateTree = newAction(0, null);

  /**
   * Invoke the <b>updateTree</b> action.
   */
  public void updateTree() {  invoke(updateTree, null, null);  }

  /**
   * Slot for the <b>treeSelectionModified</b> action.
   * </p>
   * Action fired when the tree model/selection is modified
   */
  public static final Action treeSelectionModified = newAction(0, null);

  /**
   * Invoke the <b>treeSelectionModified</b> action.
   */
  public void treeSelectionModified() {  invoke(treeSelectionModified, null, null);  }

  /**
   * Slot for the <b>previewToggled</b> topic.
   * </p>
   * Topic fired when the preview is toggled
   */
  public static final Topic previewToggled = newTopic(0, null);

  /**
   * Fire an BEvent for the <b>previewToggled</b> topic.
   * @param event The event to be fired
   */
  public void firePreviewToggled(BBoolean event) {  fire(previewToggled, event, null);  }

//////////////////////////////////////////////////////////////////////////
// Constructors and BObject support
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPaletteSideBar.class);

  /**
   * Constructor.
   */
  public BPaletteSideBar()
  {
    this(false);
  }

  /**
   * Constructor.
   */
  public BPaletteSideBar(boolean isPrevSectionSelected)
  {
    // open palette drop-down
    openPals = new BListDropDown();
    // A list action in the drop-down invokes the updateTree action, so selecting a different
    // palette swaps the tree model.
    linkTo(null, openPals, BListDropDown.listActionPerformed, updateTree);

    // super tree
    tree = new BNavTree(new EmptyModel(this));
    // Multiple selection is enabled in the tree. The preview shows only the node returned by
    // getNode.
    tree.setMultipleSelection(true);

    // open button
    BButton openBtn = new BButton(new Open(this, this), false, true);
    // close button
    BButton closeBtn = new BButton(close = new Close(this, this), false, true);
    // toggle button (for preview)
    BToggleButton prvBtn = new BToggleButton(compPrev = new ComponentPreview(this, this), false, true);

    // Set open button properties.
    openBtn.setButtonStyle(BButtonStyle.toolBar);
    openBtn.setFocusTraversable(false);
    // Set close button properties.
    closeBtn.setButtonStyle(BButtonStyle.toolBar);
    closeBtn.setFocusTraversable(false);
    // Set prevBtn button properties.
    prvBtn.setButtonStyle(BButtonStyle.toolBar);
    prvBtn.setFocusTraversable(false);

    // pane to hold the buttons
    BGridPane gridPane = new BGridPane(3);
    gridPane.setColumnAlign(BHalign.fill);
    gridPane.setRowAlign(BValign.fill);
    gridPane.add(null, openBtn);
    gridPane.add(null, closeBtn);
    gridPane.add(null, prvBtn);

    // header panel
    BEdgePane headerPane = new BEdgePane();
    headerPane.setLeft(gridPane);
    headerPane.setCenter(new BBorderPane(openPals, 0, 0, 0, 5));
    BBorderPane groupedHeader = new BBorderPane(headerPane, 5, 5, 5, 5);
    StyleUtils.addStyleClass(groupedHeader, "sidebar-header");

    // content holder widget
    content = new BEdgePane();
    content.setTop(groupedHeader);

    // tree pane
    treePane = new BTreePane(tree);
    treePane.setStyleId("palette-sidebar");
    StyleUtils.addStyleClass(treePane, "sidebar-body");
    content.setCenter(treePane);

    // initialize split pane
    splitPane = new BSplitPane(BOrientation.vertical, 65);
    prevWid = new BComponentPreviewWidget();
    splitPane.setWidget2(new BBorderPane(prevWid, BBorder.inset, BInsets.make(0,0,0,0)));

    // a palette isn't open, disable close button
    close.setEnabled(false);
    openPals.setEnabled(false);

    // set content of sidebar
    setContent(content);

    // link tree selection to component preview
    linkTo(tree, BTree.selectionModified, treeSelectionModified);

    // load palettes defaulted as open
    loadPalettes();

    // tree current palette from option slot
    if (openPals.getList().getItemCount() > 0)
    {
      // grab a default int or zero
      BInteger[] integers = (BInteger[])getOptions().getChildren(BInteger.class);
      // This value is an index into the sorted list of BString options. If the palette set has
      // shrunk since the index was saved, the check below resets it to 0.
      int defPal = integers.length > 0 ? integers[0].getInt() : 0;

      // default palette to zero if it is out of the current range of defaults
      if (defPal >= openPals.getList().getItemCount())
        defPal = 0;

      openPals.getList().setSelectedIndex(defPal);
      doUpdateTree();
    }

    // default preview state
    compPrev.setSelected(isPrevSectionSelected);
  }

  /**
   * Paints a black outline around the sidebar.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    g.setBrush(BColor.black);
    g.strokeRect(0,0,getWidth()-1,getHeight()-1);
  }

  /**
   * updateTree action.
   */
  public void doUpdateTree()
  {
    int index = openPals.getList().getSelectedIndex();
    // A selected index of -1 means that no palette is chosen. In that case, close and the
    // drop-down are disabled, and the tree gets an empty model.
    close.setEnabled(index != -1);
    openPals.setEnabled(index != -1);
    if (index == -1)
    {
      tree.setModel(new EmptyModel(this));
      return;
    }
    // Each list item carries two strings: the display text shown in the drop-down and the full
    // name. The full name is a "file:" ord or a module name, and it serves as the key for both the
    // model cache and the options entry.
    final String palName = ((Item)openPals.getList().getSelectedItem()).name;
    if(palName == null)
      tree.setModel(new EmptyModel(this));
    else
    {
      // try to find in hash before reloading
      NavTreeModel model = (NavTreeModel)hash.get(palName);
      // Models are cached per palette name, so switching back to a palette already opened reuses
      // the same tree model. Close removes the cache entry, so a palette that is reopened gets
      // rebuilt.
      if (model == null)
      {
        try
        {
          // check if palette is in from a bog file
          if (palName.startsWith("file:"))
          {
            // load from file
            BINavNode root = (BINavNode)BOrd.make(palName).resolve().get();
            model = new DefaultNavTreeModel(root);
            hash.put(palName, model);
          }
          else // palette is from a Module
          {
            BINavNode node = Sys.loadModule(palName).getNavChild("module.palette");
            model = new DefaultNavTreeModel(node);
            hash.put(palName, model);
          }
        }
        catch (Exception e)
        {
          // If resolving the palette fails, the method returns before the tree model is changed
          // and before the currentPalette option is stored. The selection cleanup and the preview
          // refresh below are skipped as well.
          System.out.println("["+palName+"]  Module or Palette does not exist! Do something!");
          return;
        }
      }
      tree.setModel(model);
      BOptions options = getOptions();
      // The current selection index is stored as the BInteger option "currentPalette". The
      // constructor reads back the first BInteger child as the default selection, so this option
      // should remain the only BInteger in the options.
      Property option = options.getProperty("currentPalette");
      if (option == null)
        options.add("currentPalette", BInteger.make(index));
      else
        options.set(option, BInteger.make(index));
    }

    //deselect all from previous model
    TreeSelection sel = tree.getSelection();
    if (sel != null)
      sel.deselectAll();

    tree.relayout();
    doTreeSelectionModified();
  }

  /**
   * treeSelectionModified action.
   */
  public void doTreeSelectionModified()
  {
    // only run if the component preview is enabled.
    if (!compPrev.isSelected())
      return;

    // This runs only while the preview is on. A selection that is not a component clears the
    // preview.
    NavTreeNode node = (NavTreeNode)tree.getSelection().getNode();
    if ((node == null) || !(node.getNavNode() instanceof BComponent))
      prevWid.setCurrentComponent(null);
    else
      prevWid.setCurrentComponent((BComponent)node.getNavNode());

    repaint();
  }

  /**
   * This loads the persisted "paletteSideBar" options on every call. Callers that need to update
   * the same object should hold on to the returned reference.
   */
  public BOptions getOptions() { return BOptions.load("paletteSideBar", BOptions.TYPE); }

  /**
   * Loads the palettes stored in the options into the drop-down list.
   */
  private void loadPalettes()
  {
    // This rebuilds the list from scratch on every call. The options are reordered first, so the
    // list order matches the sorted option order.
    openPals.getList().removeAllItems();
    // sort them before pulling them from the options
    sort();

    // Only BString children are palette entries. The BInteger "currentPalette" option lives in the
    // same options object and is left out by this filter.
    BString[] palNames = (BString[])getOptions().getChildren(BString.class);
    for (int i=0;i<palNames.length;i++)
    {
      String name = palNames[i].toString();
      String display = name.startsWith("file:") ? toDisplay(name) : name;
      openPals.getList().addItem(name.startsWith("file:") ? bogIcon : moduleIcon, new Item(display, name));
    }
  }

  private String toDisplay(String str)
  {
    // start by searching for a .bog file
    String suffix = ".bog";
    int index = str.indexOf(suffix);
    if (index == -1)
    {
      // if not a bog file, search for a .palette file
      suffix = ".palette";
      index = str.indexOf(suffix);
    }

    // no known suffix, return the full string
    if (index == -1)
      return str;

    // return just the name of the file if it can be found
    int start = index-1;
    // This walks back from the character just before the suffix to the nearest '/', '^' or '!'
    // separator. For example, "file:^pals/my.bog" has its suffix at index 14 and its '/' at 10, so
    // the result is "my.bog". If no separator is found, the loop stops at start 0, and the
    // returned substring starts at index 1.
    for (; start>0; --start)
    {
      char ch = str.charAt(start);
      if (ch == '/' || ch == '^' || ch == '!')
        break;
    }

    // return
    return str.substring(start+1, index+suffix.length());
  }

  /**
   * Utility method to sort the option properties by their string values.
   */
  private void sort()
  {
    // The option slots are reordered so that the string entries come out sorted by value. Each
    // comparison loads the options again.
    BOptions options = getOptions();
    Property[] slots = options.getPropertiesArray();
    if (slots.length == 0)
      return;
    Arrays.sort(slots, new Sorter());
    options.reorder(slots, null);
  }

  public BNavTree getNavTree() { return tree; }

  ////////////////////
  // Utility Classes
  ////////////////////

  /**
   * Utility class to represent an item in the Open Palettes drop-down list.
   */
  class Item
  {
    public Item(String display, String name) { displayName = display; this.name = name; }
    public String toString() { return displayName; }
    /**
     * Equality uses only the full name, so indexOfItem and removeItem match items by palette
     * identity rather than by display text. The cast throws if the argument is not an Item.
     */
    public boolean equals(Object object) { return name.equals(((Item)object).name); };

    public String displayName;
    public String name;
  }

  /**
   * Used in the sort method.
   */
  private class Sorter implements Comparator
  {
    /**
     * Two string values are compared alphabetically. Any other pair returns 1 in both argument
     * orders, so the comparator is not symmetric for non-string slots such as the currentPalette
     * integer.
     */
    public int compare(Object a, Object b)
    {
      BValue bA = getOptions().get((Property)a);
      BValue bB = getOptions().get((Property)b);
      if (bA instanceof BString && bB instanceof BString)
      {
        BString sA = (BString)bA;
        BString sB = (BString)bB;
        return sA.getString().compareTo(sB.getString());
      }
      else
        return 1;
    }
  }

  /**
   * Utility class to represent an empty model.
   */
  static class EmptyModel extends NavTreeModel
  {
    EmptyModel(BPaletteSideBar bar) { this.bar = bar; }

    public int getRootCount() { return 0; }
    public TreeNode getRoot(int index) { return null; }

    private final BPaletteSideBar bar;
  }

  ///////////////////
  // Action classes
  ///////////////////

  static class Open extends Command
  {
    public Open(BPaletteSideBar bar, BWidget owner)
    {
      super(owner, lex.getText("PaletteSideBar.openPalette"));
      this.bar = bar;
    }

    public BImage getIcon() { return openIcon; }

    public CommandArtifact doInvoke()
    {
      BPalettePane pane = new BPalettePane(getOwner());
      int answer = BDialog.open(getOwner(),
                                lex.getText("PaletteSideBar.openPalette"),
                                pane,
                                3);
      // Only the answer value 1 from the dialog proceeds. Any other answer closes the dialog
      // without changing anything.
      if (answer == 1)
      {
        if (pane.isFileSelected())
        {
          String fileSel = pane.getFileSelection().relativizeToSession().toString();
          ListModel model = bar.openPals.getList().getModel();

          // Unlike the module branch, this path adds the file item without checking for duplicates
          // and without re-sorting. It appends to the end of the list and the options.
          Item item = bar.new Item(bar.toDisplay(fileSel), fileSel);
          model.addItem(bogIcon, item);
          bar.getOptions().add(null, BString.make(fileSel));

          bar.openPals.getList().setSelectedIndex(model.indexOfItem(item));
        }
        else
        {
          String[] tableSel = pane.getTableSelection();
          if (tableSel.length == 0)
            return null;
          BOptions options = bar.getOptions();
          ListModel model = bar.openPals.getList().getModel();
          Item first = null;
          for (int i=0;i<tableSel.length;i++)
          {
            Item item = bar.new Item(tableSel[i], tableSel[i]);
            // A new option is added only when the palette is not already listed, so a module is
            // never opened twice. The list is reloaded after each addition so that indexOfItem
            // reflects the new entry.
            if (model.indexOfItem(item) == -1)
            {
              options.add(null, BString.make(item.name));
              bar.loadPalettes();
            }
            // Only the first selected module becomes the selected palette. The others are just
            // added to the list.
            if (i == 0)
              first = item;
          }
          bar.openPals.getList().setSelectedIndex(model.indexOfItem(first));
        }
        bar.doUpdateTree();
      }
      return null;
    }

    private final BPaletteSideBar bar;
  }

  static class Close extends Command
  {
    public Close(BPaletteSideBar bar, BWidget owner)
    {
      super(owner, lex.getText("PaletteSideBar.closePalette"));
      this.bar = bar;
    }

    public BImage getIcon() { return closeIcon; }

    public CommandArtifact doInvoke()
    {
      Item item = (Item)bar.openPals.getList().getSelectedItem();
      if (item == null)//posible if list is empty
        return null;

      // manipulate the option
      BOptions options = bar.getOptions();
      // Only the first option whose string equals the item's name is removed.
      Property[] slots = options.loadSlots().getPropertiesArray();
      for (int i=0;i<slots.length;i++)
      {
        BValue val = options.get(slots[i]);

        if (val instanceof BString && ((BString)val).getString().equals(item.name))
        {
          options.remove(slots[i]);
          break;
        }
      }

      // remove the item from the list
      bar.openPals.getList().removeItem(item);

      // clean up the cached model
      bar.hash.remove(item.name);

      // Select the index at the position where the deleted item resided, unless it's the last item
      int listCount = bar.openPals.getList().getItemCount();
      // After the removal, the list keeps the old selected index. If that index now points past
      // the end, the selection moves to the last item. If the list is empty, the selection is
      // cleared, and doUpdateTree then installs an empty model.
      int index = bar.openPals.getList().getSelectedIndex();
      if (listCount == 0)
        bar.openPals.getList().getSelection().deselectAll();
      else if (index >= listCount) //put selection on the last item
        bar.openPals.getList().setSelectedIndex(listCount-1);

      // refresh the tree
      bar.doUpdateTree();

      return null;
    }

    private final BPaletteSideBar bar;
  }

  static class ComponentPreview extends ToggleCommand
  {
    public ComponentPreview(BPaletteSideBar bar, BWidget owner)
    {
      super(owner, lex.getText("PaletteSideBar.preview"));
      this.bar = bar;
    }

    public BImage getIcon() { return prvIcon; }

    public CommandArtifact doInvoke()
    {
      if (isSelected())
      {
        // The center is set to a placeholder before the tree pane is moved into the split pane.
        // This detaches the tree pane from the edge pane so that it can be parented by the split
        // pane.
        bar.content.setCenter(new BNullWidget());
        bar.splitPane.setWidget1(bar.treePane);
        bar.content.setCenter(bar.splitPane);

        // The preview is refreshed right away, so it shows the current selection at the moment it
        // becomes visible.
        bar.doTreeSelectionModified();
      }
      else
      {
        // The tree pane is removed from the split pane before it is put back in the center, so it
        // never has two parents at once.
        bar.splitPane.setWidget1(new BNullWidget());
        bar.content.setCenter(bar.treePane);
      }
      bar.relayout();
      bar.firePreviewToggled(isSelected() ?  BBoolean.TRUE : BBoolean.FALSE);

      return null;
    }

    private final BPaletteSideBar bar;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private BListDropDown openPals;
  private Close close;
  private ComponentPreview compPrev;
  private BNavTree tree;
  private BTreePane treePane;
  private BSplitPane splitPane;
  private BEdgePane content;
  private BComponentPreviewWidget prevWid;

  private HashMap hash = new HashMap();

  private static BImage openIcon = BImage.make("module://icons/x16/openPalette.png");
  private static BImage closeIcon = BImage.make("module://icons/x16/close.png");
  private static BImage moduleIcon = BImage.make("module://icons/x16/module.png");
  private static BImage bogIcon = BImage.make("module://icons/x16/objectFile.png");
  private static BImage prvIcon = BImage.make("module://icons/x16/printPreview.png");
  private static Lexicon lex = Lexicon.make("workbench");
}
