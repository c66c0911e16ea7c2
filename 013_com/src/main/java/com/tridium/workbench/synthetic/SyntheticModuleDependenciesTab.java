/*
 * Shows and edits the dependency list kept in a synthetic module's XML element. The constructor
 * builds a padded table with an edit button under it. The table model, the edit command and
 * updateDependencies all read and change the shared root element, which loadValue sets.
 * updateDependencies works out the needed modules from each declared type's supertype and property
 * types, removes entries that are no longer needed and adds missing ones. Selection changes switch
 * the edit button on or off, and both double-click and the popup menu run the same command, which
 * rewrites one entry's version and marks the parent plugin modified.
 */
package com.tridium.workbench.synthetic;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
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
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

public class SyntheticModuleDependenciesTab
{
  public SyntheticModuleDependenciesTab(BWbPlugin parent)
  {
    this.parent = parent;

    BBorderPane content = new BBorderPane();
    content.setPadding(BInsets.make(10, 10, 10, 10));

    BEdgePane edge = new BEdgePane();

    // The model, controller and selection are inner classes that read root and editButton from
    // this instance; getRowCount catches failures and reports zero rows until loadValue supplies a
    // root.
    table = new BTable(new Model());
    table.setController(new Controller());
    table.setSelection(new Selection());

    edge.setCenter(table);

    BBorderPane south = new BBorderPane();
    south.setPadding(BInsets.make(10, 0, 0, 0));
    edge.setBottom(south);

    BGridPane grid = new BGridPane(4);
    grid.setColumnGap(20);

    // editButton is assigned inline here, and Selection, Controller and the double-click path all
    // go through this field to reach the edit command.
    grid.add(null, editButton = BButton.make(new EditCommand(parent)));
    south.setContent(grid);

    content.setContent(edge);
    this.content = content;
  }

  public void loadValue(XElem v, Context cx)
  {
    // The element is held by reference, so edits from updateDependencies and EditCommand change
    // the caller's element directly.
    this.root = v;

    // Size the table columns to the new content
    table.sizeColumnsToFit();
  }

  /**
   * Nothing is copied back here because every edit has already been applied to the loaded element.
   */
  public void saveValue(Context cx)
  {
  }

  public BWidget getContent()
  {
    return content;
  }

  public void updateDependencies()
  {
    // With no types child there is nothing to derive from, so the existing dependency list is left
    // as it is.
    if (root.elem("types") == null)
      return;

    XElem[] types = root.elem("types").elems("type");
    ArrayList infos = new ArrayList();
    TypeInfo[] allTypes = Sys.getRegistry().getTypes();

    infos.add(Sys.getBajaModule().getModuleInfo()); // the baja module is always a dependency

    for (int i = 0; i < types.length; i++)
    {
      // A supertype counts only when its class name matches a registered type exactly; the first
      // match decides the module, and a name with no match adds nothing.
      String superType = types[i].get("extends");
      for (int j = 0; j < allTypes.length; j++)
      {
        if (allTypes[j].getTypeClassName().equals(superType))
        {
          infos.add(Sys.getRegistry().getModule(allTypes[j].getModuleName()));
          break;
        }
      }

      if (types[i].elem("slots") != null)
      {
        XElem[] slots = types[i].elem("slots").elems("property");
        for (int j = 0; j < slots.length; j++)
        {
          try
          {
            // A property with no type attribute falls back to the encoded null spec, and a spec
            // that fails to parse is skipped without an error.
            BTypeSpec spec = BTypeSpec.make(slots[j].get("type", BTypeSpec.NULL.encodeToString()));
            infos.add(Sys.getRegistry().getModule(spec.getModuleName()));
          }
          catch (IOException e2)
          {
          }
        }
      }
    }

    // The length is read again on every pass and i is stepped back after each removal, so the next
    // entry is not skipped; with entries A, B, C and B unused, B is removed at i=1, i drops to 0
    // and then returns to 1, where C now sits.
    for (int i = 0; i < root.elem("dependencies").elems("dependency").length; i++)
    {
      boolean found = false;
      for (int j = 0; j < infos.size(); j++)
        if (((ModuleInfo)infos.get(j)).getModuleName().equals(root.elem("dependencies").elems("dependency")[i].get("name")))
          found = true;

      if (!found)
        root.elem("dependencies").removeContent(i--);
    }

    for (int i = 0; i < infos.size(); i++)
    {
      ModuleInfo info = (ModuleInfo)infos.get(i);
      // The module's own name from root never becomes a dependency, even when one of its types
      // extends another of its own types.
      if (info.getModuleName().equals(root.get("name")))
        continue;
      addDependency(info);
    }

    table.getModel().updateTable(true);
    table.repaint();
  }

