package com.tridium.workbench.ord;

import javax.baja.sys.BObject;
import javax.baja.sys.Slot;

/**
 * A RefFilter can be used to determine if there are any
 * restrictions on the accessability of references.
 */
public interface RefFilter
{
  /**
   * Decides whether a child slot of an object is offered as a reference.
   */
  boolean accept(BObject object, Slot slot);
  
  RefFilter all = new RefFilter()
    {
      public boolean accept(BObject object, Slot slot) { return true; }
    };

  /**
   * Accepts property slots only, so actions and topics are excluded. A null slot is rejected.
   */
  RefFilter objects = new RefFilter()
    {
      public boolean accept(BObject object, Slot slot) 
      {
        return slot != null && slot.isProperty();
      }
    };

  /**
   * Accepts property slots whose current value is a component.
   */
  RefFilter components = new RefFilter()
    {
      public boolean accept(BObject object, Slot slot)
      {
        return slot != null && object != null && slot.isProperty() && 
          object.asComplex().get(slot.asProperty()).isComponent();
      }
    };
}
