/*
 * Unrestricted folder that removes itself from its parent once a removal leaves it with no dynamic
 * properties.
 */
package com.tridium.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUnrestrictedFolder;

public class BTempUnrestrictedFolder
  extends BUnrestrictedFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE;

  // Removes this folder from its parent once its last dynamic property is gone
  public void removed(Property property, BValue value, Context context)
  {
    Property[] props = getDynamicPropertiesArray();
    
    // A null or empty array both count as empty.
    if ((props == null) || (props.length < 1))
    {
      Property p = getPropertyInParent();
      
      // The folder stays when it has no slot in its parent or that slot is frozen, and it is
      // removed only from a BComponent parent.
      if ((p != null) && (!p.isFrozen()))
      {
        BComplex parent = getParent();
        if (parent instanceof BComponent)
        {
          ((BComponent)parent).remove(p, null);
        }
      }
    }
  }

  static 
  { 
    TYPE = Sys.loadType(BTempUnrestrictedFolder.class); 
  }
}
