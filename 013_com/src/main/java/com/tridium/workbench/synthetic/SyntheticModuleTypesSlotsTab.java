/*
 * Shows the "property" children of a "slots" element in a loaded XML root as rows of a
 * seven-column table, and edits them through Add, Edit and Remove commands. Each command reads or
 * writes the name, type, flags, facets and value attributes of those elements. After each change
 * it tells the owning plugin through setModified and refreshes the table model. The model,
 * controller and selection helpers all hold this tab and read its root and buttons directly, so
 * loadValue must set root before the table is asked for rows. The Selection subclass keeps the
 * edit and remove buttons in step with whether any row is selected.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BTypeSpecFE;
import com.tridium.workbench.util.BFlagConfig;

import java.io.IOException;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.io.BIEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.xml.XElem;

/**
 * Tab for editing the slots of a synthetic module type.
 *
 */
public class SyntheticModuleTypesSlotsTab
{
  /**
   * Its row index is also the index into root's "slots"/"property" list, which the commands use to
   * find the element they act on.
   */
  BTable table;
  private BWidget content;
  /**
   * The XML document being edited. It is null until the first loadValue, and Model dereferences it
   * on every call.
   */
  XElem root;
  private XElem moduleXml;
  /**
   * Receives setModified notifications, owns the commands' dialogs and is the owner of the
   * duplicate-name error dialog.
   */
  private BWbPlugin parent;
  /**
   * Enabled only while the table has a selection; Selection, loadValue and the commands all reset
   * it.
   */
  BAbstractButton editButton;
  BAbstractButton removeButton;
  private BAbstractButton addButton;

/**
 * SyntheticModuleTypesSlotsTab constructor.
 */
  public SyntheticModuleTypesSlotsTab(BWbPlugin parent)
  {
    // Builds a padded border pane around an edge pane, with the table in the centre and a button
    // row along the bottom.
    this.parent = parent;
    BBorderPane tableBorder = new BBorderPane();
    tableBorder.setPadding(BInsets.make(10, 10, 10, 10));

    BEdgePane tableCenter = new BEdgePane();
    tableBorder.setContent(tableCenter);

    // Each helper gets this tab rather than a copy of its state, so they always see the current
    // root and buttons.
    this.table = new BTable(new Model(this));
    this.table.setController(new Controller(this));
    this.table.setSelection(new Selection(this));
    tableCenter.setCenter(this.table);

    // buttons
    BBorderPane buttonCenter = new BBorderPane();
    buttonCenter.setPadding(BInsets.make(10, 0, 0, 0));
    tableCenter.setBottom(buttonCenter);

    // Three columns hold the add, edit and remove buttons in that order.
    BGridPane buttonGrid = new BGridPane(3);
    buttonGrid.setColumnGap(20);
    buttonCenter.setContent(buttonGrid);

    this.addButton = BButton.make(new AddCommand(this, parent));
    buttonGrid.add(null, this.addButton);

    this.editButton = BButton.make(new EditCommand(this, parent));
    buttonGrid.add(null, this.editButton);

    // This command is an anonymous class so it can reach the tab's table, root and buttons
    // directly.
    this.removeButton = BButton.make(
      new Command(parent, "Remove")
      {
        public BImage getIcon() { return BImage.make(BIcon.std("delete.png")); }
        public CommandArtifact doInvoke()
          throws Exception
        {
          // The first selected row's index is used against the "property" children of "slots".
          int[] sel = table.getSelection().getRows();
          if (sel.length == 0)
            return null;
          // The model's subject for a row is the XElem itself, so it can be removed by reference
          // from the "slots" element.
          XElem xslot = (XElem)table.getModel().getSubject(sel[0]);
          String msg = "Remove slot '" + xslot.get("name") + "'?";
          // Only a dialog result of 1 removes the slot; any other result leaves the document
          // unchanged.
          if (BOptionDialog.confirm(super.getShell(), super.getLabel(), msg, 3) == 1) 
          {
            root.elem("slots").removeContent(xslot);
            setModified();
            table.getModel().updateTable(false);
          }
          // Buttons are refreshed whether or not the removal happened, since the selection may
          // have changed.
          editButton.setEnabled(!table.getSelection().isEmpty());
          removeButton.setEnabled(!table.getSelection().isEmpty());
          return null;
        }
      });
    buttonGrid.add(null, this.removeButton);

    content = tableBorder;
  }

