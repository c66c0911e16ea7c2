/*
 * Edits an enum definition held as XML: a root element whose "entries" child holds elements with
 * "ordinal" and "name" attributes. A two-column table reads those elements directly through Model.
 * Selection enables Edit and Remove only while rows are selected. Controller builds a right-click
 * menu from the same three button commands. Add, Edit and Remove change the XElem tree in place,
 * then refresh the table and call setModified on the plugin. The model reads root on every call,
 * so loadValue must set root before the table is asked for rows.
 */
package com.tridium.workbench.synthetic;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

public class SyntheticModuleTypesEnumTab
{
  public SyntheticModuleTypesEnumTab(BWbPlugin parent) {
    this.parent = parent;
    
    BBorderPane mainPane = new BBorderPane();
    mainPane.setPadding(BInsets.make(10, 10, 10, 10));
    BEdgePane edgePane = new BEdgePane();
    mainPane.setContent(edgePane);
    
    // Model, Controller and Selection each keep a back-reference to this tab and read its private
    // fields. Selection's updateButtons reads editButton and removeButton, which are only assigned
    // further down, so no selection change may happen before those lines run.
    table = new BTable(new Model(this));
    table.setController(new Controller(this));
    Selection selection = new Selection(this);
    table.setSelection(selection);
    edgePane.setCenter(table);
    
    BBorderPane buttonBorderPane = new BBorderPane();
    buttonBorderPane.setPadding(BInsets.make(10, 0, 0, 0));
    edgePane.setBottom(buttonBorderPane);
    
    // Three columns put Add, Edit and Remove side by side in a single row.
    BGridPane buttonPane = new BGridPane(3);
    buttonPane.setColumnGap(20);
    buttonPane.add(null, addButton    = BButton.make(new AddCommand(this, parent)));
    buttonPane.add(null, editButton   = BButton.make(new EditCommand(this, parent)));
    buttonPane.add(null, removeButton = BButton.make(new RemoveCommand(this, parent)));
    buttonBorderPane.setContent(buttonPane);
    
    content = mainPane;
  }

  public void loadValue(XElem data, Context cx) {
    // Before a new root replaces an earlier one, saveValue runs against the earlier one. On the
    // first load root is null, so this step is skipped.
    if (root != null)
    {
      saveValue(cx);
    }
    root = data;

    TableModel model = table.getModel();
    model.updateTable();
    // This goes through Selection's override, so Edit and Remove are disabled for the freshly
    // loaded data.
    table.getSelection().deselectAll();
    
    table.sizeColumnsToFit();
  }

  public void saveValue(Context cx) {
  }

  public BWidget getContent() {
    return content;
  }
  
  private BTable table;
  private BAbstractButton addButton;
  private BAbstractButton editButton;
  private BAbstractButton removeButton;
  private XElem root;
  private BWidget content;
  private BWbPlugin parent;

  private static class Model
    extends TableModel
  {
    private Model(SyntheticModuleTypesEnumTab tab) {
      this.tab = tab;
    }
    
    public int getRowCount() {
      // With no "entries" child the table has zero rows. Otherwise every child element counts as a
      // row, whatever its name.
      return (tab.root.elem("entries") == null)
              ? 0
              : tab.root.elem("entries").elems().length;
    }

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int column) {
      if(column == 0) return "Ordinal";
      if(column == 1) return "Name";
      else return "???";
    }

    /**
     * The subject of a row is the entry XElem itself.
     */
    public Object getSubject(int row) {
      return tab.root.elem("entries").elems()[row];
    }

    public Object getValueAt(int row, int column) {
      XElem temp = tab.root.elem("entries").elems()[row];
      // Both columns show the raw attribute strings. The ordinal is never parsed, so whatever text
      // was typed is displayed unchanged.
      if (column == 0)
        return temp.get("ordinal");
      if (column == 1)
        return temp.get("name");
      else
        return "???";
    }

    /**
     * With sorting off, a table row index always matches the element's position in "entries". Edit
     * and Remove rely on that to find the selected element.
     */
    public boolean isColumnSortable(int column) {
      return false;
    }
    
