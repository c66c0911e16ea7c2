/*
 * Stores the property values of a component whose type is synthetic, keeping in a map keyed by
 * slot index only those values that differ from the type's defaults. Reads fall back to the
 * declared default, and a complex default is copied into the map on first read. The typed
 * accessors such as gi and si wrap or unwrap values and route through g and s, while actions go to
 * the synthetic action at that index in the type's slot table.
 */
package com.tridium.sys.schema;

import javax.baja.util.IntHashMap;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

public class SyntheticComponentSlotMap
  extends ComponentSlotMap
{
  public BComplex newBComplexInstance()
  {
    return (BComplex)getType().getInstance();
  }

  /**
   * Returns a fresh map of the same kind, with its own empty value and flag maps.
   */
  public ComplexSlotMap newSlotMapInstance()
  {
    return new SyntheticComponentSlotMap();
  }

  public int getFlags(Slot slot)
  {
    NSlot slot2 = (NSlot)slot;
    try
    {
      // A frozen slot takes its flags from propFlags when an entry exists there, and otherwise
      // from the type's slot at the same index; a dynamic slot carries its own flags.
      if (slot2.isFrozen)
      {
        Integer flags = (Integer)propFlags.get(slot2.index);
        return flags == null
          ? (getType().slots[slot2.index]).flags
          : flags.intValue();
      }
      return slot2.flags;
    }
    catch (RuntimeException e)
    {
      // The printed fields show whether the slot's index and declaring type line up with this
      // instance's type; the exception is then rethrown unchanged.
      System.out.println("ComponentSlotMap.getFlags: " + slot2);
      System.out.println("  instance.type  " + getType());
      System.out.println("  slot.type:     " + slot2.getDeclaringType());
      System.out.println("  slot.index:    " + slot2.index);
      System.out.println("  slot.isFrozen: " + slot2.isFrozen);
      System.out.println("  type.slots.length:        " + getType().slots.length);
      System.out.println("  type.defaultFlags.length: " + getType().defaultFlags.length);
      e.printStackTrace();
      throw e;
    }
  }

  public void setFlags(Slot slot, int value, Context context)
  {
    // no-op
  }

  public BValue g(int index)
  {
    BValue val=(BValue)propValues.get(index);
    if (val==null) {
      // A complex default is not handed out shared: a copy is stored through set, so it becomes
      // this instance's value and the next read finds it in propValues.
      if (((NProperty)getType().slots[index]).value.getType().is(BComplex.TYPE)) {
        BValue defVal=((NProperty)getType().slots[index]).value.newCopy(true);
        set(getType().slots[index].asProperty(),null,null,defVal,(ComplexSlotMap)defVal.asComplex().fw(1),null);
        return defVal;
      }
      else
        return ((NProperty)getType().slots[index]).value;
    } else
      return val;
  }

  public void s(int index, BValue value)
  {
    // A value equivalent to the default is removed instead of stored, but only when the slot's
    // declaring type is not a BComplex type; otherwise it is put into the map.
    if (((NProperty)getType().slots[index]).isEquivalentToDefaultValue(value) && !getType().slots[index].getDeclaringType().is(BComplex.TYPE))
      propValues.remove(index);
    else
      propValues.put(index,value);
  }

  public boolean gb(int index) {
    return ((BBoolean)g(index)).getBoolean();
  }

  public int gi(int index) {
    return ((BInteger)g(index)).getInt();
  }

  public long gj(int index) {
    return ((BLong)g(index)).getLong();
  }

  public float gf(int index) {
    return ((BFloat)g(index)).getFloat();
  }

  public double gd(int index) {
    return ((BDouble)g(index)).getDouble();
  }

  public String gs(int index) {
    return ((BString)g(index)).getString();
  }

  public void sb(int index, boolean val) {
    s(index,BBoolean.make(val));
  }

  public void si(int index, int val) {
    s(index,BInteger.make(val));
  }

  public void sj(int index, long val) {
    s(index,BLong.make(val));
  }

  public void sf(int index, float val) {
    s(index,BFloat.make(val));
  }

  public void sd(int index, double val) {
    s(index,BDouble.make(val));
  }

  public void ss(int index, String val) {
    s(index,BString.make(val));
  }

  public BValue invoke(int index, BComponent target, BValue arg,
                       Context cx)
  {
    return ((NSyntheticAction)getType().slots[index].asAction()).invoke(index, target, arg,cx);
  }

  private final void init()
  {
    propValues= new IntHashMap();
    propFlags= new IntHashMap();
  }

  private IntHashMap propValues;
  private IntHashMap propFlags;

  public SyntheticComponentSlotMap()
  {
    init();
  }

}
