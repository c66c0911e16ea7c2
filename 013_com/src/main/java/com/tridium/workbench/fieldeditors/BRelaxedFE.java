/*
 * Edits a BAbsTime as one of three choices shown as radio buttons in a single row: strict, relaxed
 * until a chosen time, or relaxed with no end. Loading maps BAbsTime.NULL to strict, END_OF_TIME
 * to relaxed and any other time to relaxed-until with that time in the embedded BAbsTimeFE, and
 * saving maps the selected choice back the same way. The time editor is shared by all three
 * toggles. updateEditorState recomputes its read-only state on each selection change and each
 * read-only change, so it is editable only while relaxed-until is selected.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BRelaxedFE extends BWbFieldEditor
{

  public Type getType() { return TYPE; }

  public BRelaxedFE()
  {
    // Grouping the toggles means selecting one deselects the other two.
    ToggleCommandGroup group = new ToggleCommandGroup();
    group.add(cmdStrict = new StrictToggle(this, this));
    group.add(cmdRelaxedUntil = new RelaxedUntilToggle(this, this));
    group.add(cmdRelaxed = new RelaxedToggle(this, this));

    BRadioButton radioStrict = new BRadioButton(cmdStrict);
    BRadioButton radioRelaxedUntil = new BRadioButton(cmdRelaxedUntil);
    BRadioButton radioRelaxed = new BRadioButton(cmdRelaxed);
    // The time editor is created after the toggles, which is why updateEditorState checks it for
    // null.
    editor = new BAbsTimeFE();

    // Four columns put the strict radio, the relaxed-until radio, the time editor and the relaxed
    // radio side by side in one row, in the order they are added.
    BGridPane pane = new BGridPane(4);
    pane.add(null,
             new BBorderPane(radioStrict, 0.0, 10.0, 0.0, 0.0));

    pane.add(null, radioRelaxedUntil);
    pane.add(null,
             new BBorderPane(editor, 0.0, 10.0, 2.0, 0.0));

    pane.add(null, radioRelaxed);
    setContent(pane);

    // Any radio click or edit in the time editor marks this field editor modified, and the time
    // editor's actionPerformed is passed on as this editor's own.
    linkTo(null, radioStrict,        BRadioButton.actionPerformed, setModified);
    linkTo(null, radioRelaxedUntil,  BRadioButton.actionPerformed, setModified);
    linkTo(null, radioRelaxed,       BRadioButton.actionPerformed, setModified);
    linkTo(null, editor,             BAbsTimeFE.pluginModified,    setModified);
    linkTo(null, editor,             BAbsTimeFE.actionPerformed,   actionPerformed);
  }

  /**
   * The time editor's state is recomputed rather than set directly because it also depends on
   * which choice is selected.
   */
  protected void doSetReadonly(boolean readonly)
  {
    cmdStrict.setEnabled(!readonly);
    cmdRelaxedUntil.setEnabled(!readonly);
    cmdRelaxed.setEnabled(!readonly);
    updateEditorState();
  }

  /**
   * Keeps the width from the superclass but takes the height from a fresh BAbsTimeFE, so the row
   * is one time editor tall.
   */
  public void computePreferredSize()
  {
    super.computePreferredSize();
    BAbsTimeFE tmp = new BAbsTimeFE();
    tmp.computePreferredSize();
    setPreferredSize(getPreferredWidth(), tmp.getPreferredHeight());
  }

  protected void doLoadValue(BObject obj, Context x)
  {
    BAbsTime val = (BAbsTime)obj;
    // A NULL time means strict, but the time editor still gets a default so that switching to
    // relaxed-until starts from a usable value.
    if (val.equals(BAbsTime.NULL))
    {
      cmdStrict.setSelected(true);
      // set default for relaxed until editor
      BAbsTime defaultVal = Clock.time().timeOfDay(23, 59, 0, 0).add(BRelTime.makeDays(30));
      // The default is the current time with its time of day set to 23:59, then moved 30 days
      // ahead, so a load at 10:15 shows 23:59 thirty days later.
      editor.loadValue(defaultVal);
    }
    else if (val.equals(BAbsTime.make(END_OF_TIME, val.getTimeZone())))
    {
      // The comparison uses END_OF_TIME re-expressed in the loaded value's time zone.
      cmdRelaxed.setSelected(true);
      // set default for relaxed until editor
      BAbsTime defaultVal = Clock.time().timeOfDay(23, 59, 0, 0).add(BRelTime.makeDays(30));
      editor.loadValue(defaultVal);
    }
    else
    {
      cmdRelaxedUntil.setSelected(true);
      // Any other time is a real deadline and is shown for editing.
      editor.loadValue(val);
    }
    // Runs after the selection change so the editor's read-only state matches the chosen mode.
    updateEditorState();
  }

  protected BObject doSaveValue(BObject obj, Context x) throws Exception
  {
    if (cmdStrict.isSelected())
    {
      // Strict saves NULL expressed in the local clock's time zone.
      return BAbsTime.make(BAbsTime.NULL, Clock.time().getTimeZone());
    }
    if (cmdRelaxed.isSelected())
    {
      // Relaxed saves END_OF_TIME in the local clock's zone, which doLoadValue recognises by
      // re-expressing END_OF_TIME in the loaded value's zone.
      return BAbsTime.make(END_OF_TIME, Clock.time().getTimeZone());
    }
    // Otherwise relaxed-until is selected and the edited time is returned.
    return (BAbsTime)editor.saveValue();
  }

  void updateEditorState()
  {
    if (editor != null)
    {
      // Read-only when the whole field editor is read-only or when any mode other than
      // relaxed-until is selected.
      editor.setReadonly(isReadonly() || !cmdRelaxedUntil.isSelected());
    }
  }

  /*+ ------------------------------------------------------------ +*/
  /*+ Nested Classes                                               +*/
  /*+ ------------------------------------------------------------ +*/

  static class RelaxedUntilToggle
    extends ToggleCommand
  {

    RelaxedUntilToggle(BRelaxedFE fe, BWidget widget)
    {
      super(widget, lex.getText("relaxedFE.relaxedUntil"));
      this.owner = fe;
    }

    /**
     * Each selection change, including those made by doLoadValue, refreshes the time editor's
     * read-only state.
     */
    public void setSelected(boolean selected)
    {
      super.setSelected(selected);
      owner.updateEditorState();
    }

    private final BRelaxedFE owner;
  }

  static class RelaxedToggle
    extends ToggleCommand
  {

    RelaxedToggle(BRelaxedFE fe, BWidget widget)
    {
      super(widget, lex.getText("relaxedFE.relaxed"));
      this.owner = fe;
    }

    /**
     * Same refresh as in RelaxedUntilToggle.setSelected.
     */
    public void setSelected(boolean selected)
    {
      super.setSelected(selected);
      owner.updateEditorState();
    }

    private final BRelaxedFE owner;
  }

  static class StrictToggle
    extends ToggleCommand
  {

    StrictToggle(BRelaxedFE fe, BWidget widget)
    {
      super(widget, lex.getText("relaxedFE.strict"));
      this.owner = fe;
    }

    /**
     * Same refresh as in RelaxedUntilToggle.setSelected.
     */
    public void setSelected(boolean selected)
    {
      super.setSelected(selected);
      owner.updateEditorState();
    }

    private final BRelaxedFE owner;
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private ToggleCommand cmdStrict;
  private ToggleCommand cmdRelaxed;
  private ToggleCommand cmdRelaxedUntil;
  private BAbsTimeFE editor;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRelaxedFE.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final Lexicon lex = Lexicon.make(BRelaxedFE.class);

  /* represents the end of time */
  public static BAbsTime END_OF_TIME = BAbsTime.make(9000, BMonth.january, 1, 0, 0, 0, 0, BTimeZone.UTC);

}
