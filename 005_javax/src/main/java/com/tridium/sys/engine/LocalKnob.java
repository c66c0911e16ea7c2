/*
 * Wraps a BLink that belongs to a local component. Every source and target accessor reads straight
 * from the link, and the target ord is derived from the target component's ord in space rather
 * than stored. isLocal reports true and isProxy false. Each instance takes the next value of a
 * static counter, starting at 0, as its id.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;

/**
 * LocalKnob is used to represent a real
 * link on a local Component within the EngineManager.
 * 
 */
public final class LocalKnob
    extends NKnob
{
    public final boolean isLocal()
    {
        return true;
    }
    
    public final boolean isProxy()
    {
        return false;
    }
    
    public final void copyFrom(NKnob x)
    {
        Thread.dumpStack();
    }
    
    public final BLink getLink()
    {
        return link;
    }
    
    public final BOrd getTargetOrd()
    {
        return link.getTargetComponent().getOrdInSpace();
    }
    
    public final BComponent getTargetComponent()
    {
        return link.getTargetComponent();
    }
    
    public final String getTargetSlotName()
    {
        return link.getTargetSlotName();
    }
    
    public final Slot getTargetSlot()
    {
        return link.getTargetSlot();
    }
    
    public final BOrd getSourceOrd()
    {
        return link.getSourceOrd();
    }
    
    public final BComponent getSourceComponent()
    {
        return link.getSourceComponent();
    }
    
    public final String getSourceSlotName()
    {
        return link.getSourceSlotName();
    }
    
    public final Slot getSourceSlot()
    {
        return link.getSourceSlot();
    }
    
    public LocalKnob(BLink link)
    {
        super(idCounter++);
        this.link = link;
    }
    
    public final BLink link;
    private static int idCounter = 0;
}
