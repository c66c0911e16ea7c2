/*
 * Shows and edits the agent registrations of one synthetic type as a table with Add, Edit and
 * Remove buttons. The table model reads straight from the type's XML element (`root`); the module
 * element (`rootXml`) supplies the module name and the type list for the type pickers. Each
 * command changes the XML in place, refreshes the table, updates the buttons and marks the parent
 * plugin modified, so `saveValue` has nothing to write back. Adding the first agent also records
 * the `javax.baja.agent.BIAgent` interface on the type, and removing the last agent takes it out
 * again. `loadValue` must run before the table is shown, since the model dereferences `root` on
 * every query.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BPermissionsEditor;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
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
import javax.baja.xml.XException;

/**
 * SyntheticModuleTypesAgentsTab
 */
public class SyntheticModuleTypesAgentsTab
{
  private BTable table;
  private BAbstractButton removeButton;
  private BAbstractButton addButton;
  private BAbstractButton editButton;
  
  private BWidget content;
  
  /**
   * The type element being edited; its `agent` children are the table rows and its `interfaces`
   * child carries the BIAgent entry.
   */
  XElem root;
  /**
   * The enclosing module element; its `name` attribute is compared against picker entries to
   * recognise types of this same module.
   */
  XElem rootXml;
  
  private BWbPlugin parent;
  
  public SyntheticModuleTypesAgentsTab(BWbPlugin parent)
  {
    this.parent = parent;
    BBorderPane p = new BBorderPane();
    p.setPadding(BInsets.make(10,10,10,10));
    
    BEdgePane e = new BEdgePane();
    p.setContent(e);
    
    // Model, controller and selection each hold this tab, so they see whatever `root` the latest
    // `loadValue` set.
    table = new BTable(new Model(this));
    table.setLayout(BLayout.FILL);
    table.setController(new Controller(this));
    table.setSelection(new Selection(this));
    e.setCenter(table);
    
    BBorderPane border = new BBorderPane();
    border.setPadding(BInsets.make(10,0,0,0));
    e.setBottom(border);
    
    BGridPane buttonGrid = new BGridPane(3);
    buttonGrid.setColumnGap(20);
    
    // The button fields are assigned here and are later used by Selection to enable or disable
    // Edit and Remove, and by the controller to reuse the same commands in the popup menu.
    buttonGrid.add(null, addButton = BButton.make(new AddCommand(this, parent)));
    buttonGrid.add(null, editButton = BButton.make(new EditCommand(this, parent)));
    buttonGrid.add(null, removeButton = BButton.make(new RemoveCommand(this, parent)));
    
    border.setContent(buttonGrid);
    content = p;
  }

  public void loadValue(XElem root, XElem rootXml, Context context)
  {
    // Saves the previous element before switching; because commands edit the XML directly, this
    // saves nothing extra today.
    if (this.root != null) saveValue(context);
    this.root = root;
    this.rootXml = rootXml;
    table.getModel().updateTable();
    // Deselecting goes through the Selection override, which disables Edit and Remove until a row
    // is chosen again.
    table.getSelection().deselectAll();
    table.sizeColumnsToFit();
    
  }

  public void saveValue(Context context)
  {
    //not much for us to do here
  }

  public BWidget getContent()
  {
    return content;
  }
  
  /////////////////////////////////////////////////////////////////
  // TableModel
  /////////////////////////////////////////////////////////////////
  
  private static class Model extends TableModel
  {
    private final SyntheticModuleTypesAgentsTab tab;
    
    private Model(SyntheticModuleTypesAgentsTab tab)
    {
      this.tab = tab;
    }
    
    /**
     * Row count is the number of `agent` children; a type with no agents yields 0 instead of
     * querying an empty list.
     */
    public int getRowCount()
    {
      if (tab.root.elem("agent") != null) return tab.root.elems("agent").length;
      else return 0;
    }

    public int getColumnCount()
    {
      return 2;
    }

    public String getColumnName(int i)
    {
      if (i == 0) return "Type";
      else if (i == 1) return "Permission";
      else return "???";
    }

    /**
     * Row indexes map one to one onto `agent` children in document order, so a row is the XML
     * element itself.
     */
    public Object getSubject(int row)
    {
      return tab.root.elems("agent")[row];
    }

    public Object getValueAt(int row, int col)
    {
      // Type comes from the nested `on` element's `type` attribute; a missing
      // `requiredPermissions` shows as an empty cell.
      XElem elem = tab.root.elems("agent")[row];
      XElem on = elem.elem("on");
      if (col == 0) return on.get("type");
      if (col == 1) return elem.get("requiredPermissions", "");
      return "???";
    }

    public boolean isColumnSortable(int col)
    {
      return false;
    }
  }
  
  /////////////////////////////////////////////////////////////////
  // TableSelection
  /////////////////////////////////////////////////////////////////

