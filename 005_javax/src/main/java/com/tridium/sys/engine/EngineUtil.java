/*
 * Wraps each engine callback to a component (action invocation, event firing, link activation and
 * deactivation, and the lifecycle notifications) so that any Throwable it raises is logged to the
 * shared engine log instead of propagating. EngineManager's tree walks call these helpers once per
 * component, so one failing component does not abort the walk over its siblings or kill the engine
 * thread. activateLinks and deactivateLinks here recurse into child components themselves, unlike
 * the per-component versions in EngineManager, and they send no lifecycle callbacks.
 */
package com.tridium.sys.engine;

import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.log.Log;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

public final class EngineUtil {
  // Logging
  public static final Log log = EngineManager.log;

/**
 * Invoke an action.
 */
public static final void invoke(BComponent component, Action action, BValue arg, Context cx) {
  try {
    component.invoke(action, arg, cx);
  }
  catch (ActionInvokeException e) {
    // For an ActionInvokeException, the cause is logged instead of the wrapper, so the log shows
    // the action's own failure.
    log.error("Action failed: " + action, e.getCause());
  }
  catch (Throwable e) {
    log.error("Action failed: " + action, e);
  }
}

/**
 * Invoke an action, with asyncCoalesce flag set to true.
 */
public static final void doInvoke(BComponent component, Action action, BValue arg, Context cx) {
  // Unlike invoke, this goes through the component's slot map with the final flag true.
  // EngineManager.checkAsyncActions calls it for each dequeued entry, passing a null context.
  try {
    ((ComponentSlotMap)component.fw(1)).invoke(action, arg, cx, true);
  }
  catch (ActionInvokeException e) {
    log.error("Action failed: " + action, e.getCause());
  }
  catch (Throwable e) {
    log.error("Action failed: " + action, e);
  }
}

/**
 * Fire an event.
 */
public static final void fire(BComponent component, Topic topic, BValue event) {
  try {
    component.fire(topic, event);
  }
  catch (Throwable e) {
    log.error("Topic failed: " + topic, e);
  }
}

/**
 * Activate a link.
 */
public static final void activate(BLink link)
{
  try
  {
    // don't activate disabled links
    if (link.isEnabled())
      link.activate();
  }
  catch (UnresolvedException e)
  {
    // An unresolved link logs only its message, with no stack trace. Any other failure logs the
    // full trace.
    log.error("Cannot activate link \"" + toString(link) + "\": " + e.getMessage());
  }
  catch (Throwable e)
  {
    log.error("Cannot activate link \"" + toString(link) + '"', e);
  }
}

/**
 * Deactivate a link.
 */
public static final void deactivate(BLink link)
{
  try
  {
    // even if link is disabled, make sure it is deactivated
    if (link.isActive())
      link.deactivate();
  }
  catch (Throwable e)
  {
    // Deactivation failures are logged and swallowed, so stop() still goes on to send the stopped
    // callbacks and visit children.
    log.error("Cannot deactivate link \"" + toString(link) + '"', e);
  }
}

/**
 * Send BObject.started()
 */
public static final void started(BComponent comp) {
  try {
    comp.fw(11, null, null, null, null);
    comp.started();
  }  catch (Throwable e) {
    log.error("Cannot start component: " + toString(comp), e);
  }
}

/**
 * Send BObject.stopped()
 */
public static final void stopped(BComponent comp)
{
  try
  {
    comp.fw(12, null, null, null, null);
    comp.stopped();
  }
  catch (Throwable e)
  {
    log.error("Cannot stop component: " + toString(comp), e);
  }
}

/**
 * Send BObject.descendantsStarted()
 */
public static final void descendantsStarted(BComponent comp)
{
  try
  {
    comp.fw(13, null, null, null, null);
    comp.descendantsStarted();
  }
  catch (Throwable e)
  {
    log.error("Cannot start component: " + toString(comp), e);
  }
}

/**
 * Send BObject.descendantsStopped()
 */
public static final void descendantsStopped(BComponent comp)
{
  try
  {
    comp.fw(14, null, null, null, null);
    comp.descendantsStopped();
  }
  catch (Throwable e)
  {
    log.error("Cannot stop component: " + toString(comp), e);
  }
}


/**
 * Send BObject.stationStarted()
 */
public static final void stationStarted(BComponent comp)
{
  try
  {
    comp.fw(23, null, null, null, null);
    comp.stationStarted();
  }
  catch (Throwable e)
  {
    log.error("Failed stationStarted: " + toString(comp), e);
  }
}

/**
 * Send BObject.atSteadyState()
 */
public static final void atSteadyState(BComponent comp)
{
  try
  {
    comp.fw(20, null, null, null, null);
    comp.atSteadyState();
  }
  catch (Throwable e)
  {
    log.error("Failed atSteadyState: " + toString(comp), e);
  }
}

/**
 * Send BObject.clockChanged()
 */
public static final void clockChanged(BComponent comp, BRelTime delta)
{
  try
  {
    // Unlike the other lifecycle senders, there is no fw call before the callback here.
    comp.clockChanged(delta);
  }
  catch (Throwable e)
  {
    log.error("Failed clockChanged: " + toString(comp), e);
  }
}

public static final String toString(Object obj)
{
  try
  {
    return String.valueOf(obj);
  }
  catch(Throwable e)
  {
    // Reached only when the object's own toString throws. The fallback to its class name keeps the
    // log messages built from it from failing in turn.
    return obj.getClass().getName() + "???";
  }
}



/**
 * Activate all the links in a component tree without starting components.
 */
public static final void activateLinks(BComponent c) {
  try {
    // activate all links under c
    SlotCursor cur = c.getProperties();
    // Every child component is descended into, with no noRun check. activate already swallows its
    // own errors, so an Exception caught here comes from walking the slots and ends the remaining
    // walk.
    while (cur.nextObject()) {
      BObject obj = cur.get();
      if (obj instanceof BLink) EngineUtil.activate((BLink)obj);
      if (obj instanceof BComponent) activateLinks((BComponent)obj);
    }
  }
  catch(Exception e) { e.printStackTrace(); }
}

/**
 * Deactivate all the links in a component tree without stopping components.
 */
public static final void deactivateLinks(BComponent c) {
  try {
    // deactivate all links under c
    SlotCursor cur = c.getProperties();
 
    // Mirrors activateLinks: the walk descends through all child components, and an Exception
    // raised while walking ends the rest of it.
    while (cur.nextObject()) {
      BObject obj = cur.get();
      if (obj instanceof BLink) EngineUtil.deactivate((BLink)obj);
      if (obj instanceof BComponent) deactivateLinks((BComponent)obj);
    }
  }
  catch(Exception e) { e.printStackTrace(); }
}

}
