package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTimeFE edits a time of day (BTime) as HH:MM:SS in a text field, 24 hours.
 */
public class BTimeFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeFE.class);

  public BTimeFE()
  {
    // Eight columns hold exactly "HH:MM:SS".
    field = new BTextField("", 8);
    linkTo(null, field, BTextEditor.textModified, setModified);
    linkTo(null, field, BTextField.actionPerformed, actionPerformed);
    setContent(field);
  }

  /** An editor loaded with the time. */
  public BTimeFE(BTime value)
  {
    this();
    loadValue(value);
  }

  protected void doSetReadonly(boolean readonly)
  {
    field.setEditable(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BTime t = (BTime)value;
    field.setText(BDateFE.pad(t.getHour(), 2) + ":" + BDateFE.pad(t.getMinute(), 2) + ":" + BDateFE.pad(t.getSecond(), 2));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException
  {
    String s = field.getText().trim();
    // Two or three parts are accepted, so "7:05" saves as 07:05:00; String.split drops trailing
    // empty parts, so "7:05:" saves the same way.
    String[] parts = s.split(":");
    try
    {
      // A wrong part count or an out-of-range number is thrown as NumberFormatException so it
      // reaches the same catch as a parse failure and yields one message.
      if (parts.length < 2 || parts.length > 3) throw new NumberFormatException();
      int h = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]), sec = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
      // Hours run 0 to 23 and minutes and seconds 0 to 59, so "24:00" is rejected.
      if (h < 0 || h > 23 || m < 0 || m > 59 || sec < 0 || sec > 59) throw new NumberFormatException();
      return BTime.make(h, m, sec);
    }
    catch(NumberFormatException e)
    {
      throw new CannotSaveException("Not a time (HH:MM:SS): \"" + s + "\"");
    }
  }

  BTextField field;
}
