/*
 * Cursor over the topics of one complex. It yields every frozen topic in array order, then only
 * those dynamic slots that say they are topics. One index covers both ranges, with dynamic
 * positions offset by frozen.length. Every property, action and filtered-next accessor throws
 * CursorException.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

final class TopicCursor
  implements SlotCursor
{
////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  public final BObject target() { return object; }
  public final Context getContext() { return null; }

////////////////////////////////////////////////////////////////
// Traverse
////////////////////////////////////////////////////////////////

  public final boolean next()
  {
    // check frozen
    if (++index < frozen.length) return true;

    // if no dynamic
    if (dynamic == null) return false;

    // next dynamic
    for(; (index-frozen.length)<dynamic.count; index++)
      if (dynamic.slots[index-frozen.length].isTopic()) return true;
    // No further dynamic topic exists; index now equals frozen.length plus dynamic.count, so later
    // calls keep returning false.
    return false;
  }

  /**
   * Filtered traversal is unsupported, so next() is the only way to move this cursor.
   */
  public final boolean nextObject() { throw new CursorException("Only for iterating through properties"); }
  public final boolean nextComponent() { throw new CursorException("Only for iterating through properties"); }
  public final boolean next(Class mask) { throw new CursorException("Only for iterating through properties"); }

////////////////////////////////////////////////////////////////
// Slot
////////////////////////////////////////////////////////////////


  public final Slot slot()
  {
    // next() must have returned true first; at the starting index of -1 this reads frozen[-1] and
    // throws.
    if (index < frozen.length)
      return frozen[index];
    else
      return dynamic.slots[index-frozen.length];
  }

  public final Topic topic() { return slot().asTopic(); }


////////////////////////////////////////////////////////////////
// Property/Action
////////////////////////////////////////////////////////////////

  public final Property property() { throw new CursorException("not property"); }
  /**
   * These accessors always throw, because the cursor only ever stands on topics.
   */
  public final int getTypeAccess() { throw new CursorException("not property"); }
  public final BObject get() { throw new CursorException("not property"); }
  public final boolean getBoolean() { throw new CursorException("not property"); }
  public final int getInt() { throw new CursorException("not property"); }
  public final long getLong() { throw new CursorException("not property"); }
  public final float getFloat() { throw new CursorException("not property"); }
  public final double getDouble() { throw new CursorException("not property");}
  public final String getString() { throw new CursorException("not property"); }
  public final Action action() { throw new CursorException("not action"); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  TopicCursor(BComplex object, NTopic[] frozen, DynamicTable dynamic)
  {
    // A null dynamic means the target has no dynamic slots; frozen must not be null.
    this.object = object;
    this.frozen = frozen;
    this.dynamic = dynamic;
  }

  /**
   * With two frozen topics and dynamic slots [property, topic, topic], successive next() calls
   * leave index at 0, 1, 3 and 4, and the fifth call returns false.
   */
  private int index = -1;       // current index into frozen and dynamic
  private BComplex object;      // target
  private NTopic[] frozen;      // frozen topics
  private DynamicTable dynamic; // dynamic topics
}