  private static class Selection extends TableSelection
  {
    private final SyntheticModuleTypesAgentsTab tab;
    
    private Selection(SyntheticModuleTypesAgentsTab tab)
    {
      this.tab = tab;
    }
  
    /**
     * Also called by the commands after they change the rows, to match the button state to the new
     * selection.
     */
    private void updateButtons()
    {
      boolean empty = isEmpty();
      tab.editButton.setEnabled(!empty);
      tab.removeButton.setEnabled(!empty);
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

    public void select(int row, boolean makeVisible)
    {
      super.select(row, makeVisible);
      updateButtons();
    }

    public void select(int fromRow, int toRow, boolean makeVisible)
    {
      super.select(fromRow, toRow, makeVisible);
      updateButtons();
    }

    public void select(int fromRow, int toRow)
    {
      super.select(fromRow, toRow);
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
  
  /////////////////////////////////////////////////////////////////
  // TableController
  /////////////////////////////////////////////////////////////////
  
  private static class Controller extends TableController
  {
    private final SyntheticModuleTypesAgentsTab tab;
    
    private Controller(SyntheticModuleTypesAgentsTab tab)
    {
      this.tab = tab;
    }
    
    public int getTextSearchColumn() { return 0; }

    /**
     * Selects the clicked row and runs the Edit command directly; any exception from the edit is
     * discarded.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      getTable().getSelection().select(row, true);
      try { tab.editButton.getCommand().doInvoke(); }
      catch(Exception e) {}
    }

    /**
     * Add is always offered; Edit and Remove appear only when the right-clicked subject covers at
     * least one row.
     */
    protected BMenu makePopup(TableSubject subject)
    {
      BMenu menu = new BMenu();
      menu.add("add", tab.addButton.getCommand()); 
      if (subject.getRows().length > 0)
      {
        menu.add("edit", tab.editButton.getCommand()); 
        menu.add("remove", tab.removeButton.getCommand());
      }
      return menu;
    }
  }
  
  /////////////////////////////////////////////////////////////////
  // Remove Command
  /////////////////////////////////////////////////////////////////
  
  private static class RemoveCommand extends Command
  {
    private final SyntheticModuleTypesAgentsTab tab;
    
    public RemoveCommand(SyntheticModuleTypesAgentsTab tab, BWidget widget)
    {
      super(widget, "Remove");
      this.tab = tab;
    }

    public BImage getIcon() { return BImage.make(BIcon.std("delete.png")); }

    public CommandArtifact doInvoke() throws Exception
    {
      // Acts on the selection's current row, read as an index into the `agent` children in the
      // same order the model uses.
      XElem elem = tab.root.elems("agent")[tab.table.getSelection().getRow()];
      
      String msg = "Remove as agent on type " + elem.elem("on").get("type")
        + "?";
      int info = BOptionDialog.confirm(getShell(), getLabel(), msg, 3);
      // Any confirm result other than 1 returns with the XML untouched.
      if (info != 1) return null;
	    
      tab.root.removeContent(elem);
      
      // Once no agents are left, the type should no longer claim the agent interface, so its entry
      // is dropped. For example, removing the only agent deletes `<interface
      // class="javax.baja.agent.BIAgent"/>`, and if that was the only interface the whole
      // `interfaces` element goes too.
      if (tab.table.getModel().getRowCount() == 0)
      {
        //we need to remove BIAgent from the interface list
        XElem interfaces = tab.root.elem("interfaces");
        if (interfaces != null)
        {
          XElem[] interfaceList = interfaces.elems("interface");
          // The loop walks a snapshot array, so removing an element from `interfaces` during the
          // loop does not shift later entries.
          for (int i = 0; i<interfaceList.length; i++)
          {
            if (interfaceList[i].get("class").equals("javax.baja.agent.BIAgent"))
            {
              interfaces.removeContent(interfaceList[i]);
            }
          }
          if (interfaces.contentSize() == 0) tab.root.removeContent(interfaces);
        }
      }
      
      // Refresh the rows first, then the buttons, because the removed row may have been the whole
      // selection.
      tab.table.getModel().updateTable();
      ((Selection)tab.table.getSelection()).updateButtons();
      tab.parent.setModified();
      return null;
    }
  }
  
  /////////////////////////////////////////////////////////////////
  // Edit Command
  /////////////////////////////////////////////////////////////////

  private static class EditCommand extends Command
  {
    private final SyntheticModuleTypesAgentsTab tab;
    
    public EditCommand(SyntheticModuleTypesAgentsTab tab, BWidget widget)
    {
      super(widget, "Edit");
      this.tab = tab;
    }

    public BImage getIcon() { return BImage.make(BIcon.std("edit.png")); }

    public CommandArtifact doInvoke() throws Exception
    {
      // Edits the agent under the selected row in place; the dialog starts from that agent's
      // current `on` type and permissions.
      XElem elem = tab.root.elems("agent")[tab.table.getSelection().getRow()];

      BGridPane grid = new BGridPane(1);
      grid.setHalign(BHalign.left);
      
      BSyntheticTypeSpecFE onSpec = new BSyntheticTypeSpecFE();
      onSpec.setModuleXml(tab.rootXml);
      onSpec.loadValue(BTypeSpec.make(elem.elem("on").get("type")));
          
      grid.add(null, new BBorderPane(onSpec, new BLabel("Agent On")));
      
      BPermissionsEditor perm = new BPermissionsEditor();
      BPermissions permissions;
      // If reading or parsing `requiredPermissions` throws XException, the editor opens on the
      // default permissions.
      try
      {
        permissions = BPermissions.make(elem.get("requiredPermissions"));
      }
      catch(XException e)
      {
        permissions = BPermissions.DEFAULT;
      }
      perm.loadValue(permissions);
      grid.add(null, new BBorderPane(perm, new BLabel("Permissions")));
      String title = getLabel();
      int action = BDialog.open(getOwner(), title, grid,
        3, null);
      // A dialog result of 2 abandons the edit without touching the XML.
      if (action == 2) return null;

      elem.elem("on").setAttr("type", onSpec.saveValue().toString());
      // The type is always rewritten, but the permissions attribute is replaced only when the
      // editor yields a value; on null the old attribute stays as it was.
      if (perm.saveValue() != null) elem.setAttr("requiredPermissions", perm.saveValue().toString()); 
      tab.table.getModel().updateTable();
      tab.table.sizeColumnsToFit();
      tab.parent.setModified();
      return null;
    }
  }

  /////////////////////////////////////////////////////////////////
  // Add Command
  /////////////////////////////////////////////////////////////////

  static class AddCommand extends Command
  {
    final SyntheticModuleTypesAgentsTab tab;
    
    public AddCommand(SyntheticModuleTypesAgentsTab tab, BWidget widget)
    {
      super(widget, "Add");
      this.tab = tab;
    }

    public BImage getIcon() { return BImage.make(BIcon.std("add.png")); }

    /**
     * Builds a new `<agent><on type="..."/></agent>` element from the dialog and appends it after
     * any existing agents.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BGridPane grid = new BGridPane(1);
      grid.setHalign(BHalign.left);
      
      BSyntheticTypeSpecFE spec = new BSyntheticTypeSpecFE();
      spec.setModuleXml(tab.rootXml);
      // The picker starts on the component base type.
      spec.loadValue(BComponent.TYPE.getTypeSpec());
      
      tab.root.dump();
      tab.rootXml.dump();
      // Accepts every type from other modules, but within this module rejects the type being
      // edited, so a type cannot be its own agent target. Both comparisons ignore case.
      spec.setFilter(new BSyntheticTypeSpecFE.Filter()
      {
        public boolean accept(String moduleName, String typeName)
        {
          if (!tab.rootXml.get("name").equalsIgnoreCase(moduleName)) return true;
          return !tab.root.get("name").equalsIgnoreCase(typeName);
        }
      });
      
      grid.add(null, new BBorderPane(spec, new BLabel("Agent On")));
      
      BPermissionsEditor perm = new BPermissionsEditor();
      grid.add(null, new BBorderPane(perm, new BLabel("Permissions")));
      
      String title = getLabel();
      int action = BDialog.open(getOwner(), title, grid,
        3, null);
      // A dialog result of 2 cancels, and nothing is added.
      if (action == 2) return null;

      //let's add the agent to the model
      XElem elem = new XElem("agent");
      XElem on = new XElem("on");
      elem.addContent(on);
      on.addAttr("type", spec.saveValue().toString());
      // Without a permissions value the attribute is omitted, and such an agent then shows an
      // empty Permission cell.
      if (perm.saveValue() != null) elem.addAttr("requiredPermissions", perm.saveValue().toString()); 

      tab.root.addContent(elem);  
      
      //we need to add BIAgent to the interface list 
      XElem interfaces = tab.root.elem("interfaces");
      if (interfaces == null)
      {
        //Add it since it wasn't there
        interfaces = new XElem("interfaces");
        tab.root.addContent(interfaces);
      }
      
      XElem[] interfaceList = interfaces.elems("interface");
      boolean matchFound = false;
      for (int i = 0; i < interfaceList.length; i++)
      {
        if (interfaceList[i].get("class").equals("javax.baja.agent.BIAgent")) matchFound = true; 
      }
      if (!matchFound)
      {
        XElem i = new XElem("interface");
        i.setAttr("class", "javax.baja.agent.BIAgent");
        interfaces.addContent(i);
      }

      // The new agent becomes the last row; columns are resized to fit the new type name.
      tab.table.getModel().updateTable();
      tab.table.sizeColumnsToFit();
      ((Selection)tab.table.getSelection()).updateButtons();
      tab.parent.setModified();
      return null;
    }

  }

}
