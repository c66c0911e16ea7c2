package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;

/**
 * ProxyKnob is used to represent a non existent
 * link during the loading process and until an
 * unload totally fiunalizes all links.  A proxy
 * can be reused for subsequent load attempts as 
 * soon as the real link has been unregistered from
 * the EngineManager.
 * 
 */
public final class ProxyKnob
  extends NKnob
{  
  public final boolean isLocal()
  {
    return false;
  }
  
  public final boolean isProxy()
  {
    return true;
  }
  
  /**
   * A proxy has no real link, so link, target component and target slot are null.
   * SlotKnobs.propagate skips it because getLink is null.
   */
  public final BLink getLink()
  {
    return null;
  }
  
  public final BOrd getTargetOrd()
  {
    return targetOrd;
  }
  
  public final BComponent getTargetComponent()
  {
    return null;
  }
  
  public final String getTargetSlotName()
  {
    return targetSlot;
  }
  
  public final Slot getTargetSlot()
  {
    return null;
  }

  public final BOrd getSourceOrd()
  {
    // Requires a non-null source component.
    return source.getOrdInSpace();
  }
  
  public final BComponent getSourceComponent()
  {
    return source;
  }
  
  public final String getSourceSlotName()
  {
    return sourceSlot.getName();
  }
  
  public final Slot getSourceSlot()
  {
    return sourceSlot;
  }
  
  /**
   * Copies only the target ord and slot name; the source stays. A non-proxy argument fails the
   * cast, and the exception is printed and swallowed with fields unchanged.
   */
  public final void copyFrom(NKnob from)
  {
    try
    {
      ProxyKnob pk = (ProxyKnob)from;
      this.targetOrd = pk.targetOrd;
      this.targetSlot = pk.targetSlot;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The id is supplied by the caller, unlike LocalKnob's counter.
   */
  public ProxyKnob(int id, BComponent source, Slot sourceSlot, BOrd targetOrd, String targetSlot)
  {                                         
    super(id);
    this.source     = source;
    this.sourceSlot = sourceSlot;
    this.targetOrd  = targetOrd;
    this.targetSlot = targetSlot;
  }

  BComponent source;
  Slot sourceSlot;
  
  BOrd targetOrd;
  String targetSlot;

}
