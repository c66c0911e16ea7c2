package com.tridium.workbench.fieldeditors;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDynamicTimeRangeFE edits a BDynamicTimeRange: a drop down picks the
 * kind of range (today, last week, ...); for a fixed time range two
 * fields hold its start and end time (empty for an open end).
 */
public class BDynamicTimeRangeFE
  extends BWbFieldEditor
{
  public static final Action rangeModified = newAction(Flags.HIDDEN, null);
  public void rangeModified() { invoke(rangeModified, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeFE.class);

  public BDynamicTimeRangeFE()
  {
    types = new BListDropDown();
    // Load and save use the list index as the type ordinal. This holds only while TIME_RANGE is 0
    // and the ordinals up to LAST_YEAR are added in order.
    for (int i=BDynamicTimeRangeType.TIME_RANGE; i<=BDynamicTimeRangeType.LAST_YEAR; ++i)
      types.getList().addItem(BDynamicTimeRangeType.make(i).getDisplayTag(null));
    start = new BTextField("", 24);
    end = new BTextField("", 24);
    BFlowPane pane = new BFlowPane();
    pane.add("type", types);
    pane.add("start", start);
    pane.add("end", end);
    setContent(pane);
    // A type change goes through rangeModified, so the fixed fields are shown or hidden before the
    // editor is marked modified.
    linkTo(types, BListDropDown.valueModified, rangeModified);
    linkTo(start, BTextField.textModified, setModified);
    linkTo(end, BTextField.textModified, setModified);
  }

  public void doRangeModified()
  {
    // Start and end apply only to the fixed time range.
    showFixedFields(types.getSelectedIndex() == BDynamicTimeRangeType.TIME_RANGE);
    setModified();
  }

  void showFixedFields(boolean fixed)
  {
    start.setVisible(fixed);
    end.setVisible(fixed);
  }

  protected void doSetReadonly(boolean readonly)
  {
    types.setEnabled(!readonly);
    start.setEditable(!readonly);
    end.setEditable(!readonly);
  }

  public void doLoadValue(BObject value, Context cx)
  {
    BDynamicTimeRange r = (BDynamicTimeRange)value;
    int ordinal = r.getRangeType().getOrdinal();
    types.setSelectedIndex(ordinal);
    // A null time shows as empty text and parse turns empty text back into BAbsTime.NULL, so an
    // open end survives a save.
    start.setText(r.getFixedStartTime().isNull() ? "" : r.getFixedStartTime().encodeToString());
    end.setText(r.getFixedEndTime().isNull() ? "" : r.getFixedEndTime().encodeToString());
    // Visibility follows the loaded type, just as after a pick.
    showFixedFields(ordinal == BDynamicTimeRangeType.TIME_RANGE);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    int ordinal = types.getSelectedIndex();
    // Other types save without start and end; the text of those fields is neither checked nor
    // kept.
    if (ordinal != BDynamicTimeRangeType.TIME_RANGE)
      return BDynamicTimeRange.make(BDynamicTimeRangeType.make(ordinal));
    return BDynamicTimeRange.make(parse(start.getText()), parse(end.getText()));
  }

  static BAbsTime parse(String s)
    throws CannotSaveException
  {
    s = s.trim();
    if (s.length() == 0) return BAbsTime.NULL;
    try
    {
      // Any failure to decode, not only a bad format, becomes a CannotSaveException naming the
      // text.
      return (BAbsTime)BAbsTime.NULL.decodeFromString(s);
    }
    catch (Exception e)
    {
      throw new CannotSaveException("Invalid time: " + s);
    }
  }

  BListDropDown types;
  BTextField start;
  BTextField end;
}
