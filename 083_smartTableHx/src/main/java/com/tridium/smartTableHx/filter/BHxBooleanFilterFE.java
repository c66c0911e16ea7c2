/*
 * Edits a boolean filter by wrapping its value in a BBoolean and passing it to the boolean field
 * editor under the "value" scope. write and save must use that same scope so the posted field is
 * found again.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BBooleanFilter;
import com.tridium.hx.fieldeditors.BHxBooleanFE;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Field editor for BBooleanFilter.
 *
 */
public class
BHxBooleanFilterFE
  extends BHxFilterFE
{
  protected
  BHxBooleanFilterFE() {}

////////////////////////////////////////////////////////////////
// Widget implementation
////////////////////////////////////////////////////////////////

  public Type
  getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxBooleanFilterFE.class);

  public void
  write(HxOp op)
    throws Exception
  {
    BBooleanFilter  flt = (BBooleanFilter)op.get();
    BBoolean val = BBoolean.make(flt.getValue());
    HxOp valueOp = op.make("value", new OrdTarget(op, val));
    if (!op.canWrite())
        valueOp.setReadonly(true);
    BHxBooleanFE.INSTANCE.write(valueOp);
  }

  public BObject
  save(HxOp op)
    throws Exception
  {
    // Without write permission the filter comes back untouched.
    if (!op.canWrite())
        return op.get() ;
    
    BBooleanFilter  flt = (BBooleanFilter)op.get();

    BValue val = BBoolean.make(flt.getValue());
    OrdTarget target = new OrdTarget(op, val);
    BBoolean newValue = (BBoolean)BHxBooleanFE.INSTANCE.save(op.make("value", target));
    // The filter is set only when the posted value differs, so an unchanged form leaves it
    // unmodified.
    if (!val.equals(newValue))
        flt.setValue(newValue.getBoolean());
    return flt;
  }

  public static final BHxBooleanFilterFE INSTANCE =
    new BHxBooleanFilterFE();
}