  private void addDependency(ModuleInfo info)
  {
    // Matching is by name only, so an entry already present keeps its recorded vendor and version.
    // Duplicates in infos are harmless for the same reason.
    XElem[] deps = root.elem("dependencies").elems("dependency");
    for (int i = 0; i < deps.length; i++)
      if (deps[i].get("name", "").equals(info.getModuleName()))
        return;

    XElem dep = new XElem("dependency");
    dep.addAttr("name", info.getModuleName());
    dep.addAttr("vendor", info.getVendor());
    dep.addAttr("vendorVersion", info.getVendorVersion().toString());
    root.elem("dependencies").addContent(dep);
  }

  private class Model extends TableModel
  {
    private Model()
    {
    }

    public int getRowCount()
    {
      try
      {
        // A missing root or dependencies element throws here and is reported as an empty table.
        return root.elem("dependencies").elems("dependency").length;
      }
      catch (Exception e)
      {
        return 0;
      }
    }

    public int getColumnCount()
    {
      return 3;
    }

    public String getColumnName(int index)
    {
      if (index == 0)
        return "Module";
      else if (index == 1)
        return "Vendor";
      else if (index == 2)
        return "Version";
      else
        return "???";
    }

    public Object getSubject(int rowIndex)
    {
      // The subject for each row is the raw dependency element, at the same position used by
      // getValueAt.
      return root.elem("dependencies").elems("dependency")[rowIndex];
    }

    public Object getValueAt(int row, int column)
    {
      XElem dep = root.elem("dependencies").elems("dependency")[row];

      switch (column)
      {
        case 0: return dep.get("name");
        case 1: return dep.get("vendor");
        case 2: return dep.get("vendorVersion");
        default:
          return "???";
      }
    }

    public BImage getRowIcon(int row)
    {
      return BImage.make(BIcon.std("module.png"));
    }

    public boolean isColumnSortable(int column)
    {
      // Row indexes are used directly as positions among the dependency elements, both here and in
      // EditCommand.
      return false;
    }
  }

  private class Selection
    extends TableSelection
  {
    private void updateButtons()
    {
      // The button stays enabled whenever any row is selected, and each selection override below
      // calls this after updating the base state.
      boolean empty = isEmpty();
      editButton.setEnabled(!empty);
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

    public void select(int row, boolean sel)
    {
      super.select(row, sel);
      updateButtons();
    }

    public void select(int start, int end, boolean sel)
    {
      super.select(start, end, sel);
      updateButtons();
    }

    public void select(int start, int end)
    {
      super.select(start, end);
      updateButtons();
    }

    public void select(int row)
    {
      super.select(row);
      updateButtons();
    }

    public void select(int[] rows)
    {
      super.select(rows);
      updateButtons();
    }

    public void selectAll()
    {
      super.selectAll();
      updateButtons();
    }
  }

  private class Controller
    extends TableController
  {
    public int getTextSearchColumn()
    {
      return 0;
    }

    protected void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      // The clicked row is selected first because the edit command reads its target from the
      // selection; any failure while editing is ignored.
      getTable().getSelection().select(row, true);
      try
      {
        editButton.getCommand().doInvoke();
      }
      catch (Exception e2)
      {
      }
    }

    protected BMenu makePopup(TableSubject s)
    {
      BMenu popup = new BMenu();
      int[] rows = s.getRows();
      // The edit entry is offered only when the popup refers to at least one row.
      if (rows.length > 0)
      {
        popup.add("edit", editButton.getCommand());
      }
      return popup;
    }
  }

  private class EditCommand
    extends Command
  {
    public EditCommand(BWidget owner)
    {
      super(owner, "Edit Version");
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("edit.png"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // The selected row index is used as a child position under dependencies, which matches the
      // model's row order.
      XElem dep = root.elem("dependencies").elem(table.getSelection().getRow());

      BGridPane grid = new BGridPane(2);
      grid.setHalign(BHalign.left);

      BTextField version = new BTextField("", 25);
      version.setText(dep.get("vendorVersion"));

      grid.add(null, new BLabel("Version"));
      grid.add(null, version);

      // A dialog result of 2 returns without changing anything or marking the plugin modified.
      if (BDialog.open(getOwner(), "Edit Dependency", grid, 3, null) == 2)
        return null;

      // The vendor is refreshed from the installed module on every edit, while the version is
      // taken as typed.
      dep.setAttr("vendor", Sys.getRegistry().getModule(dep.get("name")).getVendor());
      dep.setAttr("vendorVersion", version.getText());

      table.getModel().updateTable();
      parent.setModified();
      return null;
    }
  }

  private BAbstractButton editButton;

  private BTable table;
  private BWidget content;
  private XElem root;
  private BWbPlugin parent;
}
