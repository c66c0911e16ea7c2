/*
 * Edits a BSimpleMap of old-to-new BOrd pairs through a single button that opens a table dialog.
 * doLoadValue copies the map's entries into ordDataArray as OrdData rows. While the dialog is
 * open, the New, Edit, Choose and Delete commands change that array and refresh the Model, which
 * reads rows straight from it. doSaveValue then builds a fresh map from the array in row order.
 * The Selection enables Edit and Delete only while a row is selected and the editor is writable.
 * New and Edit refuse an old ord that another row already holds, and Choose offers only px ords
 * that are not yet mapped.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.tags.px.BPxViewTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.util.BSimpleMap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.gx.BSize;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.nre.util.Array;
import javax.baja.util.BFormat;
import javax.baja.util.IFilter;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BSubstituteOrdsFE is a field editor used to pick a SimpleMap of old (Key) to new (Value) substitute ords
 *
 */
public final class BSubstituteOrdsFE extends BWbFieldEditor {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubstituteOrdsFE.class);

  /**
   * The module lexicon supplies this editor's labels and messages, while uilex supplies the shared
   * OK text.
   */
  private static final Lexicon lex = Lexicon.make(BSubstituteOrdsFE.class);
  private static final UiLexicon uilex = UiLexicon.bajaui();

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BButton viewButton, editButton, deleteButton;
  /**
   * A new Model is created each time the dialog opens, so this stays null until the view command
   * first runs; the commands that touch it live only inside that dialog.
   */
  private Model tableModel;
  /**
   * Working list of OrdData rows. A row's index here is its table row index, and this order is
   * kept in the saved map.
   */
  private Array ordDataArray;
  /**
   * Context from the last load; its handleOrd facet decides whether Choose is offered and names
   * the px view tag that Choose walks.
   */
  private Context cx;

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

    protected final void doLoadValue(BObject value, Context cx) throws Exception {
        this.cx = cx;
        BSimpleMap ordMap = (BSimpleMap) value;
        BSimple[] keys = ordMap.list();
        // Clearing first makes a reload replace the rows rather than append to them.
        ordDataArray.clear();
        for (int i = 0; i < keys.length; i++) {
            // Both key and value are cast to BOrd, so a map holding any other simple type fails
            // here with a ClassCastException.
            ordDataArray.add(new OrdData((BOrd) keys[i], (BOrd) ordMap.get(keys[i])));
        }
    }

    protected final BObject doSaveValue(BObject oldValue, Context cx)
            throws CannotSaveException, Exception {

        // LinkedHashMap keeps the table's row order; if two rows shared an old ord, the later
        // row's new ord would overwrite the earlier one.
        Map newMap = new LinkedHashMap();
        // trim yields an OrdData[] sized to the current row count, so an empty table saves an
        // empty map.
        OrdData[] objArray = (OrdData[]) ordDataArray.trim();
        for (int i = 0; i < objArray.length; i++) {
            newMap.put(objArray[i].oldOrd, objArray[i].newOrd);
        }

        return BSimpleMap.make(newMap);
    }

    /**
     * Climbs the parent chain until it reaches a BDialog; it returns null if the widget has no
     * dialog ancestor.
     */
    private static final BDialog findDialog(BWidget from) {
        if (from == null) return null;
        if (from instanceof BDialog) return (BDialog) from;
        return findDialog((BWidget) from.getParent());
    }

    /**
     * Linear scan comparing only old ords with equals; the candidate's new ord plays no part in
     * the test.
     */
    private final boolean isOrdOldPresent(OrdData newOrdData) {
        Iterator it = ordDataArray.iterator();
        while (it.hasNext()) {
            OrdData ordData = (OrdData) it.next();
            if (ordData.oldOrd.equals(newOrdData.oldOrd)) return true;
        }
        return false;
    }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BSubstituteOrdsFE()
  {
    // The editor itself shows only this button; the table and its buttons are built each time it
    // is clicked.
    viewButton = new BButton(new ViewSubOrds());
    ordDataArray = new Array(OrdData.class);
    setContent(viewButton);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

private class ViewSubOrds extends Command
{
  public ViewSubOrds()
  {
    super(BSubstituteOrdsFE.this, TYPE.getModule(), "commands.viewSubstituteOrds");
  }

  public CommandArtifact doInvoke(CommandEvent ce) throws Exception
  {
    BEdgePane edgePane = new BEdgePane();
    // Model keeps no rows of its own, so a fresh one shows the current ordDataArray.
    tableModel = new Model();

    BTable table = new BTable(tableModel, new Controller());
    // The custom Selection toggles the Edit and Delete buttons as rows are selected.
    table.setSelection(new Selection());
    edgePane.setCenter(table);

    BGridPane buttonPane = new BGridPane();
    Ok ok = new Ok(buttonPane, uilex.getText("dialog.ok"));
    buttonPane.add(null, new BButton(ok));

    // A read-only editor gets only the OK button, and editButton and deleteButton keep whatever
    // values they already had.
    if (!isReadonly())
    {
      buttonPane.add(null, new BButton(new New()));

      // Choose resolves the px view tag from the handleOrd facet, so it is offered only when the
      // load context carries that facet.
      if (cx != null && cx.getFacet("handleOrd") != null)
      {
        buttonPane.add(null, new BButton(new Choose()));
      }

      editButton = new BButton(new Edit());
      // Edit starts disabled; Selection.updateTable enables it once a row is selected.
      editButton.setEnabled(false);
      buttonPane.add(null, editButton);

      deleteButton = new BButton(new Delete());
      deleteButton.setEnabled(false);
      buttonPane.add(null, deleteButton);
    }

    // The column count equals the button count, so all buttons sit in one row; a writable editor
    // with the handleOrd facet gets five: OK, New, Choose, Edit and Delete.
    buttonPane.setColumnCount(buttonPane.getChildren(BButton.class).length);

    edgePane.setBottom(new BBorderPane(buttonPane, 5, 5, 0, 5));

    BConstrainedPane constrainedPane = new BConstrainedPane();
    constrainedPane.setMinSize(BSize.make(640.0d, 480.0d));
    constrainedPane.setMaxSize(BSize.make(1024.0d, 768.0d));
    constrainedPane.setContent(edgePane);

    // Commands change ordDataArray directly and call setModified, so closing the dialog only hides
    // it and doSaveValue picks up the edits later.
    BDialog.open(BSubstituteOrdsFE.this, lex.getText("commands.viewSubstituteOrds.label"), constrainedPane, 0);

    return null;
  }
}

private class New extends Command
{
  public New()
  {
    super(BSubstituteOrdsFE.this, lex.getText("commands.newSubstituteOrds.label"));
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // Both ord editors start empty at BOrd.NULL.
    BWbFieldEditor oldOrdFE = BWbFieldEditor.makeFor(BOrd.NULL);
    oldOrdFE.loadValue(BOrd.NULL);

    BWbFieldEditor newOrdFE = BWbFieldEditor.makeFor(BOrd.NULL);
    newOrdFE.loadValue(BOrd.NULL);

    BGridPane gridPane = new BGridPane(2);
    gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.oldOrd")));
    gridPane.add(null, oldOrdFE);
    gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.newOrd")));
    gridPane.add(null, newOrdFE);

    int result = BDialog.open(getOwner(), lex.getText("commands.newSubstituteOrds.label"), gridPane, 3);
    // Only a result of 1 adds the pair; any other result discards what was typed.
    if (result == 1)
    {
      OrdData newOrdData = new OrdData((BOrd) oldOrdFE.saveValue(), (BOrd) newOrdFE.saveValue());
      // A duplicate old ord is reported by name and nothing is added.
      if (!isOrdOldPresent(newOrdData))
      {
        ordDataArray.add(newOrdData);
        tableModel.updateTable(true);
        setModified();
      }
      else
      {
        BDialog.error(getOwner(), lex.getText("substituteOrdsFe.oldOrdAlreadyPresent", new String[] {newOrdData.oldOrd.toString()}));
      }
    }

    return null;
  }
}

private class Edit extends Command
{
  public Edit()
  {
    super(BSubstituteOrdsFE.this, lex.getText("commands.editSubstituteOrds.label"));
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // Edit is enabled only while a row is selected, so getRow gives a valid index into
    // ordDataArray.
    TableSelection selection = (TableSelection) tableModel.getSelection();

    Object[] rowValues = tableModel.getRowValues(selection.getRow());
    BOrd oldOrd1 = (BOrd) rowValues[0];
    BOrd newOrd1 = (BOrd) rowValues[1];

    BWbFieldEditor oldOrdFE = BWbFieldEditor.makeFor(BOrd.NULL);
    oldOrdFE.loadValue(oldOrd1);

    BWbFieldEditor newOrdFE = BWbFieldEditor.makeFor(BOrd.NULL);
    newOrdFE.loadValue(newOrd1);

    BGridPane gridPane = new BGridPane(2);
    gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.oldOrd")));
    gridPane.add(null, oldOrdFE);
    gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.newOrd")));
    gridPane.add(null, newOrdFE);

    int result = BDialog.open(getOwner(), lex.getText("commands.editSubstituteOrds.label"), gridPane, 3);
    if (result == 1)
    {
      OrdData newOrdData = new OrdData((BOrd) oldOrdFE.saveValue(), (BOrd) newOrdFE.saveValue());
      // Keeping the same old ord is allowed, but a changed old ord must not match another row. For
      // rows a->x and b->y, editing the first row to b->z is rejected, while a->z is accepted.
      if (!oldOrd1.equals(newOrdData.oldOrd) && isOrdOldPresent(newOrdData))
        BDialog.error(getOwner(), lex.getText("substituteOrdsFe.oldOrdAlreadyPresent",
                      new String[] {newOrdData.oldOrd.toString()}));
      else
      {
         // The row is replaced in place, so its position in the table and in the saved map stays
         // the same.
         ordDataArray.set(selection.getRow(), newOrdData);
         tableModel.updateTable();
         setModified();
      }
    }

    return null;
  }
}

private class Choose extends Command
{
  public Choose()
  {
    super(BSubstituteOrdsFE.this, lex.getText("commands.chooseSubstituteOrds.label"));
  }

  public CommandArtifact doInvoke() throws Exception
  {
    BOrd[] oldOrds;
    try
    {
      // enterBusy is paired with exitBusy in the finally block, so the busy state ends even if
      // resolving or walking the tag throws.
      enterBusy();

      // The handleOrd facet is resolved relative to the active ord. cx is non-null here because
      // this command is added only when that facet exists, and the cast fails if the target is not
      // a BPxViewTag.
      BPxViewTag pxViewTag =
        (BPxViewTag) BOrd.make(getWbShell().getActiveOrd(),
                               cx.getFacet("handleOrd").toString()).get();
      pxViewTag.lease();

      Visitor visitor = new Visitor();
      // The visitor collects each preprocess ord once, in the order it is met.
      pxViewTag.startProcessPx(visitor);

      // keep only ords that are not already mapped
      Array validOldOrds = visitor.ordArray.filter(new IFilter()
      {
        public boolean accept(Object obj)
        {
          BOrd ord = (BOrd) obj;
          Iterator it = ordDataArray.iterator();
          while (it.hasNext())
          {
            OrdData ordData = (OrdData) it.next();
            if (ordData.oldOrd.equals(ord)) return false;
          }
          return true;
        }
      });

      // Only ords not already used as an old ord in some row are offered.
      oldOrds = (BOrd[]) validOldOrds.trim();
    }
    catch (ExportTagException ete)
    {
      // ExportTagException is rethrown as a BajaException, with its message formatted by BFormat
      // against this command.
      throw new BajaException(BFormat.format(ete.getMessage(), this, null));
    }
    finally
    {
      exitBusy();
    }

    // When every found ord is already mapped, or none was found, an error is shown and no list
    // dialog opens.
    if (oldOrds == null || oldOrds.length <= 0)
    {
      BDialog.error(BSubstituteOrdsFE.this,
                lex.getText("commands.chooseSubstituteOrds.noMoreOrds"));
      return null;
    }

    BCheckList ordList = new BCheckList();
    ordList.setMultipleSelection(true);
    for (int i = 0; i < oldOrds.length; i++)
    {
      ordList.addItem(oldOrds[i]);
    }

    BConstrainedPane constrainedPane = new BConstrainedPane();
    constrainedPane.setMinSize(BSize.make(400.0d, 300.0d));
    constrainedPane.setContent(ordList);

    int result = BDialog.open(BSubstituteOrdsFE.this, lex.getText("commands.chooseSubstituteOrds.label"),
                              constrainedPane, 3);
    if (result == 1)
    {
      // Each checked ord becomes a row with a BOrd.NULL new ord, to be filled in later through
      // Edit.
      Object selectedItems[] = ordList.getSelectedItems();
      if (selectedItems.length > 0)
      {
        for (int i = 0; i < selectedItems.length; i++)
          ordDataArray.add(new OrdData((BOrd) selectedItems[i], BOrd.NULL));

        setModified();
        tableModel.updateTable(true);
      }

      // With exactly one ord chosen, its new last row is selected and Edit opens on it at once.
      // For example, with three rows before, index 3 is selected; editButton exists because Choose
      // appears only on a writable editor.
      if (selectedItems.length == 1)
      {
        TableSelection selection = tableModel.getSelection();
        selection.select(ordDataArray.size() - 1, true);
        editButton.invokeAction();
      }
    }

    return null;
  }
}

private class Delete extends Command
{
  public Delete()
  {
    super(BSubstituteOrdsFE.this, lex.getText("commands.deleteSubstituteOrds.label"));
  }

  public CommandArtifact doInvoke() throws Exception
  {
    TableSelection selection = tableModel.getSelection();
    // Rows may be several and in any order; with none selected nothing changes.
    int[] rows = selection.getRows();
    if (rows.length == 0) return null;

    // The selected rows are gathered as objects before anything is removed, so index shifts during
    // removal cannot hit the wrong row.
    Array objects = new Array(OrdData.class);
    for (int i = 0; i < rows.length; i++)
    {
      objects.add(ordDataArray.get(rows[i]));
    }

    // removeAll returns a new array, which must be stored back into the field for the Model to see
    // it.
    BSubstituteOrdsFE.this.ordDataArray = BSubstituteOrdsFE.this.ordDataArray.removeAll((OrdData[]) objects.trim());

    // Deselecting prevents old indices from pointing past the shortened list and lets Selection
    // disable Edit and Delete.
    selection.deselectAll();
    tableModel.updateTable(true);
    setModified();
    return null;
  }
}

private class Ok extends Command
{
  public Ok(BWidget w, String keyName)
  {
    super(w, keyName);
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // Closes the dialog that holds the OK button; the edits are already in ordDataArray.
    findDialog(getOwner()).close();
    return null;
  }
}

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  private class Controller extends TableController
  {
    public void keyReleased(BKeyEvent keyEvent)
    {
      super.keyReleased(keyEvent);
      // Only a plain, unmodified key press can trigger the delete below.
      if (keyEvent.getModifiers() != 0) return;

      // 127 = delete key
      if (keyEvent.getKeyCode() == 127) handleDelete(keyEvent);
    }

    protected void handleEscape(BKeyEvent keyEvent)
    {
      // Escape closes the dialog just as OK does and keeps any edits already made.
      findDialog(getTable()).close();
      super.handleEscape(keyEvent);
    }

    protected void handleEnter(BKeyEvent keyEvent)
    {
      // Enter opens Edit only when a row is selected and the editor is writable; the null check
      // covers a read-only dialog, where no Edit button was built in it.
      if (editButton != null && editButton.isEnabled() && !isReadonly())
      {
        editButton.invokeAction();
      }
      super.handleEnter(keyEvent);
    }

    /**
     * A double-click follows the same rule as Enter but does not pass the event on to the
     * superclass.
     */
    protected void cellDoubleClicked(BMouseEvent ev, int row, int col)
    {
      if (editButton != null && editButton.isEnabled() && !isReadonly())
      {
        editButton.invokeAction();
      }
    }

    private void handleDelete(BKeyEvent ev)
    {
      // The Delete key acts only when the Delete button could be pressed.
      if (deleteButton != null && deleteButton.isEnabled() && !isReadonly())
        deleteButton.invokeAction();
    }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  private class Model extends TableModel
  {
    /**
     * Column 0 shows the old ord and column 1 the new ord.
     */
    public int getColumnCount() { return 2; }

    public String getColumnName(int col)
    {
      return col == 0 ? lex.getText("substituteOrdsFe.oldOrds") : lex.getText("substituteOrdsFe.newOrds");
    }

    public int getRowCount()
    {
      // Rows come live from ordDataArray, so the table shows the current list after every refresh.
      return ordDataArray.size();
    }

    public Object getValueAt(int row, int col)
    {
      return col == 0 ? ((OrdData)ordDataArray.get(row)).oldOrd : ((OrdData)ordDataArray.get(row)).newOrd;
    }
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  private class Selection extends TableSelection
  {
    public void updateTable()
    {
      TableSelection sele = (TableSelection)tableModel.getSelection();
      if (editButton != null && deleteButton != null)
      {
        // getRow() greater than -1 means a row is selected; otherwise both buttons are disabled.
        if (!isReadonly() && sele != null && sele.getRow() > -1)
        {
          editButton.setEnabled(true);
          deleteButton.setEnabled(true);
        }
        else
        {
          editButton.setEnabled(false);
          deleteButton.setEnabled(false);
        }
      }

      super.updateTable();
    }
  }

////////////////////////////////////////////////////////////////
// Visitor
////////////////////////////////////////////////////////////////
  private static class Visitor implements BPxViewTag.IPxOrdVisitor
  {
    /**
     * Unique ords gathered from the px content, in first-seen order.
     */
    Array ordArray = new Array(BOrd.class);
    private Visitor() {}

    /**
     * File, module, history and the other ord kinds below are ignored; only preprocess ords become
     * candidates.
     */
    public void handleFileOrd(BComplex complex, Property property, BOrd ord, OrdQuery[] path, int pathIndex) throws Exception {}
    public void handleModuleOrd(BComplex complex, Property property, BOrd ord, OrdQuery[] path, int pathIndex) throws Exception {}
    public void handleHistoryOrd(BComplex complex, Property property, BOrd ord, OrdQuery[] path, int pathIndex) throws Exception {}

    public boolean handlePreprocessOrd(BComplex complex, Property property, BOrd ord) throws Exception
    {
      // indexOf keeps duplicates out when the same ord appears in several places.
      if (ordArray.indexOf(ord) == -1)
        ordArray.add(ord);

      return true;
    }

    public void handleHyperlinkOrd(BComplex complex, Property property, BOrd ord) throws Exception {}
    public void handleVirtualOrd(BComplex complex, Property property, BOrd ord) throws Exception {}
    public void handleUnknownOrd(BComplex complex, Property property, BOrd ord) throws Exception {}
    public void handleOverrideOrd(BComplex complex, Property property, BOrd overrideOrd, BOrd defaultOrd) throws Exception {}
  }

////////////////////////////////////////////////////////////////
// OrdData
////////////////////////////////////////////////////////////////
  private static class OrdData
  {
    /**
     * The constructor overwrites both defaults, so a row holds exactly the ords it was built with.
     */
    BOrd oldOrd = BOrd.NULL;
    BOrd newOrd = BOrd.NULL;

    OrdData(BOrd oldOrd, BOrd newOrd)
    {
      this.oldOrd = oldOrd;
      this.newOrd = newOrd;
    }

    public String toString()
    {
      // The two ords are joined with no separator.
      return oldOrd.toString() + newOrd.toString();
    }
  }
}
