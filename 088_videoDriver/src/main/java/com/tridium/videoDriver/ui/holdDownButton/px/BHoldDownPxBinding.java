package com.tridium.videoDriver.ui.holdDownButton.px;

import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidgetShell;

/**
 * BHoldDownPxBinding engages the configured slots of the bound component
 * when a hold down button fires its mouse events.
 *
 */

public class BHoldDownPxBinding extends BBinding
{
  
  ////////////////////////////////////////////////////////////////
  // Property: onMouseDown
  ////////////////////////////////////////////////////////////////
  
  public static final Property onMouseDown = newProperty(0, new BHoldDownPxButtonSlotInfo(), null);
  
  /**
   * Get the onMouseDown property.
   * @see com.tridium.videoDriver.ui.holdDownButton.px.BHoldDownPxBinding#onMouseDown
   */
  public BHoldDownPxButtonSlotInfo getOnMouseDown() { return (BHoldDownPxButtonSlotInfo)get(onMouseDown); }
  
  /**
   * Set the onMouseDown property.
   * @see com.tridium.videoDriver.ui.holdDownButton.px.BHoldDownPxBinding#onMouseDown
   */
  public void setOnMouseDown(BHoldDownPxButtonSlotInfo v) { set(onMouseDown, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property: onMouseRelease
  ////////////////////////////////////////////////////////////////
  
  public static final Property onMouseRelease = newProperty(0, new BHoldDownPxButtonSlotInfo(), null);
  
  /**
   * Get the onMouseRelease property.
   * @see com.tridium.videoDriver.ui.holdDownButton.px.BHoldDownPxBinding#onMouseRelease
   */
  public BHoldDownPxButtonSlotInfo getOnMouseRelease() { return (BHoldDownPxButtonSlotInfo)get(onMouseRelease); }
  
  /**
   * Set the onMouseRelease property.
   * @see com.tridium.videoDriver.ui.holdDownButton.px.BHoldDownPxBinding#onMouseRelease
   */
  public void setOnMouseRelease(BHoldDownPxButtonSlotInfo v) { set(onMouseRelease, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BHoldDownPxBinding.class);
  
  /**
   * Get the TYPE for this instance
   */
  public Type getType() { return TYPE; }
  
  /**
   * Engage the onMouseDown slot if the event is a mouseDown.
   * Engage the onMouseRelease slot if the event is a mouseRelease.
   * These events are fired by the BHoldDownPxButton.
   */
  public boolean firedOnWidget(Topic topic, BValue value, Context context)
  {
    // Events are matched by identity against the shared constants, so an equal string built
    // elsewhere falls through to the default handling.
    if (value == BHoldDownPxButton.MOUSE_DOWN_EVENT)
      {
        engageMouseDownSlot();
        // Returning true marks the event as handled, so the base binding does not process it as
        // well.
        return true;
      }
    if (value == BHoldDownPxButton.MOUSE_RELEASE_EVENT)
    {
      engageMouseReleaseSlot();
      return true;
    }

    return super.firedOnWidget(topic, value, context);
  }

  /**
   * Repaint all shells when a property has changed.
   */
  public void changed(Property property, Context context)
  {
    // Any property change, not just the two slot infos, repaints every open shell.
    BWidgetShell[] shells = UiEnv.app.getShells();
    for(int i=0; i < shells.length; i++)
      shells[i].repaint();
  }

  /**
   * Resolve and engage the onMouseDown Props
   */
  protected void engageMouseDownSlot()
  {
    // Any failure while resolving the slot ord, including an unbound or non-component target, is
    // swallowed and the press is ignored.
    Slot slot = null;
    try
      {
        slot = resolveSlotOrd(getOnMouseDown().getSlot());
      }
    catch(Exception e)
      {
        slot = null;
      }
    
    if (slot != null)
      {
        BValue value = getOnMouseDown().getValue();
        // A component target supports action, topic and property slots; a plain complex supports
        // only properties; any other target is silently skipped.
        BObject object = get();
        if (object instanceof BComponent)
          engageSlotOnComponent(slot, value, (BComponent)object);
        else if (object instanceof BComplex)
          engageSlotOnComplex(slot, value, (BComplex)object);
      }
  }

  /**
   * Resolve and engage the onMouseRelease Props
   */
  protected void engageMouseReleaseSlot()
  {
    Slot slot = null;
    try
      {
        slot = resolveSlotOrd(getOnMouseRelease().getSlot());
      }
    catch(Exception e)
      {
        slot = null;
      }
    
    if (slot != null)
      {
        BValue value = getOnMouseRelease().getValue();
        BObject object = get();
        if (object instanceof BComponent)
          engageSlotOnComponent(slot, value, (BComponent)object);
        else if (object instanceof BComplex)
          engageSlotOnComplex(slot, value, (BComplex)object);
      }
  }
  
  /**
   * Return the slot the given slot name resolves to,
   * relative to the bound component.
   */
  protected Slot resolveSlotOrd(String slot)
  {
    // The cast assumes the bound object is a component; otherwise the ClassCastException is caught
    // by the engage methods.
    BComponent component = (BComponent)get();
    
    // The slot name is appended to the component's slot path with exactly one separating slash, so
    // "a" and "/a" resolve alike.
    BOrd order = BOrd.make(component.getSlotPathOrd()+ (slot.startsWith("/")? slot:("/" + slot)));

    return order.resolve(get()).getSlotInComponent();
  }

  /**
   * Engage the target slot on the BComponent passed in.
   */
  protected void engageSlotOnComponent(Slot slot, BValue value, BComponent comp)
  {
    // The configured value is passed unchanged as the action argument, event value or new property
    // value; a mismatch with the slot's type fails inside the call.
    if (slot.isAction())
      {
        comp.invoke((Action)slot, value);
      }
    else if (slot.isTopic())
      {
        comp.fire((Topic)slot, value);
      }
    else if (slot.isProperty())
      {
        comp.set((Property)slot, value);
      }
    else
      {
        throw new BajaRuntimeException("Target Component: Only action, topic, or property slots are supported in BHoldDownPxBinding.");
      }
  }

  /**
   * Engage the target slot on the BComplex passed in.
   */
  protected void engageSlotOnComplex(Slot slot, BValue value, BComplex comp)
  {
    if (slot.isProperty())
      {
        comp.set((Property)slot, value);
      }
    else
      {
        throw new BajaRuntimeException("Target NON Component: Only topic slots are supported in BHoldDownPxBinding.");
      }
  }

  
}
