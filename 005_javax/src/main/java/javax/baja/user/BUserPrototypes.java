package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BUserPrototypes holds, under the user service, the BUser prototypes
 * that users synchronized from other stations are made from, one per
 * prototype name; the default prototype serves users whose prototype
 * is missing.
 */
public class BUserPrototypes
  extends BComponent
{
  public static final Property defaultPrototype = newProperty(0, new BUser(), null);
  public BUser getDefaultPrototype() { return (BUser)get(defaultPrototype); }
  public void setDefaultPrototype(BUser v) { set(defaultPrototype, v, null); }

  /**
   * Fired with a BUserEvent when a prototype is removed.
   */
  public static final Topic userEvent = newTopic(0, null);
  public void fireUserEvent(BUserEvent v) { fire(userEvent, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypes.class);

  /**
   * Get the names of the prototypes.
   */
  public String[] getPrototypeNames()
  {
    // One name per BUser child, in child order. Each name is the child's slot name.
    BUser[] protos = (BUser[])getChildren(BUser.class);
    String[] names = new String[protos.length];
    for (int i=0; i<protos.length; ++i) names[i] = protos[i].getName();
    return names;
  }

  /**
   * Fires only while running and only when the removed slot held a BUser. Other children, and
   * removals before the component runs, fire nothing. The event carries the slot name.
   */
  public void removed(Property property, BValue oldValue, Context context)
  {
    if (isRunning() && oldValue instanceof BUser)
      fireUserEvent(new BUserEvent(BUserEvent.USER_REMOVED, property.getName()));
  }
}
