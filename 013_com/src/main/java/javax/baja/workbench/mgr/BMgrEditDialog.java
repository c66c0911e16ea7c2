package javax.baja.workbench.mgr;

import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbEditor;

import com.tridium.ui.BOptionDialog;

/**
 * BMgrEditDialog is the OK/Cancel dialog of a MgrEdit: one label
 * and one editor per editable column, over all rows of the edit at
 * once.  save() writes the edited values into the rows' cells; an
 * open that ends with OK saves them.
 */
public class BMgrEditDialog
  extends BOptionDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMgrEditDialog.class);

  /**
   * This leaves edit null, and getManager then returns null.
   */
  public BMgrEditDialog() {}

  public BMgrEditDialog(MgrEdit edit)
    throws Exception
  {
    this(edit, edit.isSelectAll());
  }

  /** The dialog of the edit, owned by its manager and titled as the edit. */
  public BMgrEditDialog(MgrEdit edit, boolean selectAll)
    throws Exception
  {
    // The content is a two-column grid: each editable column adds a label and then its editor.
    super(edit.getManager(), edit.getTitle(), new BGridPane(2), BDialog.OK_CANCEL, null, null);
    this.edit = edit;
    BGridPane grid = (BGridPane)getContent();
    MgrEditRow[] rows = edit.getRows();
    MgrColumn[] cols = edit.getColumns();
    for(int c=0; c<cols.length; ++c)
    {
      if (!cols[c].isEditable()) continue;
      // one name cannot be given to several rows
      if (rows.length > 1 && cols[c] instanceof MgrColumn.Name) continue;
      BWbEditor editor = cols[c].toEditor(rows, c, null);
      // A column with no editor for these rows (for instance, cells of different value classes)
      // gets no line in the grid.
      if (editor == null) continue;
      grid.add(null, new BLabel(cols[c].getDisplayName()));
      grid.add(null, editor);
      editors.add(editor);
      // editorCols runs in parallel with editors and keeps each editor's column index, which save
      // needs in order to reach cols.
      editorCols.add(Integer.valueOf(c));
    }
  }

  public MgrEdit getEdit() { return edit; }

  /** Open the dialog; when it closes with OK the edited values are saved into the rows. */
  public void open()
  {
    super.open();
    // Anything but OK writes nothing into the rows.
    if (getResult() != BDialog.OK) return;
    try { save(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }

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
      // The column gets every row at once and decides row by row which cells to change.
      cols[c].fromEditor(rows, c, (BWbEditor)editors.get(i));
    }
  }

  MgrEdit edit;
  final ArrayList editors = new ArrayList();
  final ArrayList editorCols = new ArrayList();
}
