package javax.baja.workbench.mgr;

import java.util.ArrayList;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbEditor;

/**
 * BMgrEditDialog is the content of the dialog of a MgrEdit: one label
 * and one editor per editable column, over all rows of the edit at
 * once.  save() writes the edited values into the rows' cells.
 */
public class BMgrEditDialog
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMgrEditDialog.class);

  public BMgrEditDialog() {}

  public BMgrEditDialog(MgrEdit edit)
    throws Exception
  {
    super(2);
    this.edit = edit;
    MgrEditRow[] rows = edit.getRows();
    MgrColumn[] cols = edit.getColumns();
    for(int c=0; c<cols.length; ++c)
    {
      if (!cols[c].isEditable()) continue;
      // one name cannot be given to several rows
      if (rows.length > 1 && cols[c] instanceof MgrColumn.Name) continue;
      BWbEditor editor = cols[c].toEditor(rows, c, null);
      if (editor == null) continue;
      add(null, new BLabel(cols[c].getDisplayName()));
      add(null, editor);
      editors.add(editor);
      editorCols.add(Integer.valueOf(c));
    }
  }

  public MgrEdit getEdit() { return edit; }

  public BAbstractManager getManager() { return edit == null ? null : edit.getManager(); }

  /**
   * Read every editor and set its value in the cell of every row where
   * it differs.
   */
  public void save()
    throws Exception
  {
    MgrEditRow[] rows = edit.getRows();
    MgrColumn[] cols = edit.getColumns();
    for(int i=0; i<editors.size(); ++i)
    {
      int c = ((Integer)editorCols.get(i)).intValue();
      cols[c].fromEditor(rows, c, (BWbEditor)editors.get(i));
    }
  }

  MgrEdit edit;
  final ArrayList editors = new ArrayList();
  final ArrayList editorCols = new ArrayList();
}
