package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BMultiFieldFE is the base of the field editors which show a value as a
 * row of small numeric fields between fixed labels (hours, minutes and
 * seconds; year, month and day).  A subclass puts its fields in order in
 * "fields" when it loads a value, and reads each field's value when it
 * saves.  A field's value follows what is typed into it, kept within the
 * field's minimum and maximum.  An optional widget ("datePickerButton")
 * which the subclass adds as a child stands at the right of the row.
 */
public abstract class BMultiFieldFE
  extends BWbFieldEditor
{
  /** A field's text changed. */
  public static final Action fieldModified = newAction(Flags.HIDDEN, null);
  /**
   * Hidden because it exists only as the target of the field widgets' text links.
   */
  public void fieldModified() { invoke(fieldModified, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiFieldFE.class);

  /**
   * Read the typed text of every field into its value, and mark the
   * editor modified.
   */
  public void doFieldModified()
  {
    // Every field is read, not only the one that changed.
    if (fields != null)
      for(int i=0; i<fields.length; ++i) fields[i].read();
    setModified();
  }

  protected void doSetReadonly(boolean readonly)
  {
    if (fields != null)
      for(int i=0; i<fields.length; ++i)
        if (fields[i].widget instanceof BTextField) ((BTextField)fields[i].widget).setEditable(!readonly);
    if (datePickerButton != null) datePickerButton.setEnabled(!readonly);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Build the row of widgets for the fields, when the fields have changed
   * since it was last built.
   */
  void sync()
  {
    // Compared by identity, so a subclass must assign a new array for the row to be rebuilt.
    // Changing elements in place keeps the old widgets.
    if (fields == built) return;
    // The links named field0, field1, ... from the last build are removed so they do not pile up
    // or keep old widgets linked.
    for(int i=0; built != null && i<built.length; ++i)
      if (get("field" + i) != null) remove("field" + i);
    built = fields;
    if (fields == null) { setContent(null); return; }
    BGridPane row = new BGridPane(fields.length);
    row.setColumnGap(1);
    for(int i=0; i<fields.length; ++i)
    {
      BWidget w = fields[i].makeWidget();
      // The widget is kept in the field so that set() and read() reach its text. Labels get no
      // link.
      fields[i].widget = w;
      if (w instanceof BTextField)
      {
        ((BTextField)w).setEditable(!isReadonly());
        linkTo("field" + i, w, BTextEditor.textModified, fieldModified);
      }
      row.add(null, w);
    }
    setContent(row);
    // The button follows the current readonly state too.
    if (datePickerButton != null) datePickerButton.setEnabled(!isReadonly());
  }

  public void computePreferredSize()
  {
    // The row is rebuilt first so that the size is measured on the current fields.
    sync();
    BWidget c = getContent();
    c.computePreferredSize();
    double w = c.getPreferredWidth(), h = c.getPreferredHeight();
    // The button counts only while it is a child of this editor.
    if (datePickerButton != null && datePickerButton.getParent() == this)
    {
      datePickerButton.computePreferredSize();
      w += GAP + datePickerButton.getPreferredWidth();
      h = Math.max(h, datePickerButton.getPreferredHeight());
    }
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    sync();
    double w = getWidth(), h = getHeight();
    for(int i=0; kids != null && i<kids.length; ++i)
      if (kids[i] != getContent() && kids[i] != datePickerButton) kids[i].setBounds(0, 0, 0, 0);
    if (datePickerButton != null && datePickerButton.getParent() == this)
    {
      datePickerButton.computePreferredSize();
      double bw = datePickerButton.getPreferredWidth();
      // The button takes the full height at the right edge, and the row gets what is left less
      // GAP.
      datePickerButton.setBounds(w - bw, 0, bw, h);
      w -= bw + GAP;
    }
    getContent().computePreferredSize();
    // The row is never wider than it wants: at width 200 with a 20 wide button it gets at most
    // 176.
    getContent().setBounds(0, 0, Math.min(w, getContent().getPreferredWidth()), h);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * One numeric part of the value, shown zero padded to its length.
   */
  public class Field
  {
    /** The text shown for the value. */
    String string()
    {
      // Padding never truncates, so 123 in a two-character field shows as "123".
      String s = String.valueOf(value);
      while(s.length() < length()) s = "0" + s;
      return s;
    }

    /** The number of characters shown. */
    int length() { return 2; }
    int min() { return 0; }
    int max() { return 99; }

    /** Set the value (and the text shown). */
    void set(int v)
    {
      value = v;
      if (widget instanceof BTextField) ((BTextField)widget).setText(string());
    }

    BWidget makeWidget()
    {
      return new BTextField(string(), length());
    }

    /**
     * Take the typed text as the value: a number, kept within min..max, or
     * the text shown for one of the values (such as a sign); text which is
     * neither leaves the value as it was.
     */
    void read()
    {
      if (!(widget instanceof BTextField)) return;
      String s = ((BTextField)widget).getText().trim();
      try
      {
        // The number is clamped but the text is left as typed: "75" in a MinuteField sets 59 while
        // still showing 75.
        value = Math.max(min(), Math.min(max(), Integer.parseInt(s)));
        return;
      }
      catch(NumberFormatException e)
      {
        // not a number: maybe the text of a value
      }
      int old = value;
      // At most the 101 values from min upward are tried, so for a BigHourField only 0..100 can
      // match by text.
      for(int v=min(); v<=max() && v-min() <= 100; ++v)
      {
        value = v;
        if (string().equals(s)) return;
      }
      // Text that matches no value restores the value from before the search.
      value = old;
    }

    public int value;
    BWidget widget;
  }

  /** Fixed text between the fields. */
  public class LabelField
    extends Field
  {
    public LabelField(String text) { this.text = text; }
    String string() { return text; }
    int length() { return text.length(); }
    BWidget makeWidget() { return new BLabel(text); }
    private String text;
  }

  /** Hours without an upper bound of a day. */
  public class BigHourField extends Field
  {
    int length() { return 2; }
    /**
     * The length is only the padded minimum, so values above 99 still show in full.
     */
    int max() { return 99999; }
  }

  public class HourField extends Field
  {
    int max() { return 23; }
  }

  public class MinuteField extends Field
  {
    int max() { return 59; }
  }

  public class SecondField extends Field
  {
    int max() { return 59; }
  }

  public class MillisecondField extends Field
  {
    int length() { return 3; }
    int max() { return 999; }
  }

  /** The fields in the order shown; set by the subclass when it loads a value. */
  protected Field[] fields;
  /** A widget the subclass added as a child, shown at the right of the fields (or null). */
  protected BWidget datePickerButton;
  private Field[] built;
  /**
   * The space between the row and the date picker button.
   */
  static final double GAP = 4;
}