  /**
   * The only way changes reach the plugin; every command that writes to root calls it after
   * writing.
   */
  public void setModified()
  {
    this.parent.setModified();
  }

  public void loadValue(XElem root, XElem moduleXml, Context cx)
  {
    // Calls saveValue for the previously loaded root, if there is one, before replacing it.
    if (this.root != null) saveValue(cx);
    this.root = root;
    this.moduleXml = moduleXml;

    // The table is refreshed before the selection is cleared, so that the old selection is dropped
    // against the new rows.
    this.table.getModel().updateTable();
    this.table.getSelection().deselectAll();
    this.table.sizeColumnsToFit();

    // Edit and remove start enabled only when a row is selected.
    this.editButton.setEnabled(!table.getSelection().isEmpty());
    this.removeButton.setEnabled(!table.getSelection().isEmpty());
  }

  public void saveValue(Context cx)
  {
  }

  public BWidget getContent()
  {
    return this.content;
  }

  /**
   * Shows an error and returns false for a slot name that is empty, or that a "property" element
   * of slots other than self already has. Duplicate names are compared case-insensitively on the
   * escaped form, so names differing only in case are refused.
   */
  boolean checkSlotName(BWidget owner, String name, XElem self)
  {
    // Checked first, so an empty name never reaches the duplicate scan.
    if ((name == null) || (name.length() == 0))
    {
      BDialog.error(owner, "Invalid Slot", "Invalid slot name.", (Exception)null);
      return false;
    }
    XElem xslots = root.elem("slots");
    // A missing "slots" element gives an empty list, so any non-empty name passes.
    XElem[] xslot = (xslots == null) ? new XElem[0] : xslots.elems("property");
    for (int i=0; i<xslot.length; i++)
    {
      // The element being edited is skipped by identity, so saving a slot under its own unchanged
      // name passes the check.
      if ((xslot[i] != self) && name.equalsIgnoreCase(xslot[i].get("name")))
      {
        // Unlike the empty-name error, this dialog is owned by the plugin rather than by the
        // passed owner.
        BDialog.error(parent, "Duplicate slot", "A slot already exists with that name.");
        return false;
      }
    }
    return true;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  private static class Model
    extends TableModel
  {
    /**
     * Exposes the "property" elements of root's "slots" as rows. It re-reads the XML on every
     * call, so it holds no cached state that could drift from the document.
     */
    private Model(SyntheticModuleTypesSlotsTab tab) { this.tab = tab; }

    public int getRowCount()
    {
      // With no "slots" element the table has zero rows, rather than failing.
      return (this.tab.root.elem("slots") == null)?0:this.tab.root.elem("slots").elems("property").length;
    }

    public int getColumnCount()
    {
      // Fixed at seven, matching the seven names returned by getColumnName for columns 0 to 6.
      return 7;
    }

    public String getColumnName(int column)
    {
      if (column == 0) return "Slot";
      if (column == 1) return "#";
      if (column == 2) return "Name";
      if (column == 3) return "Flags";
      if (column == 4) return "Type";
      if (column == 5) return "Facets";
      if (column == 6) return "Default";
      return "???";
    }

    public Object getSubject(int row)
    {
      // Returns the XElem, which the remove command relies on to remove it by reference.
      return this.tab.root.elem("slots").elems("property")[row];
    }

    public Object getValueAt(int row, int column)
    {
      XElem xslot = this.tab.root.elem("slots").elems("property")[row];
      // Column 0 is chosen from the element's tag name.
      if ((column == 0) && (xslot.name().equals("property"))) return "Property";
      if ((column == 0) && (xslot.name().equals("action"))) return "Action";
      if ((column == 0) && (xslot.name().equals("topic"))) return "Topic";
      // The "#" column is the row's position in the list, e.g. the third property shows "2".
      if (column == 1) return Integer.toString(row);
      if (column == 2) return xslot.get("name");
      // A missing "flags" attribute counts as 0 before it is encoded for display.
      if (column == 3) return Flags.encodeToString(xslot.geti("flags", 0));
      if ((column == 4) && (xslot.name().equals("property"))) return xslot.get("type");
      // For an "action" element the text is built as the return type followed by the parameter
      // type, e.g. a return of "baja:Boolean" with no type attribute shows "baja:Boolean (void)".
      if ((column == 4) && (xslot.name().equals("action"))) return xslot.get("return", "void") + " (" + xslot.get("type", "void") + ")";
      if ((column == 4) && (xslot.name().equals("topic"))) return xslot.get("type");
      if (column == 5)
      {
        try
        {
          // The facets attribute string is decoded to a BFacets object and shown through its
          // toString. A decode IOException shows "?" instead.
          BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString(xslot.get("facets"));
          return facets.toString();
        }
        catch (IOException e)
        {
          e.printStackTrace();
          return "?";
        }
      }
      if (column == 6)
      {
        if (xslot.name().equals("property"))
        {
          // An empty value attribute is shown as the word "empty" and is not decoded.
          if (xslot.get("value").length() == 0)
            return "empty";

          // The declared type decides how the stored string is decoded. It is the same choice the
          // commands make when encoding, so the text round-trips.
          Type t = BTypeSpec.make(xslot.get("type")).getResolvedType();
          try
          {
            // An encodable type is decoded through a fresh instance of that type. Any other type
            // goes through the value-document decoder, and any exception shows "?".
            if (t.is(BIEncodable.TYPE))
              return ((BIEncodable)t.getInstance()).decodeFromString(xslot.get("value")).toString(null);
            else
              return  ValueDocDecoder.unmarshal(xslot.get("value")).toString(null);
          }
          catch (Exception e)
          {
            return "?";
          }
        }
        else
          return "?";
      }
      return "???";
    }

    /**
     * Picks the row icon from the element's tag name, with a question-mark icon for any other tag.
     */
    public BImage getRowIcon(int row)
    {
      XElem xslot = this.tab.root.elem("slots").elems("property")[row];
      if (xslot.name().equals("property"))
        return BImage.make(BIcon.std("shapes/circleBlue.png"));
      else if (xslot.name().equals("action"))
        return BImage.make(BIcon.std("action.png"));
      else if (xslot.name().equals("topic"))
        return BImage.make(BIcon.std("topic.png"));
      else
        return BImage.make(BIcon.std("questionMark.png"));
    }

    /**
     * Sorting is off so that each displayed row stays at its element's position in the list, which
     * "#" and the commands' index lookups assume.
     */
    public boolean isColumnSortable(int column)
    {
      return false;
    }

    private final SyntheticModuleTypesSlotsTab tab;
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  private static class Selection
    extends TableSelection
  {
    /**
     * Wraps each selection change so the edit and remove buttons are refreshed right after the
     * base selection is updated.
     */
    private Selection(SyntheticModuleTypesSlotsTab tab) { this.tab = tab; }

    /**
     * Both buttons share one rule: enabled exactly when the selection is not empty.
     */
    private void updateButtons()
    {
      boolean empty = isEmpty();
      this.tab.editButton.setEnabled(!empty);
      this.tab.removeButton.setEnabled(!empty);
    }

    public void deselect(int row)
    {
      super.deselect(row);
      updateButtons();
    }

    public void deselectAll()
    {
      super.deselectAll();
      updateButtons();
    }

    public void select(int row, boolean toggle)
    {
      super.select(row, toggle);
      updateButtons();
    }

    public void select(int row1, int row2, boolean toggle)
    {
      // A range selection is reduced to its first row, row1.
      super.select(row1, row1, toggle);
      updateButtons();
    }

    public void select(int row1, int row2)
    {
      super.select(row1, row1);
      updateButtons();
    }

    public void select(int row)
    {
      super.select(row);
      updateButtons();
    }

    public void select(int[] rows)
    {
      // Only the first entry of the array is selected.
      super.select(rows[0]);
      updateButtons();
    }

    public void selectAll()
    {
      updateButtons();
    }

    private final SyntheticModuleTypesSlotsTab tab;
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  private static class Controller
    extends TableController
  {
    /**
     * Handles double-click, text search and the popup menu, all through the tab's existing button
     * commands.
     */
    private Controller(SyntheticModuleTypesSlotsTab tab)
    {
      this.tab = tab;
    }

    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      // The clicked row is selected first, because the edit command reads the row to edit from the
      // table selection. Any exception from the edit dialog is discarded here.
      this.getTable().getSelection().select(row);
      try { this.tab.editButton.getCommand().doInvoke(); } catch(Exception e) {}
    }

    public int getTextSearchColumn()
    {
      // Type-ahead search matches against column 2, the slot name.
      return 2;
    }

    protected BMenu makePopup(TableSubject subject)
    {
      BMenu pop = new BMenu();
      pop.add("add", this.tab.addButton.getCommand());
      // Edit and remove appear only when the popup's subject has rows, while add is always
      // offered.
      if (subject.getRows().length > 0)
      {
        pop.add("edit", this.tab.editButton.getCommand());
        pop.add("remove", this.tab.removeButton.getCommand());
      }
      return pop;
    }

    private final SyntheticModuleTypesSlotsTab tab;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  private static class EditCommand extends Command
  {
    /**
     * Opens a dialog prefilled from the selected element and, on confirmation, rewrites that
     * element's attributes in place.
     */
    public EditCommand(SyntheticModuleTypesSlotsTab tab, BWidget owner) { super(owner, "Edit"); this.tab = tab; }
    public BImage getIcon() { return BImage.make(BIcon.std("edit.png")); }

    public CommandArtifact doInvoke() throws Exception
    {
      // The edited element is located by the selected row index among the "property" children of "slots".
      XElem xprop = this.tab.root.elem("slots").elems("property")[this.tab.table.getSelection().getRow()];

      // Names are stored escaped, so they are unescaped for display here and escaped again when
      // saved.
      BTextField propName = new BTextField(SlotPath.unescape(xprop.get("name")), 25);
      BGridPane nameGrid = new BGridPane(1);
      nameGrid.setHalign(BHalign.left);
      nameGrid.add(null, propName);
      BBorderPane nameBorder = new BBorderPane(nameGrid, "Name");

      final BTypeSpecFE propType = new BTypeSpecFE();
      BTypeSpec propTypeValue = BTypeSpec.make(xprop.get("type"));
      // The type picker is limited by its facets to value types, with interfaces hidden.
      propType.loadValue
      (
        propTypeValue,
        BFacets.make
        (
          "showInterface", BBoolean.FALSE,
          "targetType", BString.make("baja:Value")
        )
      );
      BGridPane typeGrid = new BGridPane();
      typeGrid.setHalign(BHalign.left);
      typeGrid.add(null, propType);
      BBorderPane typeBorder = new BBorderPane(typeGrid, "Type");

      final BFlagConfig propFlags = new BFlagConfig(null, null);
      // A missing "flags" attribute loads as 0.
      propFlags.load(xprop.geti("flags", 0));
      BGridPane flagGrid = new BGridPane();
      flagGrid.setHalign(BHalign.left);
      flagGrid.add(null, propFlags);

      // the facets editor lives in the wbutil module and is loaded reflectively
      Class<?> facetsEditorClass = Sys.loadClass("wbutil", "com.tridium.workbench.fieldeditors.facets.BFacetsEditor");
      // A missing facets attribute is decoded from the empty string.
      BFacets facetsValue = (BFacets)BFacets.DEFAULT.decodeFromString(xprop.get("facets", ""));
      // The editor is built through reflection from its (BFacets, boolean) constructor, and its
      // result is read back later by calling save() the same way.
      final BWidget propFacets = (BWidget)facetsEditorClass
          .getConstructor(BFacets.class, boolean.class)
          .newInstance(facetsValue, Boolean.FALSE);
      BGridPane facetsGrid = new BGridPane();
      facetsGrid.setHalign(BHalign.left);
      facetsGrid.setValign(BValign.top);
      facetsGrid.add(null, propFacets);

      // A fresh instance of the resolved type serves as the default when the element stores no
      // value.
      BObject obj = propTypeValue.getResolvedType().getInstance();
      final BWbFieldEditor propDefault = new BFrozenSlotDefaultValueFE();
      if (xprop.get("value").length() == 0)
        propDefault.loadValue(obj);
      else
      {
        // This is the same encodable-or-value-document choice the model uses for display, so the
        // editor starts from what the table shows.
        if (propTypeValue.getResolvedType().is(BIEncodable.TYPE))
          propDefault.loadValue(((BIEncodable)propTypeValue.getResolvedType().getInstance()).decodeFromString(xprop.get("value")));
        else
          propDefault.loadValue(ValueDocDecoder.unmarshal(xprop.get("value")));
      }

      // if propType gets modified, update our default value
      propDefault.linkTo(propType, BTypeSpecFE.pluginModified, BFrozenSlotDefaultValueFE.update);

      BGridPane valueGrid = new BGridPane();
      valueGrid.setHalign(BHalign.left);
      valueGrid.setValign(BValign.top);
      valueGrid.add(null, propDefault);

      BTabbedPane tabbedPane = new BTabbedPane();
      tabbedPane.addPane("Default Value", valueGrid);
      tabbedPane.addPane("Flags", flagGrid);
      tabbedPane.addPane("Facets", facetsGrid);

      BGridPane pane = new BGridPane(1);
      pane.setColumnAlign(BHalign.fill);
      pane.add(null, nameBorder);
      pane.add(null, typeBorder);
      pane.add(null, tabbedPane);

      String title = this.getLabel();

      // A dialog result of 2 ends the command with the element untouched.
      if (BDialog.open(this.getOwner(), title, pane, 3, null) == 2) return null;

      // The typed name is escaped before validation, so the duplicate check compares escaped
      // forms.
      String name = SlotPath.escape(propName.getText());
      BTypeSpec type = (BTypeSpec)propType.saveValue();
      int flags = propFlags.save();
      // The reflective save() mirrors the reflective construction above.
      BFacets facets = (BFacets)facetsEditorClass.getMethod("save").invoke(propFacets);
      BValue value = (BValue)propDefault.saveValue();
      String tempStrValue = "";

      // Encodable values are stored as their string encoding and others as a value document,
      // matching the decoding in the model and above.
      if (value instanceof BIEncodable)
        tempStrValue = ((BIEncodable)value).encodeToString();
      else
        tempStrValue = ValueDocEncoder.marshal(value);

      // The element is updated in place; like add, the edited name is checked for emptiness
      // and duplicates.
      if (!this.tab.checkSlotName(this.getOwner(), name, xprop)) return null;
      // Attributes are written only after the name check passes, so a rejected edit leaves the
      // element unchanged.
      xprop.setAttr("name", name);
      xprop.setAttr("type", type.encodeToString());
      xprop.setAttr("flags", Integer.toString(flags));
      xprop.setAttr("facets", facets.encodeToString());
      xprop.setAttr("value", tempStrValue);
      this.tab.setModified();
      // The row keeps its index, so the edited element stays at the same position.
      this.tab.table.getModel().updateTable(false);

      return null;
    }

    private final SyntheticModuleTypesSlotsTab tab;
  }

  /**
   * Opens a dialog for a new property and appends it to the end of "slots". It remembers the last
   * name and type entered in the previous dialog.
   */
  private static class AddCommand extends Command
  {
    public AddCommand(SyntheticModuleTypesSlotsTab tab, BWidget owner)
    {
      super(owner, "Add");
      this.tab = tab;
      // The command is created once per tab, so these fields carry over between invocations.
      this.lastName = "";
      // The first dialog offers "baja:Component" as its type.
      this.lastType = BTypeSpec.make("baja:Component");
    }

    public BImage getIcon() { return BImage.make(BIcon.std("add.png")); }

    public CommandArtifact doInvoke() throws Exception
    {
      // show prop name/type dialog
      BTextField propName = new BTextField(lastName, 25);
      BGridPane nameGrid = new BGridPane(1);
      nameGrid.setHalign(BHalign.left);
      nameGrid.add(null, propName);
      BBorderPane nameBorder = new BBorderPane(nameGrid, "Name");

      final BTypeSpecFE propType = new BTypeSpecFE();
      propType.loadValue
      (
        this.lastType,
        BFacets.make
        (
          "showInterface", BBoolean.FALSE,
          "targetType", BString.make("baja:Value")
        )
      );
      BGridPane typeGrid = new BGridPane();
      typeGrid.setHalign(BHalign.left);
      typeGrid.add(null, propType);
      BBorderPane typeBorder = new BBorderPane(typeGrid, "Type");

      final BFlagConfig propFlags = new BFlagConfig(null, null);
      BGridPane flagGrid = new BGridPane();
      flagGrid.setHalign(BHalign.left);
      flagGrid.add(null, propFlags);

      // the facets editor lives in the wbutil module and is loaded reflectively
      Class<?> facetsEditorClass = Sys.loadClass("wbutil", "com.tridium.workbench.fieldeditors.facets.BFacetsEditor");
      final BWidget propFacets = (BWidget)facetsEditorClass
          .getConstructor(BFacets.class, boolean.class)
          .newInstance(BFacets.DEFAULT, Boolean.FALSE);
      BGridPane facetsGrid = new BGridPane();
      facetsGrid.setHalign(BHalign.left);
      facetsGrid.setValign(BValign.top);
      facetsGrid.add(null, propFacets);
      // The default-value editor starts from an instance of whatever type the picker currently
      // holds, which is lastType.
      BObject obj = ((BTypeSpec)propType.saveValue()).getInstance();
      final BWbFieldEditor propDefault = new BFrozenSlotDefaultValueFE();
      propDefault.loadValue(obj);

      // if propType gets modified, update our default value
      propDefault.linkTo(propType, BTypeSpecFE.pluginModified, BFrozenSlotDefaultValueFE.update);

      BGridPane valueGrid = new BGridPane();
      valueGrid.setHalign(BHalign.left);
      valueGrid.setValign(BValign.top);
      valueGrid.add(null, propDefault);

      BTabbedPane tabbedPane = new BTabbedPane();
      tabbedPane.addPane("Default Value", valueGrid);
      tabbedPane.addPane("Flags", flagGrid);
      tabbedPane.addPane("Facets", facetsGrid);

      BGridPane pane = new BGridPane(1);
      pane.setColumnAlign(BHalign.fill);
      pane.add(null, nameBorder);
      pane.add(null, typeBorder);
      pane.add(null, tabbedPane);

      String title = this.getLabel();

      // A dialog result of 2 cancels, and lastName and lastType are not updated.
      if (BDialog.open(this.getOwner(), title, pane, 3, null) == 2) return null;

      // Stored unescaped and before validation, so a rejected name reappears in the next dialog
      // for correction.
      this.lastName = propName.getText();
      String name = SlotPath.escape(propName.getText());
      BTypeSpec type = (BTypeSpec)propType.saveValue();
      this.lastType = type;
      int flags = propFlags.save();
      BFacets facets = (BFacets)facetsEditorClass.getMethod("save").invoke(propFacets);

      // An empty or duplicate name is rejected after the dialog closes; nothing is written to the
      // document.
      if (!this.tab.checkSlotName(this.getOwner(), name, null)) return null;

      BValue value = (BValue)propDefault.saveValue();
      String tempStrValue = "";

      if (value instanceof BIEncodable)
        tempStrValue = ((BIEncodable)value).encodeToString();
      else
        tempStrValue = ValueDocEncoder.marshal(value);

      // create new slot
      XElem xslots = this.tab.root.elem("slots");
      // The "slots" element is created on first add, so a root without one gains it here.
      if (xslots == null) this.tab.root.addContent(xslots = new XElem("slots"));

      // The new element is appended last, so it becomes the last row of the table.
      XElem xslot2 = new XElem("property");
      xslot2.addAttr("name", name);
      xslot2.addAttr("type", type.encodeToString());
      xslot2.addAttr("flags", Integer.toString(flags));
      xslot2.addAttr("facets", facets.encodeToString());
      xslot2.addAttr("value", tempStrValue);
      xslots.addContent(xslot2);
      this.tab.setModified();
      this.tab.table.getModel().updateTable(true);

      // After an add, the buttons follow the row count rather than the selection.
      this.tab.editButton.setEnabled(this.tab.table.getModel().getRowCount() > 0);
      this.tab.removeButton.setEnabled(this.tab.table.getModel().getRowCount() > 0);
      return null;
    }

    String lastName;
    BTypeSpec lastType;
    private final SyntheticModuleTypesSlotsTab tab;
  }
}
