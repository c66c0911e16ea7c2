/*
 * Base type for link knobs. Subclasses report whether they are local or proxy and supply the slot
 * and ord accessors, which toString joins as source slot, target ord and target slot.
 */
package com.tridium.sys.engine;

import javax.baja.sys.Knob;

/**
 * NKnob is used to maintain an internal 
 * representation for a BLink.
 * 
 */
public abstract class NKnob 
  implements Knob
{
  public abstract boolean isLocal();
  public abstract boolean isProxy();
  public abstract void copyFrom(NKnob from);
  
  public String toString() 
  { 
    String x = "???";
    // If the target ord cannot be resolved, the text falls back to "???", giving for example
    // "out->???.in".
    try { x = getTargetOrd() + ""; } catch (Exception e) {}
    
    StringBuffer s = new StringBuffer();
    s.append(getSourceSlotName());
    s.append("->").append(x).append('.');
    s.append(getTargetSlotName());
    return s.toString();
  }

  NKnob(int id) { this.id = id; }
  public final int id;
}
