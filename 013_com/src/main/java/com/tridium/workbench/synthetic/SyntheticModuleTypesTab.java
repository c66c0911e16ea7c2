/*
 * Edits the list of "type" elements under a module manifest's "types" element. A one-column table
 * lists the types. Its Selection subclass loads whichever type is picked into four editor tabs
 * (details, slots, enum, agents), shown in the right half of a split pane. That half holds an
 * empty widget while no type exists. loadValue must run first, because it sets the shared root
 * element that the model, selection and commands all read. The Add and Remove commands change that
 * XML directly, refresh the table and flag the owning plugin as modified.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

public class SyntheticModuleTypesTab
{
  /**
   * Delegates to the owning plugin so edits made in this tab mark the whole editor as modified.
   */
  public void setModified() { parent.setModified(); }
  /// CONSTRUCTORS
  public SyntheticModuleTypesTab(BWbPlugin parent)
  {
    this.parent = parent;
    BBorderPane pane = new BBorderPane();
    pane.setPadding(BInsets.make(10, 10, 10, 10));

    splitPane = new BSplitPane(BOrientation.horizontal, 30);
    pane.setContent(splitPane);

    BEdgePane tablePane = new BEdgePane();
    splitPane.setWidget1(tablePane);

    // The model, controller and selection each keep a back reference to this tab and read its root
    // element, so none of them can query rows before loadValue sets it.
    table = new BTable(new Model(this));
    table.setLayout(BLayout.FILL);
    table.setController(new Controller(this));
    table.setSelection(new Selection(this));

    tablePane.setCenter(table);

    BBorderPane buttonBorderPane = new BBorderPane();
    buttonBorderPane.setPadding(BInsets.make(10, 0, 0, 0));
    tablePane.setBottom(buttonBorderPane);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnGap(10);
    // Both commands get the plugin as their target, which is why their doInvoke methods later cast
    // getOwner() to BWbPlugin.
    buttonPane.add(null, addButton = BButton.make(new AddCommand(this, parent)));
    buttonPane.add(null, removeButton = BButton.make(new RemoveCommand(this, parent)));
    buttonBorderPane.setContent(buttonPane);

    tabbedPane = new BTabbedPane();

    // The tabs stay hidden behind an empty widget until loadValue or a selection swaps them in.
    splitPane.setWidget2(new BNullWidget());

    // The Slots and Enum label panes are kept in fields so that only the one matching the selected
    // type's supertype is shown.
    tabbedPane.addPane(new BLabelPane(new BLabel("Details"), (detailsFE = new SyntheticModuleTypesDetailsTab(parent)).getContent()));
    tabbedPane.addPane(slotLabelPane = new BLabelPane(new BLabel("Slots"), (slotsFE = new SyntheticModuleTypesSlotsTab(parent)).getContent()));
    tabbedPane.addPane(enumLabelPane = new BLabelPane(new BLabel("Enum"), (enumFE = new SyntheticModuleTypesEnumTab(parent)).getContent()));
    tabbedPane.addPane(new BLabelPane(new BLabel("Agents On"), (agentsOnFE = new SyntheticModuleTypesAgentsTab(parent)).getContent()));

    content = pane;
  }
  /// PUBLIC METHODS
  public void loadValue(XElem moduleXml, String moduleName, Context cx)
  {
    root = moduleXml;
    this.moduleName = moduleName;
    // A new module's manifest may have no "types" element yet; an empty one is added.
    if (moduleXml.elem("types") == null) moduleXml.addContent(new XElem("types"));
    // With at least one type, the first row is selected, which loads it into every tab through
    // Selection.select.
    if (moduleXml.elem("types").elems("type").length > 0)
    {
      splitPane.setWidget2(tabbedPane);
      ((Selection)table.getSelection()).select(0);
    }
    else
      splitPane.setWidget2(new BNullWidget());
  }
  /**
   * Saves the details editor first; the later steps return early when no row is selected or the
   * selected row is past the last type element.
   */
  public void saveValue(Context cx)
  {
    detailsFE.saveValue(cx);
    if (table.getModel().getRowCount() > 0)
    {
      XElem types = root.elem("types");
      if (types == null)
        root.addContent(types = new XElem("types"));
      if (table.getSelection().getRow() == -1)
        return;
      else if (table.getSelection().getRow() >= types.elems("type").length)
        return;
      XElem selectedType = types.elems("type")[table.getSelection().getRow()];
    }
  }
  public BWidget getContent() { return content; }
  /**
   * Decides between Slots and Enum from the supertype currently entered in the details editor, not
   * the one stored in the XML. Only an exact match with BFrozenEnum's type spec counts, unlike
   * Selection, which also accepts subtypes. Any exception while reading the editor falls back to
   * Slots.
   */
  public void updateTabs()
  {
    if (table.getSelection().getRow() == -1) return;
    try
    {
      BTypeSpec superType = (BTypeSpec)detailsFE.superTypeFE.saveValue();
      if (superType.equals(BFrozenEnum.TYPE.getTypeSpec()))
      {
        // The tab to show is made visible before it is selected, and the other is hidden only
        // afterwards, so the selected pane is never a hidden one.
        enumLabelPane.setVisible(true);
        if (tabbedPane.getSelectedLabelPane() == slotLabelPane)
          tabbedPane.selectLabelPane(enumLabelPane);
        slotLabelPane.setVisible(false);
      }
      else
      {
        slotLabelPane.setVisible(true);
        if (tabbedPane.getSelectedLabelPane() == enumLabelPane)
          tabbedPane.selectLabelPane(slotLabelPane);
        enumLabelPane.setVisible(false);
      }
    }
    catch (Exception e)
    {
      slotLabelPane.setVisible(true);
      if (tabbedPane.getSelectedLabelPane() == enumLabelPane)
        tabbedPane.selectLabelPane(slotLabelPane);
      enumLabelPane.setVisible(false);
    }
  }
  /// FIELDS
  private String moduleName;
  private BWbPlugin parent;
  BSplitPane splitPane;
  private BWidget content;
  /**
   * Module manifest element, null until loadValue runs; every model, selection and command call
   * dereferences it.
   */
  private XElem root;
  private BTable table;
  BTabbedPane tabbedPane;
  SyntheticModuleTypesDetailsTab detailsFE;
  SyntheticModuleTypesSlotsTab slotsFE;
  SyntheticModuleTypesEnumTab enumFE;
  SyntheticModuleTypesAgentsTab agentsOnFE;
  BLabelPane slotLabelPane, enumLabelPane;
  BAbstractButton addButton, removeButton;
  /// INNER CLASSES
  private static class AddCommand extends Command
  {
    public AddCommand(SyntheticModuleTypesTab outer, BWidget target) { super(target, "Add"); this.outer = outer; }
    public BImage getIcon() { return BImage.make(BIcon.std("add.png")); }
    /**
     * A null or empty reply from the prompt adds nothing.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      String name = BOptionDialog.prompt(getShell(), getLabel(), "", 3);
      if ((name != null) && (name.length() > 0))
      {
        XElem types = outer.root.elem("types");
        if (types != null)
        {
          XElem[] subTypes = types.elems("type");
          // The duplicate check ignores case and runs on the name as typed, so "pump" is refused
          // when "Pump" exists; the exception aborts before anything is added.
          for (int i = 0; i < subTypes.length; i++)
            if (name.equalsIgnoreCase(subTypes[i].get("name")))
              throw new BajaException("Duplicate type name.");
        }
        // Capitalized only after the check. For example, "pump" in module "demo" yields name
        // "Pump" and class "synth.demo.BPump".
        name = TextUtil.capitalize(name);

        // A new type starts as a component subclass with an empty slots list.
        XElem newType = new XElem("type");
        newType.addAttr("name", name);
        newType.addAttr("class", "synth." + outer.moduleName + ".B" + name);
        newType.addAttr("extends", "javax.baja.sys.BComponent");
        newType.addContent(new XElem("slots"));
        outer.root.elem("types").addContent(newType);

        outer.table.getModel().updateTable();
        ((BWbPlugin)getOwner()).setModified();
        outer.splitPane.setWidget2(outer.tabbedPane);
        // The element was appended, so it is the last row; selecting it loads it into the tabs.
        outer.table.getSelection().select(outer.table.getModel().getRowCount() - 1);
      }
      return null;
    }
	 private SyntheticModuleTypesTab outer;
  }
  private static class RemoveCommand extends Command
  {
    public RemoveCommand(SyntheticModuleTypesTab outer, BWidget target) { super(target, "Remove"); this.outer = outer; }
    public BImage getIcon() { return BImage.make(BIcon.std("delete.png")); }
    /**
     * Disabled while the table is empty.
     */
    public boolean isEnabled() { return outer.table.getModel().getRowCount() > 0; }
    public CommandArtifact doInvoke() throws Exception
    {
      // Only the single selected row is removed.
      int index = outer.table.getSelection().getRow();
      if ((index == -1) || (outer.table.getModel().getRowCount() == 0))
        return null;

      XElem types = outer.root.elem("types");
      String message = "Remove type "+types.elems()[index].get("name")+"?";
      // The element is removed only when the confirm dialog returns 1; the selection below is
      // restored either way.
      if (BOptionDialog.confirm(getShell(), getLabel(), message, 3) == 1)
      {
        outer.root.elem("types").removeContent(index);
        outer.table.getModel().updateTable();
        ((BWbPlugin)getOwner()).setModified();
      }
      if (index != -1)
      {
        // Selection stays on the same index, which now holds the following type. Removing index 2
        // of three rows leaves two rows, so row 1 is selected instead. With no rows left, the tabs
        // are replaced by an empty widget.
        if (index < outer.table.getModel().getRowCount())
          ((Selection)outer.table.getSelection()).select(index);
        else if (outer.table.getModel().getRowCount() > 0)
          ((Selection)outer.table.getSelection()).select(outer.table.getModel().getRowCount() - 1);
        else
          outer.splitPane.setWidget2(new BNullWidget());
      }
      outer.splitPane.relayout();

      return null;
    }
	 private SyntheticModuleTypesTab outer;
  }
  // Single-row selection that loads the chosen type into the tabs; deselecting is ignored.
  private static class Selection extends TableSelection
  {
    private Selection(SyntheticModuleTypesTab outer) { this.outer = outer; }
    public void select(int row) { select(row, true); }
    /**
     * The export flag is ignored: every path passes true to the base class and then loads the
     * matching type element.
     */
    public void select(int row, boolean export)
    {
      super.select(row, true);
      select(outer.root.elem("types").elems("type")[row]);
    }
    /**
     * A range selection collapses to its end row only.
     */
    public void select(int start, int end, boolean exclusive)
    {
      super.select(end, end, true);
      select(outer.root.elem("types").elems("type")[end]);
    }
    /**
     * Only the first row of a multi-row selection is used; an empty array would throw.
     */
    public void select(int[] rows)
    {
      super.select(rows[0], true);
      select(outer.root.elem("types").elems("type")[rows[0]]);
    }
    public void deselect(int row) {}
    public void deselectAll() {}
    /**
     * Feeds one type element to every editor; the enum editor is the only one not given the module
     * root.
     */
    public void select(XElem elem)
    {
      outer.tabbedPane.setEnabled(!isEmpty());
      outer.detailsFE.loadValue(elem, outer.root, null);
      outer.slotsFE.loadValue(elem, outer.root, null);
      outer.agentsOnFE.loadValue(elem, outer.root, null);
      outer.enumFE.loadValue(elem, null);
      // Swapping the tabs in here also covers the first selection after the table was empty.
      outer.splitPane.setWidget2(outer.tabbedPane);
      outer.content.relayout();
      try
      {
        // The supertype comes from loading the class named in "extends", so a subclass of
        // BFrozenEnum also shows the Enum tab; a class that cannot be found falls back to Slots.
        Type superType = Sys.getType(Class.forName(elem.get("extends")));
        if (superType.is(BFrozenEnum.TYPE))
        {
          outer.enumLabelPane.setVisible(true);
          if (outer.tabbedPane.getSelectedLabelPane() == outer.slotLabelPane)
            outer.tabbedPane.selectLabelPane(outer.enumLabelPane);
          outer.slotLabelPane.setVisible(false);
        }
        else
        {
          outer.slotLabelPane.setVisible(true);
          if (outer.tabbedPane.getSelectedLabelPane() == outer.enumLabelPane)
            outer.tabbedPane.selectLabelPane(outer.slotLabelPane);
          outer.enumLabelPane.setVisible(false);
        }
      }
      catch (ClassNotFoundException e)
      {
        outer.slotLabelPane.setVisible(true);
        if (outer.tabbedPane.getSelectedLabelPane() == outer.enumLabelPane)
          outer.tabbedPane.selectLabelPane(outer.slotLabelPane);
        outer.enumLabelPane.setVisible(false);
      }
    }
	 private SyntheticModuleTypesTab outer;
  }
  private static class Controller extends TableController
  {
    private Controller(SyntheticModuleTypesTab outer) { this.outer = outer; }
    /**
     * Typing to search matches against the type name column.
     */
    public int getTextSearchColumn() { return 0; }
    /**
     * The Remove entry appears only when the popup opens over at least one row; both entries reuse
     * the buttons' commands.
     */
    protected BMenu makePopup(TableSubject subject)
    {
      BMenu menu = new BMenu();
      menu.add("add", outer.addButton.getCommand());
      if (subject.getRows().length > 0)
        menu.add("remove", outer.removeButton.getCommand());
      return menu;
    }
	 private SyntheticModuleTypesTab outer;
  }
  private static class Model extends TableModel
  {
    private Model(SyntheticModuleTypesTab outer) { this.outer = outer; }
    /**
     * Rows are the type elements in document order; this fails if root or its types element is
     * missing, which loadValue prevents.
     */
    public int getRowCount() { return outer.root.elem("types").elems("type").length; }
    public int getColumnCount() { return 1; }
    public String getColumnName(int col) { if (col == 0) return "Type"; else return "???"; }
    public boolean isColumnSortable(int col) { return false; }
    public Object getSubject(int row) { return outer.root.elem("types").elems("type")[row]; }
    public Object getValueAt(int row, int col)
    {
      // Only column 0 exists, holding the type's name attribute.
      Object     value = "???";
      XElem moduleXml = outer.root.elem("types").elems("type")[row];
      switch (col)
      {
        case 0:  value = moduleXml.get("name"); break;
      }
      return value;
    }
    public BImage getRowIcon(int row)
    {
      XElem item = outer.root.elem("types").elems("type")[row];
      // Types flagged abstract get a diamond icon and all others a square; a missing attribute
      // counts as false.
      if (item.getb("abstract", false))
        return BImage.make(BIcon.std("shapes/diamondGray.png"));
      else
        return BImage.make(BIcon.std("shapes/squareGray.png"));
    }
    private SyntheticModuleTypesTab outer;
  }
}
