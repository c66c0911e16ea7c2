/*
 * Holds the knobs for one source slot in an array where only the first size entries are in use.
 * propagate pushes a value through the enabled link of each knob. Errors are logged per link, so
 * one failure does not stop the others.
 */
package com.tridium.sys.engine;

import com.tridium.sys.schema.NSlot;

import java.util.ArrayList;

import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;

/**
 * SlotKnobs represents a component slot that 
 * is a link source... it contains a packed array
 * of Knob instances.
 *
 */
public final class SlotKnobs
{
  public final void propagate(BValue v)
  { 
    for(int i = 0; i < size; ++i)
    {
      BLink l = null;
      try
      {
        // Knobs without a link, such as a ProxyKnob whose getLink returns null, are skipped.
        l = knobs[i].getLink();
        if(l != null && l.isEnabled())
        {
          l.propagate(v);
        }
      }
      catch(ActionInvokeException ex)
      {
        // For an invoke failure, the wrapped cause is logged rather than the wrapper exception.
        EngineManager.log.error("Link propogate: " + l, ex.getCause());
      }
      catch(Throwable ex)
      {
        EngineManager.log.error("Link propogate: " + l, ex);
      }
    }
  }
  
  /**
   * Linear search by id that returns the first match, or null when none is found.
   */
  public final NKnob get(int id)
  {
    for(int i = 0; i < size; ++i)
    {
      if(knobs[i].id == id) 
      {
        return knobs[i];
      }
    }
    
    return null;
  }
  
  public final NKnob[] list()
  {
    // The copy holds only the used entries, so its length equals size.
    NKnob tmp[] = new NKnob[size];
    System.arraycopy(knobs, 0, tmp, 0, size);
    
    return tmp;
  }

  public final void appendTo(ArrayList list)
  {
    for(int i = 0; i < size; ++i)
    {
      list.add(knobs[i]);
    }
  }
  
  public final void add(NKnob knob)
  {
    // Capacity doubles with a minimum of 4. The first add after the empty constructor allocates 4,
    // and a fifth add grows the array to 8.
    if(size >= knobs.length)
    {
      int len = Math.max(size * 2, 4);
      NKnob tmp[] = new NKnob[len];
      System.arraycopy(knobs, 0, tmp, 0, knobs.length);

      knobs = tmp;
    }

    knobs[size++] = knob;
  }

  /**
   * Matches by identity and removes only the first occurrence. Later entries shift left, so their
   * order is preserved.
   */
  public final void remove(NKnob knob)
  {
    for(int i = 0; i < size; ++i)
    {
      if(knobs[i] == knob)
      {
        if(i < knobs.length) 
        {
          System.arraycopy(knobs, i + 1, knobs, i, knobs.length - i - 1);
        }
        knobs[size - 1] = null;
        size--;
        return;
      }
    }
  }

  public SlotKnobs(BComponent comp, NSlot slot, NKnob knob)
  {
    this(comp, slot);    
    this.knobs = new NKnob[] { knob };
    this.size  = 1;
  }

  public SlotKnobs(BComponent comp, NSlot slot)
  {
    this.sourceComponent = comp;
    this.sourceSlot      = slot;
    
    // A shared zero-length array, replaced on the first add because length 0 triggers growth.
    this.knobs = noKnobs;
  }

  private static final NKnob noKnobs[] = new NKnob[0];
  public final BComponent sourceComponent;
  public final NSlot sourceSlot;
  
  public NKnob knobs[];
  public int size;
}
