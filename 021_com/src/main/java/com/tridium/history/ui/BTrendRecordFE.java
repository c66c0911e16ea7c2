/*
 * Edits one trend record in a single row: an absolute-time editor for the timestamp, a check box
 * for trend-flag bit 4, and a field editor for the record's value property, placed left to right.
 * Loading copies the record into these three children and rebuilds the value editor when the
 * value's type changes. Saving writes them back into the record passed in. Links make changes in
 * the check box or value editor mark this editor modified, and value-editor actions are passed on
 * as this editor's action.
 */
package com.tridium.history.ui;

import javax.baja.history.BTrendRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFloat;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTrendRecordFE
        extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BTrendRecordFE.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BTrendRecordFE()
  {
    tsEd = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    hiddenCheck = new BCheckBox(lex.getText("Hidden"));
    valueEd = BWbFieldEditor.makeFor(BFloat.DEFAULT);
    // The value editor starts as a float editor holding zero, so doLoadValue can ask it for a
    // saved value and compare types before any record has been loaded.
    valueEd.loadValue(BFloat.make(0f), null);
    setContent(tsEd);
    add(null, hiddenCheck);
    add("value", valueEd);

    add("hiddenLink", new BLink(hiddenCheck, BCheckBox.actionPerformed, setModified));
    add("valueMod", new BLink(valueEd, BWbPlugin.pluginModified, setModified));
    add("valueAction", new BLink(valueEd, BWbPlugin.actionPerformed, actionPerformed));
  }

  /**
   * While this flag is set, the timestamp editor stays read-only even if doSetReadonly later
   * clears read-only for the whole editor.
   */
  public void setTimestampReadonly(boolean readonly)
  {
    tsReadonly = readonly;
    tsEd.setReadonly(readonly);
  }

  public void computePreferredSize()
  {
    double w = (0), h = (0);

    // compute preferred size of child widgets
    tsEd.computePreferredSize();
    hiddenCheck.computePreferredSize();
    valueEd.computePreferredSize();
    
    // children are laid out in a row separated by a gap
    w += (tsEd.getPreferredWidth() + xGap);
    w += (hiddenCheck.getPreferredWidth() + xGap);
    w += valueEd.getPreferredWidth();

    h = Math.max(h, tsEd.getPreferredHeight());
    h = Math.max(h, hiddenCheck.getPreferredHeight());
    h = Math.max(h, valueEd.getPreferredHeight());

    // set preferred size
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    // compute preferred sizes
    tsEd.computePreferredSize();
    hiddenCheck.computePreferredSize();
    valueEd.computePreferredSize();

    // layout children
    double x = 0;
    double h = getHeight();

    // Each child gets its preferred size and is centred vertically; with a row 24 high and a child
    // 20 high, y = (24-20)/2 = 2.
    tsEd.setBounds(x, (h-tsEd.getPreferredHeight())/2, tsEd.getPreferredWidth(), tsEd.getPreferredHeight());
    x += tsEd.getPreferredWidth()+xGap;

    hiddenCheck.setBounds(x, (h-hiddenCheck.getPreferredHeight())/2, hiddenCheck.getPreferredWidth(), hiddenCheck.getPreferredHeight());
    x += hiddenCheck.getPreferredWidth()+xGap;

    valueEd.setBounds(x, (h-valueEd.getPreferredHeight())/2, valueEd.getPreferredWidth(), valueEd.getPreferredHeight());
    x += valueEd.getPreferredWidth()+xGap;
  }

  public void doLoadValue(BObject value, Context cx)
  {
    BTrendRecord rec = (BTrendRecord)value;
    tsEd.loadValue((BValue)rec.getTimestamp());
    // bit 4 of the trend flags is the hidden flag
    hiddenCheck.setSelected(rec.getTrendFlags().getBit(4));
    BValue v = rec.get(rec.getValueProperty());
    Type curType = rec.get(rec.getValueProperty()).getType();

    // make sure current editor can handle type of value we are
    // trying to load; if not we have to rebuild the editor

    Type t;
    // The saved value is used only to learn the current editor's type; a failure is rethrown
    // unchecked because this method declares no checked exceptions.
    try { t = valueEd.saveValue(null).getType(); }
    catch (Exception e) { throw new BajaRuntimeException(e); }

    // Types are compared by identity, so a float editor given another float is simply reloaded,
    // while any other value type gets a new editor.
    if (t == curType)
    {
      valueEd.loadValue(v, cx);
    }
    else
    {
      boolean readonly = false;
      if (valueEd != null) readonly = valueEd.isReadonly();

      // The old editor and its two links are removed by slot name, because the new editor and
      // links are added under the same names.
      remove("value");
      remove("valueMod");
      remove("valueAction");

      valueEd = BWbFieldEditor.makeFor(v);
      valueEd.setReadonly(readonly);
      valueEd.loadValue(v, cx);
      add("value", valueEd);
      add("valueMod", new BLink(valueEd, BWbPlugin.pluginModified, setModified));
      add("valueAction", new BLink(valueEd, BWbPlugin.actionPerformed, actionPerformed));

      // The new editor may have a different preferred size, so layout is redone.
      relayout();
    }
  }

  public BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    // Fields are written into the record that was passed in, and that same instance is returned.
    BTrendRecord rec = (BTrendRecord)value;
    rec.setTimestamp((BAbsTime)tsEd.saveValue(cx));

    rec.setTrendFlags(rec.getTrendFlags().set(4, hiddenCheck.isSelected()));

    rec.set(rec.getValueProperty(), (BValue)valueEd.saveValue(cx));
    return rec;
  }

  public void doSetReadonly(boolean readonly)
  {
    // The timestamp is read-only if either this call or setTimestampReadonly asks for it.
    tsEd.setReadonly(tsReadonly || readonly);
    hiddenCheck.setEnabled(!readonly);
    valueEd.setReadonly(readonly);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("history");
  static final int xGap = 4;
  private BWbFieldEditor  tsEd;
  private BCheckBox       hiddenCheck;
  private BWbFieldEditor  valueEd;
  private boolean         tsReadonly;
}
