/*
 * Edits a BDoubleFilter's optional min and max bounds. Each bound is a check box that enables it
 * plus a double editor for its value. doLoadValue and doSaveValue copy the enabled flags and
 * values between the filter and these widgets, and a value editor is writable only while its check
 * box is selected. Links turn check box clicks into the minToggled and maxToggled actions, and
 * value edits into setModified.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BDoubleFilter;

import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDoubleFilterFE is the Field Editor for
 * the BDoubleFilter.
 */
public class BDoubleFilterFE extends BFilterFE
{
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action minToggled = newAction(0, null);
  /**
   * Both actions take no argument. Invoking one runs doMinToggled or doMaxToggled on this editor.
   */
  public static final Action maxToggled = newAction(0, null);

  public void minToggled()
  {
    invoke(minToggled, null, null);
  }

  public void maxToggled()
  {
    invoke(maxToggled, null, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public javax.baja.sys.Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDoubleFilterFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BDoubleFilterFE()
  {
    // Four columns put the min check, min editor, max check and max editor on a single row.
    BGridPane grid = new BGridPane(4);

    grid.add(null, minCheck);
    grid.add(null, minEd);

    // The border pane pads the max check box by 5 on one side, separating it from the min editor.
    grid.add(null, new BBorderPane(maxCheck, 0, 0, 0, 5));
    grid.add(null, maxEd);

    // Link names become slots on this editor. Each link fires its target action here when the
    // source slot fires.
    add("minOnLink", new BLink(minCheck, BCheckBox.actionPerformed, minToggled));
    add("minEdLink", new BLink(minEd, BWbEditor.pluginModified, setModified));
    add("maxOnLink", new BLink(maxCheck, BCheckBox.actionPerformed, maxToggled));
    add("maxEdLink", new BLink(maxEd, BWbEditor.pluginModified, setModified));

    setContent(grid);
  }

////////////////////////////////////////////////////////////////
// Logic
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BDoubleFilter doubleFilter = (BDoubleFilter)obj;

    minCheck.setSelected(doubleFilter.getMinEnabled());
    // The primitive double is wrapped in a BDouble for the editor, and unwrapped again in
    // doSaveValue.
    minEd.loadValue(BDouble.make(doubleFilter.getMinValue()), cx);
    minEd.setReadonly(!doubleFilter.getMinEnabled());

    maxCheck.setSelected(doubleFilter.getMaxEnabled());
    maxEd.loadValue(BDouble.make(doubleFilter.getMaxValue()), cx);
    maxEd.setReadonly(!doubleFilter.getMaxEnabled());
  }

  protected BObject doSaveValue(BObject obj, Context cx)
    throws CannotSaveException, Exception
  {
    BDoubleFilter doubleFilter = (BDoubleFilter)obj;

    doubleFilter.setMinEnabled(minCheck.isSelected());
    // Values are saved even when their bound is disabled, so a disabled bound keeps its number in
    // the filter.
    doubleFilter.setMinValue(((BDouble)minEd.saveValue(cx)).getDouble());
    doubleFilter.setMaxEnabled(maxCheck.isSelected());
    doubleFilter.setMaxValue(((BDouble)maxEd.saveValue(cx)).getDouble());

    return obj;
  }

  public void doSetReadonly(boolean readonly)
  {
    minCheck.setEnabled(!readonly);
    // The editor is writable only when the whole field editor is writable and the bound is
    // enabled. For example, readonly false with min unchecked still leaves the min editor
    // readonly.
    minEd.setReadonly(readonly || !minCheck.isSelected());

    maxCheck.setEnabled(!readonly);
    maxEd.setReadonly(readonly || !maxCheck.isSelected());
  }

  /**
   * Sets only the value editor's state from its check box and marks the editor modified. The
   * overall readonly flag is not consulted here.
   */
  public void doMinToggled()
  {
    minEd.setReadonly(!minCheck.isSelected());
    setModified();
  }

  public void doMaxToggled()
  {
    maxEd.setReadonly(!maxCheck.isSelected());
    setModified();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("workbench");
  private BCheckBox minCheck = new BCheckBox(lex.getText("filter.min"));
  private BWbEditor minEd = (BWbEditor)BWbFieldEditor.makeFor(BDouble.DEFAULT);
  private BCheckBox maxCheck = new BCheckBox(lex.getText("filter.max"));
  private BWbEditor maxEd = (BWbEditor)BWbFieldEditor.makeFor(BDouble.DEFAULT);
}
