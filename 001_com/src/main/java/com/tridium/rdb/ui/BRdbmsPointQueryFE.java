/*
 * Edits a BRdbmsPointQuery as one field, with a relative-time editor for the update frequency
 * stacked above a text editor for the SQL in a single-column grid. Loading copies the query's SQL
 * text and frequency into the two widgets. Saving writes them back into the same object it was
 * given and returns that object. The links made in the constructor forward edits in either widget
 * to setModified, so the enclosing editor sees unsaved changes.
 */
package com.tridium.rdb.ui;

import com.tridium.workbench.fieldeditors.BRelTimeFE;

import javax.baja.rdb.point.BRdbmsPointQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.BFormat;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BRdbmsPointQueryFE is a field editor for viewing and editing the update
 * frequency and SQL query of a BRdbmsPointQuery.
 *
 */
public class BRdbmsPointQueryFE extends BWbFieldEditor {

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static final Type TYPE= Sys.loadType(BRdbmsPointQueryFE.class);

  BTextEditor queryEditor = new BTextEditor();
  BRelTimeFE poller = new BRelTimeFE();

  public BRdbmsPointQueryFE() {
    BTextEditorPane textEditorPane = new BTextEditorPane();
    textEditorPane.setContent(queryEditor);
    BGridPane content = new BGridPane(1);
    content.add(null, poller);
    content.add(null, textEditorPane);
    setContent(content);
    linkTo("lk0", queryEditor, BTextEditor.textModified, setModified);
    linkTo("lk1", poller, BRelTimeFE.pluginModified, setModified);
  }
 /**
   * Enable/Disable this field editor.
   */
  protected void doSetReadonly(boolean ro)
  {
    // Both child widgets are switched together, so a read-only editor accepts neither SQL nor
    // frequency changes.
    queryEditor.setEnabled(!ro);
    poller.setEnabled(!ro);
  }

 /**
   * Load the Query and update frequency into the field editor.
   */
  protected void doLoadValue(BObject object, Context context)
  {
    BRdbmsPointQuery query = (BRdbmsPointQuery) object;
    queryEditor.setText(query.getSql().toString(context));
    poller.loadValue(query.getUpdateFrequency(),context);
    // The nested time editor gets the flags declared as defaults on the updateFrequency property,
    // so it treats the value as that property would.
    poller.setFlags(BRdbmsPointQuery.updateFrequency, BRdbmsPointQuery.updateFrequency.getDefaultFlags());
  }

 /**
   * Update the Query and update frequency from the field editor.
   */
   protected BObject doSaveValue(BObject object, Context context)
     throws CannotSaveException, Exception
   {
    BRdbmsPointQuery query = (BRdbmsPointQuery) object;
    // The raw editor text becomes a new BFormat. Patterns in it are kept as written and are
    // evaluated later, when the SQL is formatted against the query.
    query.setSql(BFormat.make(queryEditor.getText()));
    query.setUpdateFrequency((BRelTime) poller.saveValue(context));
    return query;
  }

}
