package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BIntegerFE edits a BInteger in a text field; saving checks the
 * text is an integer inside the context's min/max facets.
 */
public class BIntegerFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntegerFE.class);

  public BIntegerFE()
  {
    field = new BTextField("", 10);
    linkTo(null, field, BTextEditor.textModified, setModified);
    linkTo(null, field, BTextField.actionPerformed, actionPerformed);
    setContent(field);
  }

  protected void doSetReadonly(boolean readonly) { field.setEditable(!readonly); }

  protected void doLoadValue(BObject value, Context cx)
  {
    field.setText(String.valueOf(((BInteger)value).getInt()));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException
  {
    String s = field.getText().trim();
    int v;
    // parseInt rejects "3.0" and anything beyond the int range, so those texts cannot be saved.
    try { v = Integer.parseInt(s); }
    catch(NumberFormatException e) { throw new CannotSaveException("Not an integer: \"" + s + "\""); }
    checkRange(v, cx);
    return BInteger.make(v);
  }

  /**
   * Shared with BFloatFE. The value is a double so that ints and floats are checked the same way.
   */
  static void checkRange(double v, Context cx)
    throws CannotSaveException
  {
    // Without a context there are no bounds.
    if (cx == null) return;
    BObject min = cx.getFacet("min");
    BObject max = cx.getFacet("max");
    // A facet that is missing or not a BNumber is ignored. Both bounds are inclusive, so a value
    // equal to min or max passes.
    if (min instanceof BNumber && v < ((BNumber)min).getDouble())
      throw new CannotSaveException(v + " < min " + min);
    if (max instanceof BNumber && v > ((BNumber)max).getDouble())
      throw new CannotSaveException(v + " > max " + max);
  }

  BTextField field;
}
