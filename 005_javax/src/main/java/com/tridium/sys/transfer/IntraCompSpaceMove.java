/*
 * Moves existing components to a new parent in the same component space instead of copying them.
 * transfer runs the inherited preparation steps, then move checks every value first, removes them
 * all from the source parent in one transaction and re-adds them under the target in a second one,
 * using the names from name(). Links across the target's whole space are then activated again.
 */
package com.tridium.sys.transfer;

import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Property;

public class IntraCompSpaceMove extends CompToComp
{
  public TransferResult transfer() throws Exception
  {
    init();
    copySource = false;
    load();
    name();
    annotate();
    move();
    reactiveLinks();
    return makeResult();
  }

  protected void move() throws Exception
  {
    BComponent src = sourceParent;
    BComponent dst = target.asComponent();

    BObject[] src_kids = sourceValues;
    int size = src_kids.length;
    int[] flags = new int[size];
    Property[] slots = new Property[size];
    for(int i=0; i < size; ++i)
    {
      // Only complex values have a parent property to detach, so a simple value aborts the move
      // before anything changes.
      if (!src_kids[i].isComplex())
        throw new LocalizableException(
          "baja", "CannotMoveSimples");

      BComplex cx = (BComplex)src_kids[i];
      Property slot = cx.getPropertyInParent();
      if (slot.isFrozen())
      {
        throw new LocalizableException(
          "baja", "CannotMoveFrozen",
          new Object[] { cx.getDisplayName(slot, context) });
      }
      slots[i] = slot;
      flags[i] = src.getFlags(slot);
    }

    // make sure the target isn't me and target isn't under me
    String selfPath = dst.getSlotPath().toString();
    for(int i = 0; i < size; ++i)
    {
      if (src_kids[i].isComponent())
      {
        String childPath = src_kids[i].asComponent().getSlotPath().toString();
        // The trailing slash makes this a true ancestor test: moving /a into /a/b is refused, but
        // moving /a into /ab is allowed.
        if (selfPath.equals(childPath) || selfPath.startsWith(childPath+'/'))
          throw new LocalizableException(
            "baja", "CannotMoveUnderSelf");
      }
    }

    // ensure there are no name collisions
    ComponentSlotMap map = (ComponentSlotMap)dst.fw(1);
    // Every name is checked before any removal, so a collision throws while the source is still
    // intact.
    for(int i=0; i<size; ++i)
      map.checkAdd(insertNames[i], flags[i], (BValue)src_kids[i], BFacets.NULL, context);

    // remove from original parent without removing links
    Context delCx = Transaction.start(src, new BasicContext(context, BFacets.make("niagaraRemoveLinks", BBoolean.FALSE)));
    for(int i=0; i<size; ++i) src.remove(slots[i], delCx);
    Transaction.end(src, delCx);

	
    // add to new parent
    Context addCx = Transaction.start(dst, context);
    // The same instances are re-added with the flags they had in the source.
    for(int i=0; i<size; ++i) dst.add(insertNames[i], (BComplex)src_kids[i], flags[i], addCx);
    Transaction.end(dst, addCx);
  }

  protected void reactiveLinks()
  {
    // Activation starts at the space root, not at the moved subtree.
    BComponent rootComp = target.asComponent().getComponentSpace().getRootComponent();
    EngineUtil.activateLinks(rootComp);
  }

}
