/*
 * Builds a two-row widget for editing the start and end of a time range. Each row has a label, a
 * "none"/"fixed" drop-down and an absolute-time field editor. The setters pick the drop-down entry
 * based on whether the time is null and load the editor. The getters read the values back,
 * returning BAbsTime.NULL while a row's mode is "none". Links added in the constructor invoke the
 * updateEnabledStates action whenever a drop-down fires its list action, so each editor is
 * readonly exactly while its mode is "none". Layout gives each row half the widget's height, with
 * both labels sharing a left column.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTimeEditors provides a pair of field editors for setting the start/end times of a time range.
 */
public class BTimeEditors extends BWidget
{
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void updateEnabledStates() { invoke(updateEnabledStates, null, null); }
  /**
   * Action with no argument, handled by doUpdateEnabledStates, which re-syncs both editors'
   * readonly flags with their drop-downs.
   */
  public static final Action updateEnabledStates = newAction(0, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeEditors.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BTimeEditors() {}
  /**
   * Only this constructor creates the children; the no-argument constructor leaves every child
   * field null, so the getters, setters and layout methods need an instance built here.
   */
  public BTimeEditors(BAbsTime startTime, BAbsTime endTime, Context context)
  {
    // Wraps the caller's context with FACETS so that every value loaded into the two time editors
    // is shown without seconds or milliseconds.
    this.context = new BasicContext(context, FACETS);

    Lexicon lexicon = Lexicon.make("bql");

    startLabel = new BLabel(lexicon.getText("dynamicTimeRangeFE.startTime") + ":");
    add("startLabel", startLabel);

    startModeChoice = makeModeList(lexicon);
    add("startMode", startModeChoice);

    startEd = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    add("startEd", startEd);

    // Must run after startModeChoice and startEd are created and added, because the setter writes
    // to both.
    setStartTime(startTime);

    endLabel = new BLabel(lexicon.getText("dynamicTimeRangeFE.endTime") + ":");
    add("endLabel", endLabel);

    endModeChoice = makeModeList(lexicon);
    add("endMode", endModeChoice);

    endEd = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    add("endEd", endEd);

    // As with the start row, this needs endModeChoice and endEd to exist first.
    setEndTime(endTime);

    // refresh the editors' readonly states whenever a mode is chosen
    add("startLink", new BLink(startModeChoice, BListDropDown.listActionPerformed, updateEnabledStates));
    add("endLink", new BLink(endModeChoice, BListDropDown.listActionPerformed, updateEnabledStates));  
  }

////////////////////////////////////////////////////////////////
// Public Interface
////////////////////////////////////////////////////////////////

  public BAbsTime getStartTime()
  {
    // In "none" mode the editor only holds a placeholder time, so its contents are ignored and
    // BAbsTime.NULL is returned.
    if (startModeChoice.getSelectedIndex() == NONE) return BAbsTime.NULL;
    
    BAbsTime time = null;
    // If saveValue throws, the exception is discarded and null is returned, so callers can get
    // either null or BAbsTime.NULL for "no time".
    try { time = (BAbsTime)startEd.saveValue(); } catch(Exception unk) {}
    return time;
  }

  public BAbsTime getEndTime()
  {
    if (endModeChoice.getSelectedIndex() == NONE) return BAbsTime.NULL;

    BAbsTime time = null;
    try { time = (BAbsTime)endEd.saveValue(); } catch(Exception unk) {}
    return time;
  }

  
  public void setStartTime(BAbsTime time) 
  {
    if (time == null || time.isNull())
    {
      startModeChoice.setSelectedIndex(NONE);
      // A null or missing start time shows today's date at midnight as a placeholder and locks the
      // editor until "fixed" is chosen.
      startEd.loadValue(Clock.time().timeOfDay(0, 0, 0, 0), context);
      startEd.setReadonly(true);
    }
    else
    {
      startModeChoice.setSelectedIndex(FIXED);
      startEd.loadValue(time, context);
      startEd.setReadonly(false);
    }
  }

  public void setEndTime(BAbsTime time) 
  {
    if (time == null || time.isNull())
    {
      endModeChoice.setSelectedIndex(NONE);
      // Unlike the start row, the end placeholder is the current time rather than midnight.
      endEd.loadValue(Clock.time(), context);
      endEd.setReadonly(true);
    }
    else
    {
      endModeChoice.setSelectedIndex(FIXED);
      endEd.loadValue(time, context);
      endEd.setReadonly(false);
    }
  }

////////////////////////////////////////////////////////////////
// Private Interface
////////////////////////////////////////////////////////////////

  private BListDropDown makeModeList(Lexicon lex)
  {
    BListDropDown ret = new BListDropDown();

    BList list = ret.getList();
    // Item order must match the constants: index 0 is NONE and index 1 is FIXED.
    list.addItem(lex.getText("none"));
    list.addItem(lex.getText("fixed"));

    ret.setSelectedIndex(NONE);
    
    return ret;
  }
  

  public void computePreferredSize()
  {
    startLabel.computePreferredSize();
    startModeChoice.computePreferredSize();
    startEd.computePreferredSize();
    endLabel.computePreferredSize();
    endModeChoice.computePreferredSize();
    endEd.computePreferredSize();

    // Only the start row is measured; both rows are assumed to share this height, so the preferred
    // height is twice it.
    double startRowHeight = Math.max(startLabel.getPreferredHeight(), Math.max(startModeChoice.getPreferredHeight(), startEd.getPreferredHeight()));

    // Width is the wider label, plus a gap and the drop-down, plus a gap and the editor, plus 50
    // spare. For example, labels of 60 and 55, a drop-down of 70 and an editor of 150 give
    // 60+8+70+8+150+50 = 346.
    setPreferredSize(Math.max(startLabel.getPreferredWidth(), endLabel.getPreferredWidth()) + (HGAP + startModeChoice.getPreferredWidth()) + (HGAP + startEd.getPreferredWidth()) + 50.0, startRowHeight * 2);
  }

  public void doLayout(BWidget[] kids)
  {
    double width = getWidth(), height = getHeight();

    startLabel.computePreferredSize();
    startModeChoice.computePreferredSize();
    startEd.computePreferredSize();
    endLabel.computePreferredSize();
    endModeChoice.computePreferredSize();
    endEd.computePreferredSize();

    // The height is split evenly and each child is centred vertically in its half. For example,
    // with height 60, a 20-tall end-row child gets y = 30 + (30-20)/2 = 35.
    double startRowY = 0, endRowY = height / 2.0;
    double startRowHeight = height / 2.0, endRowHeight = height / 2.0;

    double leftColumnWidth = Math.max(startLabel.getPreferredWidth(), endLabel.getPreferredWidth());

    double x = 0;
    startLabel.setBounds(x, startRowY + ((startRowHeight - startLabel.getPreferredHeight()) / 2.0), startLabel.getPreferredWidth(), startLabel.getPreferredHeight());
    // The drop-downs start after the wider of the two labels, so both rows' columns line up.
    x += HGAP + leftColumnWidth;
    startModeChoice.setBounds(x, startRowY + ((startRowHeight - startModeChoice.getPreferredHeight()) / 2.0), startModeChoice.getPreferredWidth(), startModeChoice.getPreferredHeight());
    x += HGAP + startModeChoice.getPreferredWidth();
    startEd.setBounds(x, startRowY + ((startRowHeight - startEd.getPreferredHeight()) / 2.0), startEd.getPreferredWidth(), startEd.getPreferredHeight());
    
    x = 0;
    endLabel.setBounds(x, endRowY + ((endRowHeight - endLabel.getPreferredHeight()) / 2.0), endLabel.getPreferredWidth(), endLabel.getPreferredHeight());
    x += HGAP + leftColumnWidth;
    endModeChoice.setBounds(x, endRowY + ((endRowHeight - endModeChoice.getPreferredHeight()) / 2.0), endModeChoice.getPreferredWidth(), endModeChoice.getPreferredHeight());
    x += HGAP + endModeChoice.getPreferredWidth();
    endEd.setBounds(x, endRowY + ((endRowHeight - endEd.getPreferredHeight()) / 2.0), endEd.getPreferredWidth(), endEd.getPreferredHeight());
  }

  public void doUpdateEnabledStates()
  {
    int idx = startModeChoice.getSelectedIndex();
    // Only the readonly flag changes and the loaded value is kept, so switching back to "fixed"
    // restores the earlier time.
    startEd.setReadonly(idx == NONE);
    idx = endModeChoice.getSelectedIndex();
    endEd.setReadonly(idx == NONE);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Context context;

  private BLabel startLabel;
  private BListDropDown startModeChoice;
  private BWbFieldEditor startEd;

  private BLabel endLabel;
  private BListDropDown endModeChoice;
  private BWbFieldEditor endEd;
 
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  private static final int NONE = 0;
  private static final int FIXED = 1;
  /**
   * Horizontal gap in pixels placed before the drop-down column and before the editor column.
   */
  private static final double HGAP = 8.0;
  private static final BFacets FACETS = BFacets.make("showSeconds", BBoolean.FALSE, "showMilliseconds", BBoolean.FALSE);
 
}
