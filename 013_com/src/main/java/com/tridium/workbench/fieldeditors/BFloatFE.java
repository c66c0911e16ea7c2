package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFloatFE edits a BFloat or BDouble in a text field ("nan", "+inf"
 * and "-inf" included); saving checks the context's min/max facets and
 * returns the same kind of number it loaded.
 */
public class BFloatFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloatFE.class);

  public BFloatFE()
  {
    field = new BTextField("", 12);
    linkTo(null, field, BTextEditor.textModified, setModified);
    linkTo(null, field, BTextField.actionPerformed, actionPerformed);
    setContent(field);
  }

  protected void doSetReadonly(boolean readonly) { field.setEditable(!readonly); }

  protected void doLoadValue(BObject value, Context cx)
  {
    // Remembered so that the save returns the same kind of number.
    isDouble = value instanceof BDouble;
    field.setText(value.toString());
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException
  {
    String s = field.getText().trim();
    double v;
    // The words are compared ignoring case, and "inf" without a sign also counts as positive
    // infinity.
    if (s.equalsIgnoreCase("nan")) v = Double.NaN;
    else if (s.equalsIgnoreCase("+inf") || s.equalsIgnoreCase("inf")) v = Double.POSITIVE_INFINITY;
    else if (s.equalsIgnoreCase("-inf")) v = Double.NEGATIVE_INFINITY;
    else
    {
      try { v = Double.parseDouble(s); }
      catch(NumberFormatException e) { throw new CannotSaveException("Not a number: \"" + s + "\""); }
    }
    // The check runs on the double before narrowing. NaN passes both bounds because every
    // comparison with NaN is false.
    BIntegerFE.checkRange(v, cx);
    // The float cast can round, or overflow to infinity after passing the check: 1e39 with no max
    // facet saves as an infinite BFloat.
    return isDouble ? (BObject)BDouble.make(v) : (BObject)BFloat.make((float)v);
  }

  BTextField field;
  boolean isDouble;
}
