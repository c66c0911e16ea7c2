package com.tridium.util;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Knob;

/**
 * LinkUtil builds display strings for links and knobs.
 */
public class LinkUtil
{
////////////////////////////////////////////////////////////////
// Main Methods
////////////////////////////////////////////////////////////////

  /**
   * Convert a BLink to a display string.  The source and
   * target are converted to display formats as described
   * in SlotPath.toDisplayString.
   */
  public static String toDisplay(BLink link)
  {
    try
    {
      // Each half already catches its own errors, so the result can read "err -> err".
      return new StringBuffer()
        .append(toDisplaySource(link))
        .append(" -> ")
        .append(toDisplayTarget(link))
        .toString();
    }
    catch (RuntimeException e)
    {
      // Failures are logged and shown as "err" so that building a display string never throws.
      e.printStackTrace();
      return "err";
    }
  }
  
  /**
   * Convert a Knob to a display string.  The source and
   * target are converted to display formats as described
   * in SlotPath.toDisplayString.
   */
  public static String toDisplay(Knob knob)
  {
    try
    {
      return new StringBuffer()
        .append(toDisplaySource(knob))
        .append(" -> ")
        .append(toDisplayTarget(knob))
        .toString();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Convert the source side of a BLink to a display string.
   */
  public static String toDisplaySource(BLink link)
  {
    try
    {
      // A link's source ord is resolved in the target component's space.
      BComponentSpace space = toSpace(link);
      return new StringBuffer()
        .append(toPath(space, link.getSourceOrd())).append('.')
        .append(toSlot(link.getSourceSlotName()))
        .toString();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Convert the source side of a Knob to a display string.
   */
  public static String toDisplaySource(Knob knob)
  {
    try
    {
      return new StringBuffer()
        .append(toPath(knob.getSourceComponent())).append('.')
        .append(toSlot(knob.getSourceSlotName()))
        .toString();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Convert the target side of a BLink to a display string.
   */
  public static String toDisplayTarget(BLink link)
  {
    try
    {
      // The target component is resolved directly, so no handle lookup is needed.
      return new StringBuffer()
        .append(toPath(link.getTargetComponent())).append('.')
        .append(toSlot(link.getTargetSlotName()))
        .toString();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Convert the target side of a Knob to a display string.
   */
  public static String toDisplayTarget(Knob knob)
  {
    try
    {
      // A knob's target ord is resolved in the source component's space.
      BComponentSpace space = toSpace(knob);
      return new StringBuffer()
        .append(toPath(space, knob.getTargetOrd())).append('.')
        .append(toSlot(knob.getTargetSlotName()))
        .toString();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public static BComponentSpace toSpace(BLink link)
  {
    BComponentSpace space = link.getTargetComponent().getComponentSpace();
    return space;
  }
  
  public static BComponentSpace toSpace(Knob knob)
  {
    BComponentSpace space = knob.getSourceComponent().getComponentSpace();
    return space;
  }

  public static String toPath(BComponent c)
  {
    return toPath(c.getSlotPath());
  }

  /**
   * Convert a BOrd with possible handle form to a display string.
   * If we have a handle ord, then convert it to a SlotPath
   * and use toPath(SlotPath) to convert it to a display string.
   */
  public static String toPath(BComponentSpace space, BOrd ord)
  {
    String s = ord.toString();
    // Only handle ords, prefixed with "h:", are translated; others are shown raw.
    if (!s.startsWith("h:")) return s;
    
    SlotPath p = space.handleToSlotPath(s.substring(2));
    // Falls back to the raw ord when the handle is not found in the space.
    if (p == null) return s;
    else return toPath(p);
  }

  /**
   * Convert a SlotPath to a display string by using the
   * SlotPath.toDisplayString.
   */
  public static String toPath(SlotPath p)
  {
    return p.toDisplayString();
  }
  
  /**
   * Convert a slot name to friendly display name using
   * TextUtil.toFriendly.
   */
  public static String toSlot(String name)
  {
    return TextUtil.toFriendly(name);
  }
  
}
