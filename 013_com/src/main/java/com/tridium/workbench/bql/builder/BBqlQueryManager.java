/*
 * Lets the user rename, remove and reorder saved BQL queries held as child components of a
 * BOptions, showing them in a two-column table inside a dialog. openInDialog copies each child's
 * "name" and "query" slots into the manager's list of Items, and every command then edits only
 * that list. Model reads the list for display, and Selection enables the four commands whenever at
 * least one row is selected. The commands act on the selected rows, and the options are rewritten
 * from the list and saved only when the dialog returns code 1.
 */
package com.tridium.workbench.bql.builder;

import java.util.ArrayList;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BModule;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.util.Lexicon;

/**
 * BBqlQueryManager
 */
public class BBqlQueryManager
  extends BEdgePane
{
  public static final Type TYPE = Sys.loadType(BBqlQueryManager.class);
  /**
   * Module passed to each Command constructor so it can resolve its "bqlQueryBuilder.*" lexicon
   * entries.
   */
  private static BModule module = Sys.getModuleForClass(BBqlQueryManager.class);

  private static Lexicon lex = Lexicon.make("workbench");  
  /**
   * Column headers and the rename prompt text are looked up once, when the class loads, and shared
   * by all instances.
   */
  private static String lexName  = lex.getText("bqlQueryBuilder.name");
  private static String lexQuery = lex.getText("bqlQueryBuilder.query");  
  private static String lexRename = lex.getText("bqlQueryBuilder.rename.label");

  //////////////////////////////////////////////////////////////////////////
  // Static Marshall
  //////////////////////////////////////////////////////////////////////////

  public static void openInDialog(BWidget parent, BOptions o)
  {
    // The pane copies the options into its own list, so closing the dialog any other way leaves o
    // unchanged.
    BBqlQueryManager pane = new BBqlQueryManager(o.getChildComponents());
    int code = BDialog.open(parent, 
                            lex.getText("bqlQueryBuilder.manageQueries.label"),
                            pane, 
                            3);
    if (1 == code)
    {
      // The options are rebuilt from scratch in list order, which is how the new names, removals
      // and ordering persist; each child gets the same "name" and "query" slots that the
      // constructor reads back.
      o.removeAll();
      for(int i=0; i<pane.list.size(); i++)
      {
        Item item = (Item)pane.list.get(i);

        BComponent option = new BComponent();
        option.add("name",  BString.make(item.name));
        option.add("query", item.query);

        o.add(null, option); 
      }
      o.save();
    } 
  }

  public BBqlQueryManager()
  {
    // Only the options constructor builds a usable pane.
    throw new IllegalStateException();
  }

  public BBqlQueryManager(BComponent[] options)
  {
    // load list
    for(int i=0; i<options.length; ++i)
    {
      // Each option must carry a BString "name" and a BOrd "query", or these casts fail.
      String name = ((BString)options[i].get("name")).getString();
      BOrd query = (BOrd)options[i].get("query");
      list.add(new Item(name, query));
    }

    // table
    BTable table = new BTable(model = new Model(this));
    table.setMultipleSelection(true);
    table.setSelection(new Selection(this));
    table.setController(new Controller(this));
    BConstrainedPane tablePane = new BConstrainedPane(new BBorderPane(table, BBorder.inset, BInsets.make(0, 0, 0, 0)));
    // The table is held at a fixed 450 width and may grow in height from 200 to 400.
    tablePane.setMinHeight(200.0);
    tablePane.setMaxHeight(400.0);
    tablePane.setMinWidth(450.0);
    tablePane.setMaxWidth(450.0);
    
    // right buttons
    BGridPane right = new BGridPane(1);
    right.setValign(BValign.top);
    right.setColumnAlign(BHalign.fill);
    right.add(null, new BButton(rename = new Rename(this, this)));
    right.add(null, new BButton(remove = new Remove(this, this)));
    right.add(null, new BButton(moveUp = new MoveUp(this, this)));
    right.add(null, new BButton(moveDown = new MoveDown(this, this)));

    // layout
    BEdgePane edge = new BEdgePane();
    edge.setCenter(tablePane);
    edge.setRight(new BBorderPane(right, 0, 0, 0, 5));
    setCenter(new BBorderPane(edge, 10, 10, 10, 10));
    
    // enable commands for the initial selection
    table.getSelection().updateTable();
  }

  public Type getType() { return TYPE; }


  ////////////////////////////////////////////////////////////////
  // Item
  ////////////////////////////////////////////////////////////////

  class Item
  {
    /**
     * One editable row: the query ord is kept as is, and only the name is changed in place by
     * Rename.
     */
    public Item(String name, BOrd query)
    {
      this.name = name;
      this.query = query;
    }

    public String name;
    public BOrd query;
  }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  static class Model
      extends TableModel
  {
    Model(BBqlQueryManager manager) { this.manager = manager; }

    /**
     * Column 0 shows the name and column 1 the query ord's string form; rows come straight from
     * manager.list, so edits to the list show once the table redraws.
     */
    public int getColumnCount() { return 2; }
    public String getColumnName(int col) { return col == 0 ? lexName : lexQuery; }
    public int getRowCount() { return manager.list.size(); }

    public Object getValueAt(int row, int col)
    {
      Item item = (Item)manager.list.get(row);
      if (col == 0) return item.name;
      return item.query.toString();
    }

    private final BBqlQueryManager manager;
  }

  ////////////////////////////////////////////////////////////////
  // Selection
  ////////////////////////////////////////////////////////////////

  static class Selection
    extends TableSelection
  {
    Selection(BBqlQueryManager manager) { this.manager = manager; }

    /**
     * Enables all four commands when any row is selected and disables them otherwise; this
     * dereferences the manager's command fields, which the constructor assigns before its own
     * updateTable call.
     */
    public void updateTable()
    {
      super.updateTable();

      boolean selected = getRows().length > 0;

      // commands
      manager.rename.setEnabled(selected);
      manager.remove.setEnabled(selected);
      manager.moveUp.setEnabled(selected);
      manager.moveDown.setEnabled(selected);
    }

    private final BBqlQueryManager manager;
  }

  /////////////////////////////////////////////////////////////////
  // Controller
  /////////////////////////////////////////////////////////////////

  static class Controller
    extends TableController
  {
    Controller(BBqlQueryManager manager) { this.manager = manager; }

    /**
     * Reuses the Rename command, and its enabled state, so a double click does nothing when no row
     * is selected.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      // double clicking renames the query
      if (manager.rename.isEnabled()) manager.rename.invoke();
    }

    private final BBqlQueryManager manager;
  }

  /////////////////////////////////////////////////////////////////
  // Rename
  /////////////////////////////////////////////////////////////////

  static class Rename
      extends Command
  {
    public Rename(BBqlQueryManager manager, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.rename");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      // With several rows selected, only the first one is renamed.
      int[] rows = manager.model.getSelection().getRows();
      Item item = (Item)manager.list.get(rows[0]);

      String result = BDialog.prompt(getOwner(),
                                     lexRename,
                                     item.name,
                                     50);
      // A null prompt result leaves the name unchanged; otherwise the columns are resized to fit
      // the new name.
      if (result != null)
      {
        item.name = result;
        manager.model.getTable().sizeColumnsToFit();
      }

      return null;
    }

    private final BBqlQueryManager manager;
  }

  /////////////////////////////////////////////////////////////////
  // Remove
  /////////////////////////////////////////////////////////////////

  static class Remove
      extends Command
  {
    public Remove(BBqlQueryManager manager, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.remove");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      int[] rows = manager.model.getSelection().getRows();
      // Selection is cleared first so that it holds no indexes for rows about to disappear.
      manager.model.getSelection().deselectAll();
      for(int i=0; i<rows.length; ++i)
        manager.list.remove(rows[i]-i);
      manager.model.getTable().relayout();
      return null;
    }

    private final BBqlQueryManager manager;
  }

  /////////////////////////////////////////////////////////////////
  // MoveUp
  /////////////////////////////////////////////////////////////////

  static class MoveUp
      extends Command
  {
    public MoveUp(BBqlQueryManager manager, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.moveUp");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      int[] rows = manager.model.getSelection().getRows();
      // Nothing moves when the first selected row is already at the top, so the block keeps its
      // shape.
      if (rows[0] == 0) return null;
      Object item;
      manager.model.getSelection().deselectAll();
      // Rows are handled top first, each swapping with the item above it; for rows 1 and 2, row 1
      // goes to 0 and row 2 to 1, and the selection follows to rows 0 and 1.
      for(int i=0; i<rows.length; ++i)
      {
        item = manager.list.remove(rows[i]);
        manager.list.add(rows[i]-1, item);
        manager.model.getSelection().select(rows[i]-1);
      }

      return null;
    }

    private final BBqlQueryManager manager;
  }

  /////////////////////////////////////////////////////////////////
  // MoveDown
  /////////////////////////////////////////////////////////////////

  static class MoveDown
      extends Command
  {
    public MoveDown(BBqlQueryManager manager, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.moveDown");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      int[] rows = manager.model.getSelection().getRows();
      // Nothing moves when the last selected row is already at the bottom of the list.
      if (rows[rows.length-1] == manager.list.size()-1) return null;
      Object item;
      manager.model.getSelection().deselectAll();
      // Rows are handled bottom first so that moving one row down never displaces a selected row
      // still to be handled; for rows 3 and 4 of six, row 4 goes to 5, then row 3 goes to 4.
      for(int i=rows.length-1; i>=0; --i)
      {
        item = manager.list.remove(rows[i]);
        manager.list.add(rows[i]+1, item);
        manager.model.getSelection().select(rows[i]+1);
      }

      return null;
    }

    private final BBqlQueryManager manager;
  }

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  private ArrayList list = new ArrayList();
  private Model model;
  private Rename rename;
  private Remove remove;
  private MoveUp moveUp;
  private MoveDown moveDown;

}
