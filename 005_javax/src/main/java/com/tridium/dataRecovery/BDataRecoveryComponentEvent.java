/*
 * Records a change to a component (slot changed, added, removed, renamed, reordered, flags or
 * facets changed, recategorized) as a value object that can be written to and read back from a
 * stream. Each static factory sets the event id, the owning complex and its ord, and only the
 * fields that kind of change needs. Only the id, ord, slot indices and slot name go through encode
 * and decode, and equals and hashCode compare only those same fields. A decoded event has no live
 * complex, so getComplex resolves it later by following the ord and then the frozen slot indices
 * from a caller-given root.
 */
package com.tridium.dataRecovery;

import com.tridium.sys.schema.NSlot;
import com.tridium.util.ArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.category.BCategoryMask;
import javax.baja.io.BIEncodable;
import javax.baja.io.ByteBuffer;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Base64;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryComponentEvent represents a component event.
 */
public class BDataRecoveryComponentEvent extends BObject implements BIEncodable
{

  /**
   * Used only by decode, which restores just these four fields; value, flags, facets and the other
   * change details stay at their defaults.
   */
  private BDataRecoveryComponentEvent(int id, String slotName, int[] indices, BOrd ord)
  {
    initFields();
    this.eventId=id;
    this.slotName = slotName;
    this.slotIndex = indices;
    this.ord = ord;
  }

  private BDataRecoveryComponentEvent()
  {
    initFields();
  }

  /**
   * For a frozen slot the NSlot index is stored as a one-element path, so the slot can be found by
   * position; if the cast or read fails, slotIndex stays null and only the name identifies the
   * slot.
   */
  public static final BDataRecoveryComponentEvent makeChangeEvent(BComponent c, Slot prop, BValue value)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_CHANGED;
    event.comp = c;
    event.ord = c.getOrdInSpace();
    event.slotName = prop.getName();

    if (prop.isFrozen())
    {
      try
      {
        int index = ((NSlot)prop).index;
        event.slotIndex = new int[1];
        event.slotIndex[0] = index;
      }
      catch (Throwable t)
      {

      }
    }
    
