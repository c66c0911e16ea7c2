/*
 * Holds the per-instance property values of a synthetic complex. Only values that differ from
 * their property's default are stored, in a map keyed by slot index; absent entries fall back to
 * the type's NProperty default. The typed getters and setters are thin wrappers over g and s.
 * Actions are forwarded to the type's NSyntheticAction at that index.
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

/**
 * SyntheticComplexSlotMap stores the property values and flags
 * of a synthetic complex instance.
 * 
 */
public class SyntheticComplexSlotMap extends ComplexSlotMap
{
  public BComplex newBComplexInstance()
  {
    ComplexType type = this.getType();
    // On a synthetic type this yields a fresh object from the type class.
    return (BComplex) type.getInstance();
  }
  
  public ComplexSlotMap newSlotMapInstance()
  {
    return new SyntheticComplexSlotMap();
  }
  
  public int getFlags(Slot slot)
  {
    NSlot nslot = (NSlot)slot;
    try
    {
      // A frozen slot's flags come from a per-index override if present, otherwise from the type's
      // slot table. A dynamic slot carries its own flags.
      if (nslot.isFrozen)
      {
        Integer i = (Integer)propFlags.get(nslot.index);
        if (i == null)
          return getType().slots[nslot.index].flags;
        else
          return i.intValue(); 
      }
      else
        return nslot.flags;
    }
    catch (RuntimeException e)
    {
      // Diagnostics go to stdout, and the exception is then rethrown unchanged.
      System.out.println("ComponentSlotMap.getFlags: " +nslot);
      System.out.println("  instance.type  " +this.getType());
      System.out.println("  slot.type:     " +nslot.getDeclaringType());
      System.out.println("  slot.index:    " +nslot.index);
      System.out.println("  slot.isFrozen: " +nslot.isFrozen);
      System.out.println("  type.slots.length:        " +getType().slots.length);
      System.out.println("  type.defaultFlags.length: " +getType().defaultFlags.length);
      e.printStackTrace();
      throw e;
    }
  }
  
  public void setFlags(Slot slot,int flags,Context context)
  {
    
  }
 
////////////////////////////////////////////////////////////////
// Property data management
////////////////////////////////////////////////////////////////
  public BValue g(int index)
  {
    // A missing entry means the property still holds its default.
    BValue value = (BValue) propValues.get(index);
    
    if (value == null)
    {
      if (((NProperty)this.getType().slots[index]).value.getType().is(BComplex.TYPE))
      {
        // A complex default is not handed out directly. A deep copy is made and passed to set
        // together with the copy's own slot map, so the caller gets its own instance.
        value = ((NProperty)this.getType().slots[index]).value.newCopy(true);
        this.set(this.getType().slots[index].asProperty(), null, null, value, (ComplexSlotMap)value.asComplex().fw(1), null);
        return value;
      }
      else
      {
        // Non-complex defaults are returned as the shared default object.
        return ((NProperty)this.getType().slots[index]).value;
      }
    }
    else
    {
      return value;
    } 
  }
  
  public void s(int index,BValue value)
  {    
    // Writing a value equivalent to the default removes the entry, so the map stays sparse and
    // later reads fall back to the default.
    if (((NProperty)this.getType().slots[index]).isEquivalentToDefaultValue(value))
    {
      propValues.remove(index);
    }
    else
    {
      propValues.put(index, value);
    }
  }
  
  public boolean gb(int index)
  {
    // Each typed getter casts the stored or default value, so a property of another value type
    // throws ClassCastException.
    return ((BBoolean) g(index)).getBoolean();
  }
  
  public int gi(int index)
  {
    return ((BInteger) g(index)).getInt();
  }
  public long gj(int index)
  {
    return ((BLong) g(index)).getLong();
  } 
  public float gf(int index)
  {
    return ((BFloat) g(index)).getFloat();
  }
  public double gd(int index)
  {
    return ((BDouble) g(index)).getDouble();
  }
  public String gs(int index)
  {
    return ((BString) g(index)).getString();
  }
  
  public void sb(int index, boolean x)
  {
    s(index, BBoolean.make(x));
  }
  
  public void si(int index, int x)
  {
    s(index, BInteger.make(x));
  }  
  public void sj(int index, long x)
  {
    s(index, BLong.make(x));
  }
  public void sf(int index, float x)
  {
    s(index, BFloat.make(x));
  }
  public void sd(int index, double x)
  {
    s(index, BDouble.make(x));
  }
  public void ss(int index, String x)
  {
    s(index, BString.make(x));
  }

  public BValue invoke(int index, BComponent target, BValue arg, Context cx)
  {
    // The slot at the index is expected to be an NSyntheticAction; the index is passed along to
    // its invoke.
    return ((NSyntheticAction) this.getType().slots[index].asAction()).invoke(index, target, arg, cx);
  }
  
  private final void initState()
  {
    // Both maps start empty, so every property begins at its type's default.
    propValues  = new IntHashMap();   
    propFlags   = new IntHashMap();
  }
  
////////////////////////////////////////////////////////////////
// state
////////////////////////////////////////////////////////////////

  private IntHashMap propValues;
  private IntHashMap propFlags;
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public SyntheticComplexSlotMap()
  {
    initState();
  }
}