    private final SyntheticModuleTypesEnumTab tab;
  }
  
  private static class Controller
    extends TableController
  {
    private Controller(SyntheticModuleTypesEnumTab tab) {
      this.tab = tab;
    }
    
    protected BMenu makePopup(TableSubject subject) {
      BMenu menup = new BMenu();
      menup.add("add", tab.addButton.getCommand());
      // Edit and Remove are offered only when the popup was opened over at least one row. Add is
      // always offered.
      if (subject.getRows().length > 0)
      {
        menup.add("edit", tab.editButton.getCommand());
        menup.add("remove", tab.removeButton.getCommand());
      }
      return menup;
    }
    
    private final SyntheticModuleTypesEnumTab tab;
  }
  
  private static class Selection
    extends TableSelection
  {
    private Selection(SyntheticModuleTypesEnumTab tab) {
      this.tab = tab;
    }
    
    /**
     * Runs after every selection change and after each command. For example, selecting row 0
     * enables both buttons, and deselectAll disables them again.
     */
    private void updateButtons() {
      boolean noSelection = isEmpty();
      tab.editButton.setEnabled(!noSelection);
      tab.removeButton.setEnabled(!noSelection);
    }
    
    public void deselect(int row) {
      super.deselect(row);
      updateButtons();
    }

    public void deselectAll() {
      super.deselectAll();
      updateButtons();
    }

    public void select(int row, boolean isAdding) {
      super.select(row, isAdding);
      updateButtons();
    }

    public void select(int from, int to, boolean isAdding) {
      super.select(from, to, isAdding);
      updateButtons();
    }

    public void select(int from, int to) {
      super.select(from, to);
      updateButtons();
    }

    public void select(int row) {
      super.select(row);
      updateButtons();
    }

    public void select(int[] rows) {
      super.select(rows);
      updateButtons();
    }

    public void selectAll() {
      super.selectAll();
      updateButtons();
    }
    
    private final SyntheticModuleTypesEnumTab tab;
  }  
  
  private static class AddCommand
    extends Command
  {
    public AddCommand(SyntheticModuleTypesEnumTab tab, BWidget owner) {
      super(owner, "Add");
      this.tab = tab;
    }
    
    public BImage getIcon() {
      return BImage.make(BIcon.std("add.png"));
    }

    public CommandArtifact doInvoke() throws Exception {
      BGridPane panel = new BGridPane(2);
      panel.setHalign(BHalign.left);
      
      panel.add(null, new BLabel("Ordinal"));
      // Both fields start empty. Their text is stored as typed, with no check for a number, an
      // empty value or a duplicate ordinal.
      BTextField ordinal = new BTextField("", 5);
      panel.add(null, ordinal);
      
      panel.add(null, new BLabel("Tag"));
      BTextField name = new BTextField("", 36);
      panel.add(null, name);
      
      // 2 means the dialog was cancelled
      if (BDialog.open(getOwner(), "Add Enum Value", panel, 3, null) == 2)
        return null;
        
      // The "entries" container is created on the first add if the loaded root has none.
      XElem entries = tab.root.elem("entries");
      if (entries == null)
      {
        entries = new XElem("entries");
        tab.root.addContent(entries);
      }

      XElem newOne = new XElem("entry");
      newOne.addAttr("name", name.getText());
      newOne.addAttr("ordinal", ordinal.getText());

      // The entry is appended, so it shows up as the last table row after the refresh.
      entries.addContent(newOne);
      
      tab.table.getModel().updateTable();
      tab.table.sizeColumnsToFit();
      ((Selection)tab.table.getSelection()).updateButtons();
      // Flags the plugin as modified so the edited XML is treated as unsaved.
      tab.parent.setModified();
      return null;
    }
    
    private final SyntheticModuleTypesEnumTab tab;
  }
  

  private static class EditCommand
    extends Command
  {
    public EditCommand(SyntheticModuleTypesEnumTab tab, BWidget owner) {
      super(owner, "Edit");
      this.tab = tab;
    }
    
    public BImage getIcon() {
      return  BImage.make(BIcon.std("edit.png"));
    }

    public CommandArtifact doInvoke() throws Exception {
      // getRow gives the selected row index. The command is enabled only while the selection is
      // non-empty, and that index picks the matching "entry" element.
      XElem curRow = tab.root.elem("entries").elems("entry")[tab.table.getSelection().getRow()];
      BGridPane panel = new BGridPane(2);
      panel.setHalign(BHalign.left);
      
      panel.add(null, new BLabel("Ordinal"));
      // The fields are prefilled with the entry's current attribute values.
      BTextField ordinal = new BTextField(curRow.get("ordinal"), 5);
      panel.add(null, ordinal);
      
      panel.add(null, new BLabel("Tag"));
      BTextField name = new BTextField(curRow.get("name"), 36);
      panel.add(null, name);
      
      // 2 means the dialog was cancelled
      if (BDialog.open(getOwner(), "Edit Enum Value", panel, 3, null) == 2)
        return null;
      
      if (tab.root.elem("entries") == null)
      {
        XElem entries = new XElem("entries");
        tab.root.addContent(entries);
      }
      
      // The existing element is changed in place rather than replaced, so its position and any
      // other attributes are kept.
      curRow.setAttr("name", name.getText());
      curRow.setAttr("ordinal", ordinal.getText());

      // The refresh plus resizing lets a longer name fit its column.
      tab.table.getModel().updateTable();
      tab.table.sizeColumnsToFit();
      ((Selection)tab.table.getSelection()).updateButtons();
      tab.parent.setModified();
      return null;
    }
    
    private final SyntheticModuleTypesEnumTab tab;
  }  

  private static class RemoveCommand
    extends Command
  {
    public RemoveCommand(SyntheticModuleTypesEnumTab tab, BWidget owner) {
      super(owner, "Remove");
      this.tab = tab;
    }
    
    public BImage getIcon() {
      return  BImage.make(BIcon.std("delete.png"));
    }

    public CommandArtifact doInvoke() throws Exception {
      // Removes the selected element from "entries". Rows after it move up by one, so a removed
      // row 2 makes the old row 3 the new row 2.
      tab.root.elem("entries").removeContent(tab.root.elem("entries").elems("entry")[tab.table.getSelection().getRow()]);
      tab.table.getModel().updateTable();
      ((Selection)tab.table.getSelection()).updateButtons();
      tab.parent.setModified();
      return null;
    }
    
    private final SyntheticModuleTypesEnumTab tab;
  }
}