    event.value = value;
    return event;
  }

  /**
   * Used for a slot inside a nested complex: the ord names the containing component and
   * nestedIndices is the chain of frozen slot indices from that component down to the changed
   * slot.
   */
  public static final BDataRecoveryComponentEvent makeChangeEvent( BComplex bc, BOrd nestedComponentOrd,  int[] nestedIndices,
                                                                   Slot slot, BValue value ) 
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_CHANGED;
    event.comp = bc;
    event.slotIndex = nestedIndices;
    event.ord = nestedComponentOrd;
    event.slotName = slot.getName();
    event.value = value;
    return event;
  }
  
  public static final BDataRecoveryComponentEvent makeAddEvent( BComponent comp, String slotName, BValue value,
                                                                       int flags, BFacets facets )
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_ADDED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.slotName = slotName;
    event.value = value;
    event.flags = flags;
    event.facets = facets;
    return event;
  }
  
  public static final BDataRecoveryComponentEvent makeRemoveEvent(BComponent comp, String slotName)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_REMOVED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.slotName = slotName;
    return event;
  }
  
  public static final BDataRecoveryComponentEvent makeRenameEvent(BComponent comp, String oldName, String newName)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_RENAMED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.slotName = newName;
    event.oldSlotName = oldName;
    return event;
  }
  
  public static final BDataRecoveryComponentEvent makeReorderEvent(BComponent comp, Property[] props)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_REORDERED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.properties = props;
    return event;
  }
  
  public static final BDataRecoveryComponentEvent makeFlagsChangeEvent(BComponent comp, String slotName, int flags)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_FLAGS_CHANGED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.slotName = slotName;
    event.flags = flags;
    return event;
  }

  public static final BDataRecoveryComponentEvent makeFacetsChangeEvent(BComponent comp, String slotName, 
                                                                        BFacets facets)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_FACETS_CHANGED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.slotName = slotName;
    event.facets = facets;
    return event;
  }

  /**
   * The new mask is kept in value, which is what getCategoryMask casts back; the old mask has its
   * own field.
   */
  public static final BDataRecoveryComponentEvent makeRecategorizeEvent(BComponent comp, BCategoryMask newMask, BCategoryMask oldMask)
  {
    BDataRecoveryComponentEvent event = new BDataRecoveryComponentEvent();
    event.eventId = EVENT_RECATEGORIZED;
    event.comp = comp;
    event.ord = comp.getOrdInSpace();
    event.value = newMask;
    event.oldMask = oldMask;
    return event;
  }
  
  /**
   * @return the event id
   */
  public int getId() { return this.eventId;  }

  public String getSlotName() { return slotName; }

  /**
   * Resolves the complex through getComplex and then converts it with asComponent.
   */
  public BComponent getComponent(BObject root)
  {
    return getComplex(root).asComponent();
  }  //end getComponent()

  /**
   * Returns the cached complex if one is set; otherwise resolves ord against root and caches the
   * result in comp. Every index except the last selects the frozen child slot to descend into. The
   * last index is used only to recover slotName when it is null. For example, with indices {2,4}
   * the code descends into the frozen slot whose index is 2, then names the slot whose index is 4.
   */
  public BComplex getComplex(BObject root)
  {
    if (comp != null)
    {
      return comp;
    }

    comp = (BComplex)ord.get(root);
    if (slotIndex != null)
    {
      int l = slotIndex.length;
      for (int i = 0; i < l - 1; i++)
      {
        SlotCursor sc = comp.getSlots();
        boolean found = false;
        while (sc.next())
        {
          Slot s = sc.slot();
          if (s.isFrozen() && ((NSlot)s).index == slotIndex[i])
          {
            comp = sc.get().asComplex();
            found = true;
            break;
          }
        }
        if (!found)
        {
          throw new IllegalStateException("Could not retrieve complex.");
        }
      }
      int index = slotIndex[l - 1];
      // An index of -1 carries no position, so no slot name is looked up for it.
      if (slotName == null && index != -1)
      {
        SlotCursor sc2 = comp.getSlots();
        while (sc2.next())
        {
          Slot s = sc2.slot();
          if (s.isFrozen())
          {
            try
            {
              if (((NSlot)s).index == index)
              {
                slotName = s.getName();
                break;
              }
            }
            catch (Throwable t)
            {

            }
          }
        }
      }
    } //end if index
    return comp;
  } //end getComplex()

  public BValue getValue() { return this.value; }
  
  public int getFlags() { return this.flags; }

  public BFacets getFacets() { return this.facets; }

  public String getOldSlotName() { return this.oldSlotName; }

  public Property[] getDynamicProperties() { return this.properties; }

  /**
   * Meaningful only for recategorize events; for other events a non-null value that is not a
   * BCategoryMask makes this cast throw ClassCastException.
   */
  public BCategoryMask getCategoryMask() { return (BCategoryMask)value; }

  public BCategoryMask getOldCategoryMask() { return oldMask; }

  /**
   * Override to customize your event's user-friendly string display.
   */
  public String toString(Context cx)
  {
    StringBuffer toStringBuffer = new StringBuffer();
    // eventId indexes ID_STRINGS directly, so any id outside 0 to 10 throws
    // ArrayIndexOutOfBoundsException.
    toStringBuffer.append(ID_STRINGS[eventId]).append(" ");
    if (comp instanceof BComponent)
    {
      toStringBuffer.append(((BComponent)comp).toDisplayPathString(cx));
    }
    else if (comp == null || slotIndex == null)
    {
      if (ord != null)
      {
        toStringBuffer.append(ord.toString());
      }
    }
    
    int length = 0;
    if (slotIndex != null)
    {
      length = slotIndex.length;
      // A nested complex has no display path of its own, so the path is built from the parent
      // component's display path, then the names between it and the ord target, then the slots
      // picked by the indices.
      if (comp != null && !(comp instanceof BComponent))
      {
        // When slotName is present it is appended later, so the last index is left out here to
        // avoid naming the same slot twice.
        int stop = (slotName != null) ? length - 1 : length;
        BComponent root = comp.getParentComponent();
        toStringBuffer.append(root.toDisplayPathString(cx));
        BComplex parent = (BComplex)ord.get(root);
        int originalLength = toStringBuffer.length();
        BComplex comp = parent;
        while (comp != null && root != comp)
        {
          // Each name is inserted at the same fixed position while walking upward, which makes the
          // names read root first in the final string.
          toStringBuffer.insert(originalLength, '/');
          toStringBuffer.insert(originalLength + 1,
                                SlotPath.unescape(comp.getPropertyInParent().getName()));
          comp = comp.getParent();
        }
        
        for (int i = 0; i < stop; i++)
        {
          SlotCursor sc = parent.getSlots();
          boolean found = false;
          while (sc.next())
          {
            Slot s = sc.slot();
            if (s.isFrozen() && ((NSlot)s).index == slotIndex[i])
            {
              toStringBuffer.append('/').append(SlotPath.unescape(s.getName()));
              
              // The path descends into the matched child for every index except the final one,
              // because the final slot only supplies a name.
              if (i != stop-1)
              {
                parent = sc.get().asComplex();
              }
              
              found = true;
              break;
            }
            
          }
          if (!found)
          {
            throw new IllegalStateException("Invalid slot index " + slotIndex[i]);
          }
        }
      }

    }
    
    if (slotName != null)
    {
      toStringBuffer.append("/").append(SlotPath.unescape(slotName));
    }
    
    if (length > 0)
    {
      toStringBuffer.append("[");
      for (int i = 0; i < length; i++)
      {
        if (i > 0)
        {
          toStringBuffer.append(',');
        }
        toStringBuffer.append(slotIndex[i]);
      }
      toStringBuffer.append("]");
    }
    if (value != null)
    {
      toStringBuffer.append(", ").append(value.toString(cx));
    }
    // A flags value of -1 is the unset marker from initFields, so events that never set flags
    // print no flags.
    if (flags != -1)
    {
      toStringBuffer.append(", flags={").append(Flags.toDisplayString(flags, cx)).append("}");
    }
    if (facets != null)
    {
      toStringBuffer.append(", facets={").append(facets.toString(cx)).append("}");
    }
    if (oldSlotName != null)
    {
      toStringBuffer.append(", oldSlotName=").append(oldSlotName);
    }
    if (oldMask != null)
    {
      toStringBuffer.append(", oldMask=").append(oldMask);
    }
    if (properties != null)
    {
      toStringBuffer.append(": {");
      for (int i = 0; i < properties.length; i++)
      {
        if (i > 0)
        {
          toStringBuffer.append(',');
        }
        toStringBuffer.append(properties[i].getName());
      }
      toStringBuffer.append("}");
    }
    
    return toStringBuffer.toString();
  }

  /**
   * We must override hashCode()
   */
  public int hashCode()
  {
    // The hash is computed once and cached. It mixes only the fields equals compares (id, ord,
    // slotName and slotIndex), so events that differ only in value, flags or facets are still
    // equal and hash alike.
    if (hashCode == -1)
    {
      int hc = 11 ^ eventId;
      if (ord != null)
      {
        hc ^= ord.hashCode();
      }
      if (slotName != null)
      {
        hc ^= slotName.hashCode();
      }
      if (slotIndex != null)
      {
        for (int i = 0; i < slotIndex.length; i++)
        {
          hc ^= slotIndex[i];
        }
      }
      hashCode = hc;
    }
    return hashCode;
  }
  
  /**
   * We must override equals()
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof BDataRecoveryComponentEvent)
    {
      BDataRecoveryComponentEvent that = (BDataRecoveryComponentEvent)obj;
      boolean retval = false;
      // Nulls are handled by the reference checks and by Arrays.equals, so two events with a null
      // ord or null slotName can still match.
      if (this.eventId == that.eventId && 
          (this.ord == that.ord || (this.ord != null && this.ord.equals(that.ord))) &&
          Arrays.equals(this.slotIndex, that.slotIndex) &&
          (this.slotName == that.slotName || (this.slotName != null && this.slotName.equals(that.slotName)))
          )
      {
        retval = true;
      }
      return retval;
    }
    return false;
  }


  /**
   * Encodes this object to the output stream. The
   * output is <B>not</B> expected to be typed.
   */
  public void encode(DataOutput out) throws IOException
  {
    // The event id is written as a single byte, and decode reads it back as a signed byte.
    out.writeByte(this.eventId);
    this.ord.encode(out);
    int length = 0;
    if (this.slotIndex != null)
    {
      length = this.slotIndex.length;
    }
    // An index array that is empty or holds only -1 counts as no indices, and the slot name is
    // written instead.
    boolean hasIndices = (length > 0 && !(length == 1 && slotIndex[0] == -1));
    if (hasIndices) //check to see if we have a valid slotIndex (length != 0 && not -1)
    {
      out.writeBoolean(true); //yes indices
      // Each index is written as a true flag followed by an int, and a final false ends the list,
      // so the reader needs no count. For example, {3,5} is written as true, true, 3, true, 5,
      // false.
      for (int i = 0; i < length; i++)
      {
        out.writeBoolean(true); //has an index
        out.writeInt(slotIndex[i]);
      }
      out.writeBoolean(false); //no more indices
    }
    else
    {
      out.writeBoolean(false); //no indices
    }
    //write the slotName out if it is needed
    boolean hasSlotNameInfo = (!hasIndices && slotName != null);
    // The name is written only when there are no indices; with indices, a decoded event has a null
    // slotName and getComplex recovers it from the last index.
    out.writeBoolean(hasSlotNameInfo);
    if (hasSlotNameInfo)
    {
      out.writeUTF(slotName);
    }
  }

  /**
   * Decode a new instance of this type from the input stream.
   */
  public BObject decode(DataInput in) throws IOException
  {
    int eventId = (int)in.readByte();
    BOrd ord = (BOrd)BOrd.DEFAULT.decode(in);
    int[] indices = null;
    if (in.readBoolean()) //has indices
    {
      int capacity = 1;
      int[] buffer = new int[capacity];
      int index = 0;
      // The buffer starts at one slot and each growth adds the smaller of its current size or 10,
      // so capacity runs 1, 2, 4, 8, 16, 26, 36 and so on.
      while (in.readBoolean()) //has another index
      {
        if (index >= capacity)
        {
          capacity += Math.min(capacity, 10); //grow by up to 10 each time
          buffer = ArrayUtil.grow(buffer, capacity);
        }
        buffer[index] = in.readInt();
        index++;
      }
      //set the indices to the exact size
      if (index != capacity)
      {
        indices = new int[index];
        System.arraycopy(buffer, 0, indices, 0, index);
      }
      else
      {
        indices = buffer;
      }
    }
    //read the slotName if it is present
    String slotName = null;
    if (in.readBoolean()) //has name
    {
      slotName = in.readUTF();
    }
    return new BDataRecoveryComponentEvent(eventId, slotName, indices, ord);
  }
  
  /**
   * Serializes with encode into a byte buffer and Base64-encodes the bytes; decodeFromString
   * reverses the two steps.
   */
  public String encodeToString() throws IOException
  {
    ByteBuffer b = new ByteBuffer();
    encode(b);
    return Base64.encode(b.toByteArray());
  }
  
  public BObject decodeFromString(String str) throws IOException
  {
    return decode(new ByteBuffer(Base64.decode(str)));
  }

  /**
   * Predicts how many bytes encode will write. The 3 covers the id byte and the two flag booleans,
   * and the ord is sized by the UTF length of its encodeToString form. Each index costs 5 bytes (a
   * flag and an int), plus 1 for the closing false flag. For example, {3,5} adds 11 bytes.
   */
  int getEncodingLen()
  {
    int len = 3 + numBytesToEncode(ord.encodeToString());
    int length = 0;
    if (slotIndex != null)
    {
      length = slotIndex.length;
    }
    boolean hasIndices = (length > 0 && !(length == 1 && slotIndex[0] == -1));
    if (hasIndices)
    {
      len += 5*length + 1;
    }
    boolean hasSlotNameInfo = (!hasIndices && slotName != null);
    if (hasSlotNameInfo)
    {
      len += numBytesToEncode(slotName);
    }
    return len;
  }

  /**
   * Counts a string the way DataOutput.writeUTF encodes it: 1 byte for characters 0x0001 to
   * 0x007F, 2 bytes for zero and for characters up to 0x07FF, and 3 bytes above that, plus a
   * 2-byte length prefix. Anything over 65535 bytes is counted as 0.
   */
  private final int numBytesToEncode(String value)
  {
    int length = value.length();
    int count = 0;
    for (int i = 0; i < length; i++)
    {
      int c = value.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F))
      {
        count++;
      }
      else if (c > 0x07FF)
      {
        count += 3;
      }
      else
      {
        count += 2;
      }
    }
    if (count > 65535)
    {
      return 0;
    }
    return (count + 2);
  }

  /**
   * Return the Type object for this type.
   */
  public Type getType() { return TYPE; }

  /**
   * Class loading method.
   */
  static Class loadClass(String name, boolean array) 
  {
    try { 
      Class c = Class.forName(name); 
      // Loading the array-class name and then taking its component type yields the event class
      // itself.
      if (!array) c = c.getComponentType();
      return c; 
    }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  /**
   * Initializes all instance fields to their defaults.
   */
  private final void initFields()
  {
    slotIndex = null;
    slotName = null;
    comp = null;
    ord = null;
    // Both hashCode and flags use -1 to mean not yet computed or not set.
    hashCode = -1;
    value = null;
    flags = -1;
    facets = null;
    oldSlotName = null;
    properties = null;
    oldMask = null;
  }

  /**
   * The ids match positions in ID_STRINGS; positions 5, 8 and 9 have names but no factory in this
   * class.
   */
  private static final int EVENT_CHANGED=0;
  private static final int EVENT_ADDED=1;
  private static final int EVENT_REMOVED=2;
  private static final int EVENT_RENAMED=3;
  private static final int EVENT_REORDERED=4;
  private static final int EVENT_FLAGS_CHANGED = 6;
  private static final int EVENT_FACETS_CHANGED = 7;
  private static final int EVENT_RECATEGORIZED = 10;

  /** BDataRecoveryComponentEvent TYPE static initializer */
  public static final Type TYPE;

  /** BDataRecoveryComponentEvent DEFAULT static initializer */
  public static final BDataRecoveryComponentEvent DEFAULT;

  // Static initializer
  static
  {

    // type
    Class c = BDataRecoveryComponentEvent.typeClass;
    // On first load typeClass is null, so the class is loaded by name and cached before it is
    // registered with Sys.loadType.
    if (c == null)
    {
      c = loadClass("[Lcom.tridium.dataRecovery.BDataRecoveryComponentEvent;", false);
      typeClass = c;
    }
    TYPE = Sys.loadType(c);

    // default instance
    DEFAULT = new BDataRecoveryComponentEvent();
  }
  protected static String[] ID_STRINGS={"changed", "added", "removed", "renamed", "reordered", "topicFired", "flagsChanged", "facetsChanged", "knobAdded", "knobRemoved", "recategorized"};

  private int eventId;
  /**
   * The chain of frozen slot indices from the ord target down to the affected slot, with the final
   * entry naming the slot itself.
   */
  private int[] slotIndex;
  private String slotName;
  /**
   * A live complex, set by the factories or filled in lazily by getComplex; it is never encoded.
   */
  private BComplex comp;
  private BOrd ord;
  private int hashCode;
  /**
   * Holds the new value for change and add events, and the new category mask for recategorize
   * events.
   */
  private BValue value;
  private int flags;
  private BFacets facets;
  private String oldSlotName;
  private Property[] properties;
  private BCategoryMask oldMask;
  
  static Class typeClass; 
}
