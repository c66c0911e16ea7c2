/*
 * Edits a BAbsTimeFilter through a grid holding three parts: an editor for the dynamic time range
 * type, a min check box with a start time editor, and a max check box with an end time editor.
 * doLoadValue copies the filter into these widgets, and doSaveValue copies them back into the same
 * filter object. Links added in the constructor turn check box clicks and editor changes into the
 * toggle actions or into setModified. doEnumToggled holds the main rule. With the timeRange type,
 * the user sets the bounds through the check boxes. With any other type, both bounds are computed
 * from the current time and locked.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAbsTimeFilterFE is the Field Editor for
 * the BAbsTimeFilter.
 */
public class BAbsTimeFilterFE extends BFilterFE
{
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action minToggled = newAction(0, null);
  public static final Action maxToggled = newAction(0, null);
  public static final Action enumToggled = newAction(0, null);

  /**
   * Entry point for code that wants to fire the action. The links in the constructor target the
   * action slot itself, not this method.
   */
  public void minToggled()
  {
    invoke(minToggled, null, null);
  }

  public void maxToggled()
  {
    invoke(maxToggled, null, null);
  }

  public void enumToggled()
  {
    invoke(enumToggled, null, null);
  }




////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public javax.baja.sys.Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbsTimeFilterFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BAbsTimeFilterFE()
  {
    // The type editor starts loaded with today; doLoadValue replaces that with the filter's own
    // type.
    timeRangeTypeEd = (BWbEditor) BWbFieldEditor.makeFor(BDynamicTimeRangeType.today);

    // Three columns give two rows. The first holds the type editor, min check and min editor. The
    // second holds an empty label under the type editor, then the max check and max editor.
    BGridPane grid = new BGridPane(3);

    grid.add(null, timeRangeTypeEd);
    grid.add(null, minCheck);
    grid.add(null, minEd);

    grid.add(null, new BLabel());
    grid.add(null, maxCheck);
    grid.add(null, maxEd);

    // Each link is stored on this editor and fires the named target slot here when the source slot
    // fires. A check box click therefore runs a toggle action, and an edit in a value editor marks
    // the whole field editor modified.
    add("minOnLink", new BLink(minCheck, BCheckBox.actionPerformed, minToggled));
    add("minEdLink", new BLink(minEd, BWbEditor.pluginModified, setModified));
    add("maxOnLink", new BLink(maxCheck, BCheckBox.actionPerformed, maxToggled));
    add("maxEdLink", new BLink(maxEd, BWbEditor.pluginModified, setModified));
    add("timeRangeTypeEd", new BLink(timeRangeTypeEd, BWbEditor.pluginModified, setModified));
    // A change in the type editor fires two links. One marks this editor modified, and the other
    // reruns doEnumToggled so the bounds and check boxes follow the new type.
    add("timeRangeTypeEdOn", new BLink(timeRangeTypeEd, BWbEditor.pluginModified, enumToggled));

    setContent(grid);
  }


////////////////////////////////////////////////////////////////
// Logic
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BAbsTimeFilter timeFilter = (BAbsTimeFilter)obj;

    timeRangeTypeEd.loadValue(timeFilter.getTimeRangeType(), cx);
    minCheck.setSelected(timeFilter.getMinEnabled());
    minEd.loadValue(timeFilter.getStartTime(), cx);
    // A time editor is writable only while its bound is enabled.
    minEd.setReadonly(!timeFilter.getMinEnabled());
    maxCheck.setSelected(timeFilter.getMaxEnabled());
    maxEd.loadValue(timeFilter.getEndTime(), cx);
    maxEd.setReadonly(!timeFilter.getMaxEnabled());

    // The type rules are applied last. For any type other than timeRange, the loaded start and end
    // times are replaced by values computed from now, and both check boxes end up selected.
    doEnumToggled();
  }

  protected BObject doSaveValue(BObject obj, Context cx)
    throws CannotSaveException, Exception
  {
    BAbsTimeFilter timeFilter = (BAbsTimeFilter)obj;

    // The saved times are whatever the editors show. For a computed type, these are the bounds
    // from the last doEnumToggled run, with both bounds enabled.
    timeFilter.setTimeRangeType((BDynamicTimeRangeType) timeRangeTypeEd.saveValue(cx));
    timeFilter.setMinEnabled(minCheck.isSelected());
    timeFilter.setStartTime((BAbsTime) minEd.saveValue(cx));
    timeFilter.setMaxEnabled(maxCheck.isSelected());
    timeFilter.setEndTime((BAbsTime) maxEd.saveValue(cx));

    return obj;
  }

  public void doSetReadonly(boolean readonly)
  {
    timeRangeTypeEd.setReadonly(readonly);
    // Whether the check boxes and time editors are readonly depends on the selected type, so that
    // state is reapplied through doEnumToggled.
    doEnumToggled();
  }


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

  /**
   * Reads the type currently shown in the type editor, not the one in the saved filter, and
   * reconfigures the bound widgets. Any exception is printed, and setModified is still called
   * afterwards.
   */
  public void doEnumToggled()
  {
    boolean readOnly = isReadonly();
    try
    {
      BDynamicTimeRangeType timeRangeType = (BDynamicTimeRangeType)timeRangeTypeEd.saveValue();
      boolean isTimeRange = (timeRangeType == BDynamicTimeRangeType.timeRange);

      if (isTimeRange)
      {
        // Set the editors state based on the selected check box
        doMinToggled();
        // These set each editor's readonly state from its check box but ignore the session
        // readonly flag, which is applied below.
        doMaxToggled();

        // Enable the min and max check boxes
        minCheck.setEnabled(!readOnly);
        maxCheck.setEnabled(!readOnly);

        // But if this is a readonly session disable the editors.
        if (readOnly)
        {
          minEd.setReadonly(true);
          maxEd.setReadonly(true);
        }

      } else {
        BAbsTime now = BAbsTime.now();
        // The range is resolved against the current time. The displayed start and end therefore
        // change with the clock only when this method runs again.
        BDynamicTimeRange timeRange = BDynamicTimeRange.make(timeRangeType);
        BAbsTime minTime = timeRange.getStartTime(now);
        BAbsTime maxTime = timeRange.getEndTime(now);

        // Load the values and make sure the fields are displayed as readonly
        minEd.loadValue(minTime);
        maxEd.loadValue(maxTime);
        minEd.setReadonly(true);
        maxEd.setReadonly(true);

        // Disable the check boxes and select them to show that both bounds apply
        minCheck.setEnabled(false);
        maxCheck.setEnabled(false);
        minCheck.setSelected(true);
        maxCheck.setSelected(true);
      }
    }
    catch(Exception err)
    {
      err.printStackTrace();
    }
    setModified();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("workbench");
  private BWbEditor timeRangeTypeEd;
  private BCheckBox minCheck = new BCheckBox(lex.getText("filter.min"));
  private BWbEditor minEd = (BWbEditor)BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
  private BCheckBox maxCheck = new BCheckBox(lex.getText("filter.max"));
  private BWbEditor maxEd = (BWbEditor)BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
}
