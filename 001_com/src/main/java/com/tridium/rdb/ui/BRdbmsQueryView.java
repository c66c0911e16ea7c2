/*
 * A workbench view that runs a BRdbmsPointQuery's SQL and shows the result rows below an editable
 * copy of that SQL. Loading runs the stored SQL at once and builds a vertical split: the editor
 * with Run and Save buttons on top and the results table below. Run executes the editor's current
 * text without storing it. Save writes the text into the query's sql property but does not rerun
 * it. Both commands use the view's queryEditor and resultsTable fields, which only doLoadValue
 * assigns.
 */
package com.tridium.rdb.ui;

import com.tridium.collection.BEmptyTable;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.rdb.BResultSetTable;
import com.tridium.workbench.util.BCollectionTable;

import java.sql.SQLException;

import javax.baja.naming.BOrd;
import javax.baja.rdb.point.BRdbmsPointQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BFormat;
import javax.baja.workbench.view.BWbView;

/**
 * BRdbmsQueryView.
 */
public class BRdbmsQueryView extends BWbView
{

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static final Type TYPE= Sys.loadType(BRdbmsQueryView.class);

  BCollectionTable resultsTable;
  BTextEditor queryEditor;

  private BResultSetTable runQuery(BRdbmsPointQuery query)
    throws Exception
  {
    return runQuery(query, query.getSql());
  }

  /**
   * Formats the SQL against the query and replaces newlines with spaces. It then resolves an
   * "sql:" ord relative to the device's absolute ord and returns the resulting table.
   */
  private BResultSetTable runQuery(BRdbmsPointQuery query, BFormat format) throws Exception
  {
    String sqlString = format.format(query).replace('\n', ' ');
    BOrd inputOrd = BOrd.make(query.getDevice().getAbsoluteOrd(), "sql:" + sqlString);
    BResultSetTable table = (BResultSetTable) inputOrd.get(query.getDevice(),null);
    return table;
  }

  protected void doLoadValue(BObject object, Context context)
    throws Exception
  {
    BRdbmsPointQuery query = (BRdbmsPointQuery)object;
    resultsTable = new BCollectionTable();
    ((BTitlePane)resultsTable.getContent()).setTitle("Query Results");
    // A failure of this first query propagates out of doLoadValue, unlike Run, which catches
    // errors and shows them in a dialog.
    resultsTable.loadValue(runQuery(query));
    queryEditor = new BTextEditor(query.getSql().toString(context), true);
    BTextEditorPane textEditorPane = new BTextEditorPane();
    textEditorPane.setContent(queryEditor);
    BButtonPane buttonPane = new BButtonPane(new Command[] {
       new RefreshCommand(this, this, query),
       new SaveCommand(this, this, query)
    });
    BBorderPane borderPane = new BBorderPane();
    borderPane.setContent(buttonPane);
    BEdgePane edgePane = new BEdgePane();
    edgePane.setCenter(textEditorPane);
    edgePane.setBottom(borderPane);
    BSplitPane splitPane = new BSplitPane(BOrientation.vertical, 20.0);
    splitPane.setWidget1(edgePane);
    splitPane.setWidget2(resultsTable);
    setContent(splitPane);
  }

  /**
   * The view keeps no editable value of its own, since Save writes straight to the query, so
   * saving through the view is rejected.
   */
  protected BObject doSaveValue(BObject master, Context context)
  {
    throw new IllegalStateException();
  }

  private static class RefreshCommand extends Command
  {
    public RefreshCommand(BRdbmsQueryView queryView, BWidget owner, BRdbmsPointQuery query)
    {
      super(owner, "Run", null, null, "Run the Sql query and return the results.");
      this.queryView = queryView;
      this.query = query;
    }

    private final BRdbmsQueryView queryView;

   public CommandArtifact doInvoke()
   {
     BObject newResults;
     try
     {
        newResults = queryView.runQuery(query, BFormat.make(queryView.queryEditor.getText()));
     }
     catch (Exception e)
     {
        // An empty table replaces the previous results, so rows from an earlier run are not shown
        // after a failure.
        newResults = new BEmptyTable();
        Throwable sqlException = e;
        // Walks the cause chain to the first SQLException so the dialog shows the database's
        // message rather than a wrapper's. If the chain holds none, the loop ends at null.
        while ((sqlException != null) && (!(sqlException instanceof SQLException)))
          sqlException = sqlException.getCause();
        // fall back to the original error when no SQLException is in the chain
        if (sqlException == null)
          sqlException = e;
        BDialog.open(this.getOwner(), "SQL Error", new BLabel(sqlException.getMessage()), 1, null, sqlException);
     }
     queryView.resultsTable.loadValue(newResults);
     return null;
   }

    BRdbmsPointQuery query;

  }

  private static class SaveCommand extends Command
  {
    public SaveCommand(BRdbmsQueryView queryView, BWidget owner, BRdbmsPointQuery query)
    {
      super(owner, "Save", null, null, "Save changes to the Sql query.");
      this.queryView = queryView;
      this.query = query;
    }

    private final BRdbmsQueryView queryView;

   public CommandArtifact doInvoke()
   {
     // Only the stored SQL changes. The results table keeps whatever the last Run produced.
     query.setSql(BFormat.make(queryView.queryEditor.getText()));
     return null;
   }

    BRdbmsPointQuery query;

  }

}
