/*
 * Holds one named, typed value in a presentation document, along with the slot paths it is bound
 * to. apply resolves each target path against a root component and writes the value, or a
 * caller-supplied alternate, into each target's property. The resolved targets are cached after
 * the first apply. Later calls reuse that cache even if they pass a different root, until
 * setTargets clears it.
 */
package javax.baja.ui.px;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

/**
 * PxProperty models a property for the XML file format which
 * persists presentation documents (.px files).
 */
public class PxProperty
{

////////////////////////////////////////////////////////////////
// PxProperty
////////////////////////////////////////////////////////////////

  /**
   * Apply this property to the target slot(s) in
   * given root component.
   */
  public void apply(BComponent root)
  {
    apply(root, null);
  }

  /**
   * A non-null altValue is written in place of the stored value for this call only. The stored
   * value stays unchanged.
   */
  public void apply(BComponent root, BValue altValue)
  {
    if (resolved == null)
    {
      // Resolution runs only when the cache is empty, so each path in targets is resolved once,
      // into the matching index.
      resolved = new OrdTarget[targets.length];
      for(int i=0; i<resolved.length; ++i)
        resolved[i] = BOrd.make(targets[i]).resolve(root);
    }

    for(int i=0; i<resolved.length; ++i)
    {
      // Picking the value inside the loop gives every target the same value, because altValue and
      // value do not change during the loop.
      BValue setVal = (altValue != null) ? altValue : value;
      // The resolved slot is cast to Property, so each target path must end at a property slot, or
      // a ClassCastException is thrown.
      resolved[i].getComponent().set((Property)resolved[i].getSlotInComponent(), setVal);
    }
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public BTypeSpec getTypeSpec() { return type; }

  public BValue getValue() { return value; }
  public void setValue(BValue val) { this.value = val; }

  public SlotPath[] getTargets() { return targets; }
  /**
   * Setting resolved to null makes the next apply resolve the new paths instead of writing to the
   * old targets.
   */
  public void setTargets(SlotPath[] t) { this.targets = t; this.resolved = null; }

  public String toString()
  {
    return new StringBuffer()
      .append("PxProperty[")
      .append("name:").append(name).append(',')
      .append("type:").append(type).append(',')
      .append("value:").append(value).append(',')
      .append("targets:").append(new Array(targets))
      .append(']').toString();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public PxProperty(String name, BTypeSpec type, BValue value,
                    SlotPath[] targets)
  {
    this.name    = name;
    this.type    = type;
    this.value   = value;
    this.targets = targets;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String name;
  private BTypeSpec type;
  private BValue value;
  private SlotPath[] targets;
  /**
   * Holds the cached resolutions of targets, index for index. It is null until the first apply,
   * and again after setTargets.
   */
  private OrdTarget[] resolved;

}
