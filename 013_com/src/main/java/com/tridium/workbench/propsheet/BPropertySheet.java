package com.tridium.workbench.propsheet;

import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BPropertySheet is the view of a component's properties: a field
 * editor sheet of expandable entries, one per property.  Edits mark the
 * view modified and are written back on save; the events of the shown
 * components update the entries; the expanded entries are remembered
 * for the next visit of the same ord.
 */
public class BPropertySheet
  extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertySheet.class);

  public BPropertySheet()
  {
    sheet = new BFieldEditorSheet();
    // A change in the sheet marks the view modified.
    linkTo(null, sheet, BWbEditor.pluginModified, BWbEditor.setModified);
    build();
  }

  /**
   * Builds the view's content around the field editor sheet: the sheet itself.
   */
  public void build()
  {
    setContent(sheet);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    sheet.loadValue(value, cx);
    // The expanded entries are restored only while the shell shows an ord target, since the state
    // is kept by that ord.
    if (hasActiveTarget()) PropSheetState.restore(this);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The sheet writes the edits back itself and is given no context.
    return sheet.saveValue(null);
  }

  protected void doSetReadonly(boolean readonly)
  {
    sheet.setReadonly(readonly);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    sheet.handleComponentEvent(event);
  }

  /**
   * Remember the expanded entries when the view is left.
   */
  public void stopped()
    throws Exception
  {
    // The state is saved before super.stopped, and only when the sheet has a root to read.
    if (sheet.root != null && hasActiveTarget()) PropSheetState.save(this);
    super.stopped();
  }

  /** The state is kept by the ord the shell shows. */
  private boolean hasActiveTarget()
  {
    // Both a shell and an active ord target are needed.
    return getWbShell() != null && getWbShell().getActiveOrdTarget() != null;
  }

  final BFieldEditorSheet sheet;
}
