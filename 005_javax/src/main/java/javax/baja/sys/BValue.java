package javax.baja.sys;

import com.tridium.sys.schema.ComplexSlotMap;

import javax.baja.space.BComponentSpace;

/**
 * BValue is the base class for BSimple, BComplex, and BFacets.
 * A BValue is a BObject which may be a property value on
 * a component (that is see Property.getStaticValue()).
 * Not all BObject's are BValues, ex componentspace, worksheet.
 *
 */
public abstract class BValue extends BObject
{ 

  BValue() {}

  public abstract BValue newCopy();  
  public abstract BValue newCopy(boolean useDefaultsOnClones);
  public abstract BValue newCopy(CopyHints hints);
  
  /**
   * Copies a batch of values under one copy serial number. All component entries must belong to a
   * single space so that its load callbacks can take over the whole batch.
   */
  public static BValue[] newCopy(BValue[] v, CopyHints hints)                         
  {                 
    // if all components
    BComponentSpace cs = null;
    for (int i=0; i<v.length; ++i)                                
    {                                           
      if (v[i] instanceof BComponent)                               
      {               
        BComponent c = (BComponent)v[i];                                            
        BComponentSpace acs = c.getComponentSpace();
        // Components without a space give a null acs, which also counts as a mismatch against an
        // earlier space.
        if (cs != null && cs != acs)
          throw new IllegalArgumentException("Components must be in same space");
        cs = acs;
      }                                                             
    }
    if (cs != null)
    {
      BValue[] overrides = cs.getLoadCallbacks().newCopy(v, hints);
      // A null return from the callbacks means they do not handle the copy, so each value is
      // cloned normally.
      if (overrides != null) return overrides;
    }

    // use one copySerialNum for all the values
    int copySerialNum = copySerialNum();

    // clone each of the properties
    BValue[] copies = new BValue[v.length];
    for (int i=0; i<v.length; ++i)                                
      copies[i] = ComplexSlotMap.newCopy(v[i], hints, copySerialNum);

    return copies;
  }
                                    
  // copy serial number support
  static int copySerialNum()
  {
    // Under the lock, the increment gives every batch a distinct number even across threads.
    synchronized(copySerialNumLock) { return ++copySerialNum; }
  }  
  private static Object copySerialNumLock = new Object();
  private static int copySerialNum = 0;
    
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValue.class);

  
  ////////////////////////////////////////////////////////////////
  // Schema
  ////////////////////////////////////////////////////////////////

  ComplexSlotMap getSlotMap() { return null; }
}
