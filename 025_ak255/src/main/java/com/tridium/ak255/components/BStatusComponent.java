package com.tridium.ak255.components;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusComponent is the base class for all components in the BAK255 Driver.
 * It simply has a status property, and keeps descendant status components
 * in sync by propogating the status property to all children.
 **/
public class BStatusComponent
        extends BComponent
        implements BIStatus {


   /**
    * The status starts as BStatus.make(0), which means no status bits are set.
    */
   public static final Property status = newProperty(11, BStatus.make(0), null);

    public BStatus getStatus() { return (BStatus)get(status);  }
    public void setStatus(BStatus c) { set(BStatusComponent.status, c, null); }


   public static final Type TYPE;
   static Class statusComponentClass;
   static Class statusValueClass;
   static {
        // The class is looked up once and cached in a static field that changed and
        // isChildSubscribed reuse, so later calls skip Class.forName.
        Class c = statusComponentClass;
        if (c == null) {

            c = loadClass("[Lcom.tridium.ak255.components.BStatusComponent;", false);
            statusComponentClass = c;
        }

        TYPE = Sys.loadType(c);
   }

   public Type getType() { return TYPE; }

 /**
  *  Get pollable parent and return it. Return null if none.
  */
 public BStatusPollableComponent getPollableParent()
      {
        BComplex parent = getParent();

        // This walks every ancestor up to the root and returns the nearest pollable one, which may
        // be this component's own direct parent.
        while(parent != null)
          {
            if(parent instanceof BStatusPollableComponent)
              return (BStatusPollableComponent)parent;

            parent = parent.getParent();
          }

        return null;
      }


  /**
   *  Get parent of given type
    */
  public BComplex getParent(Type type)
  {
    BComplex parent = getParent();

    while(parent != null)
    {
      if(parent.getType().is(type))
        return parent;

      parent = parent.getParent();
    }

    return null;
  }

 /**
  *  Get parent device and return it. Return null if none.
  */
 public com.tridium.ak255.BAk255Device getDevice()
   {
     BComplex parent = getParent();

     while(parent != null)
      {
        if(parent instanceof com.tridium.ak255.BAk255Device)
          return (com.tridium.ak255.BAk255Device)parent;

        parent = parent.getParent();
      }

     return null;
   }

  /**
   *  Get parent network and return it. Return null if none.
   */
  public com.tridium.ak255.BAk255Network getNetwork()
    {
      try
      {
        // If no device ancestor exists, getDevice returns null and the resulting exception is
        // swallowed, so callers get null instead of an error.
        return (com.tridium.ak255.BAk255Network)getDevice().getNetwork();
      }
      catch(Exception e)
      {
        return null;
      }
    }


    /**
   * We intercept changes to the status property, and propogate
   * the setting to all descendant status components.
   **/
  public void changed(Property prop, Context context)
  {
    // Only a status change triggers propagation. Each child's own changed then recurses, so the
    // whole subtree of status components is updated.
    if (prop.equals(status))
    {
         Class valueClass = statusValueClass;
         if (valueClass == null) {

            valueClass = loadClass("[Ljavax.baja.status.BStatusValue;", false);
            statusValueClass = valueClass;
         }

        // Direct BStatusValue children take only the down, fault and disabled flags. Their other
        // status bits are left unchanged.
        BStatusValue[] v = (BStatusValue[])getChildren(valueClass);
        for(int i=0; i<v.length; ++i)
        {
          v[i].setStatusDown(getStatus().isDown());
          v[i].setStatusFault(getStatus().isFault());
          v[i].setStatusDisabled(getStatus().isDisabled());
        }

        Class componentClass = statusComponentClass;
        if (componentClass == null) {

            componentClass = loadClass("[Lcom.tridium.ak255.components.BStatusComponent;", false);
            statusComponentClass = componentClass;
        }

        BStatusComponent[] c = (BStatusComponent[])getChildren(componentClass);
        for(int i=0; i<c.length; ++i)
        {
          // The mask keeps the low three status bits of this component before they are merged into
          // each child's status. For example, if this status has bits 0x0F, then 0x07 is passed
          // on.
          int newBits = getStatus().getBits() & 7;
          c[i].setStatus(BStatus.make(c[i].getStatus(), newBits));
        }
    }
    // The superclass is still notified for every property, including status.
    super.changed(prop, context);
  }


   /**
    * Load a class from its array descriptor name. Unless keepArray is set,
    * the component type of the array class is returned.
    */
   static Class loadClass(String name, boolean keepArray) {
      try {
         Class c = Class.forName(name);
         if (!keepArray) {
            c = c.getComponentType();
         }

         return c;
      } catch (ClassNotFoundException e) {
         String message = e.getMessage();
         throw new NoClassDefFoundError(message);
      }
   }
}
