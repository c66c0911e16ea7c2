/*
 * Serializes a BObject tree into a compact binary form and rebuilds it from those bytes. encode
 * writes a version byte and a root slot record, then encodeValue walks the value's slots through
 * encodeSlot, which writes one record per slot and recurses through encodeValue for nested
 * complexes. decode checks the version, and parseSlot reads the same record layout back: it
 * instantiates each value, applies flags, sets or adds it on the parent, and recurses through
 * parseSlots. The order of every boolean marker written during encoding must match the order of
 * reads during decoding exactly. The encodeTransients and encodeContext fields configure encoding,
 * and rvalue also uses encodeContext during decoding.
 */
package com.tridium.util;

import com.tridium.sys.schema.ComponentSlotMap;

import java.io.IOException;

import javax.baja.category.BCategoryMask;
import javax.baja.io.BIContextEncodable;
import javax.baja.io.ByteBuffer;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.virtual.BVirtualComponentSpace;

public class ValueByteBuffer
  extends ByteBuffer
{

  /**
   * Written as the first byte by encode; decode rejects a buffer whose first byte differs with an
   * IllegalStateException.
   */
  static final int VERSION = 1;
  
  //////////////////////////////////////////////////////////////////////////
  // Static creates
  //////////////////////////////////////////////////////////////////////////

  public static ValueByteBuffer make(byte[] buf, int offset)
  {
    return new ValueByteBuffer(buf, offset);
  }

  public static ValueByteBuffer make(byte[] buf)
  {
    return new ValueByteBuffer(buf);
  }

  public static ValueByteBuffer make(int initialCapacity)
  {
    return new ValueByteBuffer(initialCapacity);
  }

  public static ValueByteBuffer make()
  {
    return new ValueByteBuffer();
  }
  
  /**
   * Uses the default 64-byte buffer and unlimited depth, so every nested component is traversed.
   */
  public static byte[] marshal(BObject obj)
    throws IOException
  {
    ValueByteBuffer out = ValueByteBuffer.make();
    out.encode(obj);
    return out.toByteArray();
  }

  /**
   * Reads from the start of the array and propagates decode's IllegalStateException on a version
   * mismatch or an unparseable root.
   */
  public static BObject unmarshal(byte[] buf)
    throws Exception
  {
    return ValueByteBuffer.make(buf).decode();
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Public API
  //////////////////////////////////////////////////////////////////////////

  public boolean isEncodeTransients()
  {
    return encodeTransients;
  }

  /**
   * Returns the previous setting so a caller can restore it after a temporary change.
   */
  public boolean setEncodeTransients(boolean b)
  {
    boolean old = encodeTransients;
    encodeTransients = b;
    return old;
  }

  /**
   * Passed to BIContextEncodable simples in both wvalue and rvalue, so decoding should use the
   * same context as encoding; init leaves it null.
   */
  public void setEncodeContext(Context cx)
  {
    this.encodeContext = cx;
  }

  public void encode(BObject o)
    throws IOException
  {
    encode(null, o, Integer.MAX_VALUE);
  }
 
  /**
   * The root record mirrors the record layout in encodeSlot: a presence marker, the property tag,
   * the name, flags of -1 (so decode applies no flags), no facets, and the type. levels bounds
   * component depth: with levels 0 the root's own slots are written, but each child component gets
   * only its header, flagged as broker-props-missing, plus a false marker in place of its
   * children.
   */
  public void encode(String name, BObject o, int levels)
    throws IOException
  {
    // version
    writeByte(VERSION);
    // root info
    writeBoolean(true);
    writeByte(PROPERTY_SLOT);
    wname(name)
    .wflags(-1)
    .wfacets(null)
    .wtype(o);
    if (o.isComponent())
    {
      BComponent c = (BComponent)o;
      whandle(c.getHandle())
      .wcategories(c.getCategoryMask());
      // A false here tells parseSlot to mark the decoded root's broker props as loaded.
      writeBoolean(false);
      // broker props
    }
    encodeValue(o, levels);
  }

  public BObject decode()
    throws Exception
  {
    // version 
    int ver = readByte();
    if (ver != VERSION) 
      throw new IllegalStateException("Version mismatch " + ver + " != " + VERSION);

    // root
    BObject root =  parseSlot(null);
    if (root == null) throw new IllegalStateException("Error parsing value");
    return root;
  }

  //////////////////////////////////////////////////////////////////////////
  // Implementation
  //////////////////////////////////////////////////////////////////////////

  protected void encodeValueSpecial(BObject o)
    throws IOException
  {
    // hook for subclasses
  }

  /**
   * Both hooks run before a value body: encodeValueSpecial at the start of encodeValue, and
   * decodeValueSpecial right after parseSlot instantiates the value. A subclass must read here
   * exactly the bytes it wrote in encodeValueSpecial, or every later marker is misread.
   */
  protected void decodeValueSpecial(BObject o)
    throws Exception
  {
    // hook for subclasses
  }

  /**
   * Writes one slot record: a presence boolean, then the slot tag, name and flags; properties also
   * get facets, type, an optional component header and the value body. A false presence makes
   * parseSlot return null and leave that slot untouched.
   */
  private final void encodeSlot(BObject parent, Slot slot, boolean isTopLevel, int levels)
    throws IOException
  {
    if (slot == null) // top level
    {
      writeBoolean(false); // not null
      return;
    }

    // cache some stuff
    int flags = getSlotFlags(parent, slot);
    // Actions and topics have no value, so val stays null for them.
    boolean property = slot.isProperty();
    Property prop = property ? (Property)slot : null;
    BValue val = property ? getPropertyValue(parent, prop) : null;
    boolean transientButPrimitive = false;

    // skip if "transient" (flag 2) and not primitive
    if (!encodeTransients && ((flags & 2) != 0))
    {
      // A transient frozen component still gets a full record and value, even when transients are
      // excluded.
      if ((val != null) && slot.isFrozen() && val.isComponent())
      {
        // frozen components are still encoded
      }
      else if (property && slot.isFrozen() && (flags != slot.getDefaultFlags()))
      {
        // A frozen transient property whose flags differ from the defaults keeps its header so the
        // flags survive. skipValue then stays true, so its value is replaced by a false marker.
        transientButPrimitive = true;
      }
      else
      {
        // Any other transient slot is dropped entirely.
        writeBoolean(false);
        return;
      }
    }

    // frozen and default value?
    boolean skipValue = true;
    // Dynamic properties always carry their value. A frozen non-component property equal to its
    // default is skipped. Non-property slots keep skipValue true.
    if (property && !transientButPrimitive)
    {
      skipValue = slot.isFrozen() && 
                  !val.isComponent() && 
                  prop.isEquivalentToDefaultValue(val);
    }

    // overrides
    if (skipValue)
    {
      // Skipped values with default flags carry no information, so the whole record is omitted.
      // For example, an action with default flags writes only this false marker.
      if ((flags == slot.getDefaultFlags()))
      {
        writeBoolean(false); 
        return;
      }
    }

    // write non-default
    writeBoolean(true);

    // Drives the early return below, because action and topic records end after their flags.
    boolean actionOrTopic = false;
    if (slot.isProperty())
    {
      writeByte(PROPERTY_SLOT);
    }
    else if (slot.isAction())
    {
      actionOrTopic = true;
      writeByte(ACTION_SLOT);
    }
    else if (slot.isTopic())
    {
      actionOrTopic = true;
      writeByte(TOPIC_SLOT);
    }
    else throw new IllegalStateException("Slot is not a property, action, or topic");

    wname(slot.getName())
    .wflags(flags);
    
    // for action and topics we can stop here
    if (actionOrTopic) return;
    
    // continue w/ properties
    wfacets(slot.getFacets())
    .wtype(val);
    // Only component values get the handle, categories and broker-props marker; parseSlot reads
    // that header only when the resolved type is a BComponent.
    if (val instanceof BComponent)
    {
      BComponent c = (BComponent)val;
      whandle(c.getHandle())
      .wcategories(c.getCategoryMask());

      // if this is a component, then see if we should store the broker props
      boolean isBPMissing = levels == 0;
      // In a BVirtualComponentSpace, a component whose slot map reports broker props as not yet
      // loaded is also flagged as missing.
      if (!isBPMissing && c.getComponentSpace() instanceof BVirtualComponentSpace) //TODO: do we want to do this only in virtual?
      {
        ComponentSlotMap map = (ComponentSlotMap)c.fw(0x01);
        if (!map.isBrokerPropsLoaded()) isBPMissing = true;
      }
      // When true, decode leaves the component's broker props unmarked; when false, decode marks
      // them loaded.
      writeBoolean(isBPMissing);
    }

    // if frozen property, then encode value but only if not default
    if (prop == null || skipValue)
      writeBoolean(false); // for null val
    else
      encodeValue(val, levels-1);
  }

  /**
   * Value bodies take four shapes. A simple is true followed by the value. A status value uses
   * encodeStatusValue. A traversed complex is a list of entries, each a true marker and a slot
   * record, ended by false. Anything else, including a component beyond the depth limit, is a
   * single false.
   */
  private final void encodeValue(BObject val, int levels)
    throws IOException
  {
    // first see if we have a special encode
    encodeValueSpecial(val);

    // simples
    if (val.isSimple())
    {
      // The leading true is consumed by parseSlot before rvalue; a false in this position makes
      // parseSlot return without setting the property.
      writeBoolean(true);
      wvalue((BSimple)val);
    }
    // special optimization for StatusValues
    else if (val.getType().is(BStatusValue.TYPE) && encodeStatusValue(val))
    {
      // handled by encodeStatusValue
    }
    // complexes plus BComponents if we have levels left
    else if ((val.isComponent() && levels >= 0) || (val.isComplex() || val instanceof BIPropertyContainer) && !val.isComponent())
    {
      // complex runs thru slot loop
      SlotCursor c = val.isComplex() ? ((BComplex) val).getSlots() : ((BIPropertyContainer) val).getSlots();
      // Each entry gets a true marker for parseSlots' loop, followed by encodeSlot's own presence
      // marker, so even an omitted slot costs two booleans.
      while(c.next())
      {
        writeBoolean(true);
        encodeSlot(val, c.slot(), false, levels);
      }
      // Terminates the list that parseSlots reads until it sees false.
      writeBoolean(false);
    }
    else
    {
      // no-op
      writeBoolean(false);
    }
  }

  /**
   * Returns -1 for a parent that is neither kind; parseSlot treats a negative flag value as "apply
   * no flags".
   */
  private final int getSlotFlags(BObject co, Slot s)
  {
    if (co instanceof BIPropertyContainer) return ((BIPropertyContainer) co).getFlags(s);
    if (co instanceof BComplex) return ((BComplex) co).getFlags(s);
    return -1;
  }

  /**
   * Null here leaves val null for properties of an unsupported parent.
   */
  private final BValue getPropertyValue(BObject co, Property p)
  {
    if (co instanceof BIPropertyContainer) return ((BIPropertyContainer) co).get(p);
    if (co instanceof BComplex) return ((BComplex) co).get(p);
    return null;
  }

  /*
   * Parses slots until a 'false' marker is read.
   */

  void parseSlots(BObject val)
    throws Exception
  {
    // Each true consumed here precedes one slot record; a false ends the children of the current
    // value.
    while(readBoolean())
    {
      parseSlot(val); 
    }
  }

  /*
   * Parses a slot, looks it up in the parent if there is one,
   * applies the flags and sets or adds the decoded value
   */

  BObject parseSlot(BObject parent)
    throws Exception
  {
    // A false marker means the encoder omitted the slot, so nothing more is read for it.
    if (!readBoolean()) return null;

    byte slotType = readByte();
    // Any other tag means the stream is out of sync with the encoder's marker order.
    if ((slotType != PROPERTY_SLOT) && (slotType != ACTION_SLOT) && (slotType != TOPIC_SLOT))
      throw new IllegalStateException("Unknown element <" + slotType + '>');

    // fixed
    String name = rname();
    int flags = rflags();

    // for properties we have more stuff to pre-parse
    BFacets facets = null;
    BTypeSpec type = null;
    Object handle = null;
    BCategoryMask cm = null;
    boolean isBrokerPropsLoaded = false;
    // Only property records carry facets and type; the component header that follows depends on
    // the resolved type, mirroring the check in encodeSlot.
    if (slotType == PROPERTY_SLOT)
    {
      facets = rfacets();
      type = rtype();

      // see if type is a comp
      if ((type != null) && type.getResolvedType().is(BComponent.TYPE))
      {
        // The handle is read back as a String, whatever its original type, because whandle wrote
        // it through String.valueOf.
        handle = rhandle();
        cm = rcategories();
        isBrokerPropsLoaded = readBoolean();
      }
    }

    // lookup slot in the val
    Slot slot = null;
    // The root record has no parent, so it skips lookup and keeps its -1 flags unapplied.
    if (parent != null)
    {
      if (name == null) throw new IllegalStateException("Missing name attribute");
      // The parent is cast as either a BComplex or a BIPropertyContainer. When the slot exists,
      // non-negative flags are set on it with Context.decoding, an UnsupportedOperationException
      // from that call is ignored, and actions or topics return null there.
      slot = parent.isComplex() ? ((BComplex) parent).getSlot(name) : ((BIPropertyContainer) parent).getSlot(name);
    }

    // if we found slot we can optimize value decoding
    if (slot != null)
    {      
      // apply flags given we found a slot
      if (flags >= 0) 
        try { if (parent.isComplex()) ((BComplex) parent).setFlags(slot, flags, Context.decoding); else ((BIPropertyContainer) parent).setFlags(slot, flags, Context.decoding); } catch (UnsupportedOperationException ignored) {}

      // mark with null val
      if (!slot.isProperty()) return null;
    }
    else
    {
      // we didn't find it; if slot type is action or topic then skip
      if (slotType == ACTION_SLOT)
      {
        // Unmatched action and topic records carry no value bytes, so they can be dropped after
        // logging without desynchronising the stream.
        System.out.println("Missing frozen action: " + parent.getType() + " " + name);
        return null;
      }
      else if (slotType == TOPIC_SLOT)
      {
        System.out.println("Missing frozen topic: " + name);
        return null;
      }
    }

    // At this point we know we are a property

    // instantiate the property's value
    Property prop = (Property)slot;
    // Uses the encoded type when present, otherwise the frozen slot's default value. It returns
    // null when neither exists or the type is not found.
    BObject value = newInstance(name, prop, type);
    if (value == null) return null;

    // call special decode if necessary
    decodeValueSpecial(value);

    // parse the value into the property value
    boolean isStatusValue = false;
    // Simples read their presence marker and value here. Complexes read their slots later, after
    // the value is attached to the parent.
    if (value.isSimple()) 
    {
      // A false marker means the encoder skipped a default value. The slot keeps its current
      // value, but the flags applied above still stand.
      if (!readBoolean()) return null;
      value = rvalue((BSimple)value);
    }
    else
    {
      // These exact-type checks match encodeStatusValue, so only these four types use the compact
      // status layout.
      if (value.getType() == BStatusNumeric.TYPE ||
          value.getType() == BStatusBoolean.TYPE ||
          value.getType() == BStatusEnum.TYPE ||
          value.getType() == BStatusString.TYPE)
      {
        // Prevents the slot recursion below, because the status body has already been consumed.
        isStatusValue = true;
        if (!readBoolean()) return null;
        value = decodeStatusValue(value);
      }
    }

    // if Component then set handle
    if (value.isComponent())
    {
      // The component header is applied after instantiation, because the handle and broker-props
      // state live on the component's slot map.
      BComponent c = (BComponent)value;
      ComponentSlotMap map = (ComponentSlotMap)c.fw(0x01);
      map.setHandle(handle);

      // if the broker props were not reported missing, mark them
      // as loaded so the comp doesn't try to load them a second time
      if (!isBrokerPropsLoaded) map.setBrokerPropsLoaded(true);

      // overwrite category mask we just loaded
      if (cm != null) c.setCategoryMask(cm, Context.decoding);
    }

    // if property then set value (depending on transient, duplicate)
    if (parent != null)
    {
      // prop is non-null only when the slot was found. A found slot that is not frozen is rejected
      // as a duplicate, while unknown names fall through to add on a property container.
      if (prop != null)
      {
        if (!prop.isFrozen()) 
          throw new IllegalStateException("Duplicate slot " + parent.getType().getTypeName() + '.' + name);

        // Set failures are logged and decoding continues with the next record.
        try
        {
          if (parent.isComplex())
            ((BComplex) parent).set(prop, (BValue)value, Context.decoding);
          else 
            ((BIPropertyContainer) parent).set(prop, (BValue)value, Context.decoding);
        }
        catch(Exception e)
        {
          System.out.println("Cannot set property " + parent.getType().getTypeName() + '.' + name + ": " + e);
        }
      }
      else if (parent instanceof BIPropertyContainer)
        ((BIPropertyContainer) parent).add(name, (BValue)value, flags, facets, Context.decoding);
      else
        System.out.println("Missing slot " +parent.getType().getTypeName() + '.' + name);
    }

    // if complex or aux must recurse otherwise we need to bottom out because
    // for simples and status values we already read in the value
    if ((value.isComplex() || value instanceof BIPropertyContainer) && !isStatusValue) 
    {
      // Children are parsed after the value is already attached to its parent.
      parseSlots(value);
    }
    return value;
  }

  /**
   * Returns null instead of throwing when the type is unknown or no frozen slot exists. Any other
   * instantiation failure becomes an IllegalStateException.
   */
  private final BObject newInstance(String name, Property slot, BTypeSpec spec)
  {
    // instantiate the property's value
    if ((spec != null) && !spec.isNull())
    {
      try 
      { 
        return spec.getInstance(); 
      }
      catch(TypeNotFoundException e)
      {
        System.out.println("Type \"" + e.getMessage() + "\" not found: " + name);
        return null;
      }
      catch(Throwable err)
      {
        throw new IllegalStateException("Cannot instantiate type '" + spec + '\'');
      }
    }
    else if (slot != null)
    {  
      // Used when the record carried no type, as for a frozen property whose wtype wrote false.
      return slot.getDefaultValue();
    }
    else
    {
      System.out.println("Missing frozen property: " + name);
      return null;
    }
  }

  /**
   * Layout: true, the raw value, a has-status boolean, then the status when present. Returns false
   * for other BStatusValue types, so encodeValue falls through to the slot loop.
   */
  private final boolean encodeStatusValue(BObject o) throws IOException
  {
    boolean isVal = o.getType() == BStatusNumeric.TYPE ||
        o.getType() == BStatusBoolean.TYPE ||
        o.getType() == BStatusEnum.TYPE ||
        o.getType() == BStatusString.TYPE;

    if (!isVal) return false;

    BStatus s = null;

    if (o.getType() == BStatusNumeric.TYPE)
    {
      writeBoolean(true);
      BStatusNumeric sn = (BStatusNumeric) o;
      writeDouble(sn.getValue());
      s = sn.getStatus(); 
    }
    else if (o.getType() == BStatusBoolean.TYPE)
    {
      writeBoolean(true);
      BStatusBoolean sb = (BStatusBoolean) o;
      writeBoolean(sb.getValue());
      s = sb.getStatus(); 
    }
    else if (o.getType() == BStatusEnum.TYPE)
    {
      writeBoolean(true);
      BStatusEnum se = (BStatusEnum) o;
      // The enum's type spec precedes its encoding, so decodeStatusValue can instantiate the right
      // enum type before decoding it.
      wtype(se.getValue());
      se.getValue().encode(this);
      s = se.getStatus(); 
    }
    else if (o.getType() == BStatusString.TYPE)
    {
      writeBoolean(true);
      BStatusString ss = (BStatusString) o;
      writeUTF(ss.getValue());
      s = ss.getStatus(); 
    }

    // A status equal to BStatus.DEFAULT is omitted, and the freshly instantiated value keeps
    // whatever status it was created with.
    boolean hasStatus = !s.equals(BStatus.DEFAULT);
    writeBoolean(hasStatus);
    if (hasStatus) s.encode(this);
    return true;
  }

  /**
   * Mutates and returns the instance passed in. Other types are returned untouched with nothing
   * read.
   */
  private final BObject decodeStatusValue(BObject v) throws IOException
  {
    if (v.getType() == BStatusNumeric.TYPE)
    {
      ((BStatusNumeric) v).setValue(readDouble());
    }
    else if (v.getType() == BStatusBoolean.TYPE)
    {
      ((BStatusBoolean) v).setValue(readBoolean());
    }
    else if (v.getType() == BStatusEnum.TYPE)
    {
      // Reads the type spec written by wtype in encodeStatusValue and decodes the enum through
      // that type's own decoder.
      BTypeSpec type = rtype();
      BSimple e = (BSimple)type.getInstance();
      ((BStatusEnum) v).setValue((BEnum) e.decode(this));
    }
    else if (v.getType() == BStatusString.TYPE)
    {
      ((BStatusString) v).setValue(readUTF());
    }
    else return v;

    // Mirrors the hasStatus marker from encodeStatusValue.
    if (readBoolean())
    {
      ((BStatusValue) v).setStatus((BStatus) BStatus.DEFAULT.decode(this));
    }
    return v;
  }

  /////////////////////////////////////
  // Encode Support
  /////////////////////////////////////

  private final ValueByteBuffer wname(String name)
    throws IOException
  {
    // A false marker encodes a null name, as used for the root; rname returns null in that case.
    writeBoolean(name != null);
    if (name != null)
      writeUTF(name);
    return this;
  }

  private final String rname()
    throws IOException
  {
    return readBoolean() ? readUTF() : null;
  }

  private final ValueByteBuffer wtype(BObject val)
    throws IOException
  {
    // A null value writes only false, and rtype then returns null, which sends newInstance to the
    // slot default.
    boolean exists = val != null;
    writeBoolean(exists);
    if (exists)
      val.getType().getTypeSpec().encode(this);
    return this;
  }

  private final BTypeSpec rtype()
    throws IOException
  {
    if (readBoolean())
      return (BTypeSpec)BTypeSpec.DEFAULT.decode(this);
    return null;
  }

  private final ValueByteBuffer wflags(int flags)
    throws IOException
  {
    // Always a fixed four-byte int; the root writes -1.
    writeInt(flags);
    return this;
  }

  private final int rflags()
    throws IOException
  {
    return readInt();
  }

  private final ValueByteBuffer whandle(Object h)
    throws IOException
  {
    boolean exists = (h != null);
    writeBoolean(exists);
    // The handle is written as a string without a type, so rhandle always returns a String.
    if (exists) writeUTF(String.valueOf(h));
    return this;
  }

  private final Object rhandle()
    throws IOException
  {
    return readBoolean() ? (Object)readUTF() : null;
  }

  private final ValueByteBuffer wcategories(BCategoryMask cm)
    throws IOException
  {
    // Null masks and null-valued masks both write false. rcategories turns that false into
    // BCategoryMask.NULL, which parseSlot then sets on the component.
    boolean exists = (cm != null) && !cm.isNull();
    writeBoolean(exists);
    if (exists) cm.encode(this);
    return this;
  }

  private final BCategoryMask rcategories()
    throws IOException
  { 
    if (readBoolean())
      return (BCategoryMask)BCategoryMask.DEFAULT.decode(this);
    else
      return BCategoryMask.NULL;
  }

  /**
   * As with categories, an absent or null-valued facets object decodes as BFacets.NULL rather than
   * null.
   */
  private final ValueByteBuffer wfacets(BFacets f)
    throws IOException
  {
    boolean exists = (f != null) && !f.isNull();
    writeBoolean(exists);
    if (exists)
      f.encode(this);
    return this;
  }

  private final BFacets rfacets()
    throws IOException
  {
    if (readBoolean())
      return (BFacets)BFacets.DEFAULT.decode(this);
    else 
      return BFacets.NULL;
  }

  /**
   * Context-aware simples receive encodeContext, which may be null.
   */
  private final ValueByteBuffer wvalue(BSimple o)
    throws IOException
  {
    // context-aware simples are encoded with the encode context
    if (o instanceof BIContextEncodable)
      ((BIContextEncodable)o).encode(this, encodeContext);
    else
      o.encode(this);
    return this;
  }

  private final BSimple rvalue(BSimple o)
    throws IOException
  {
    // Uses the decoded result, not the argument, because decode returns a new simple.
    if (o instanceof BIContextEncodable)
      return (BSimple)((BIContextEncodable)o).decode(this, encodeContext);
    else
      return (BSimple)o.decode(this);
  }

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  private final void init()
  {
    // Shared by every constructor, so each new buffer starts with no encode context.
    this.encodeContext = null;
  }

  /**
   * Protected constructors force callers through the make factories unless subclassing.
   */
  protected ValueByteBuffer(byte[] buf, int offset) 
  { 
    super(buf, offset); 
    init();
  }

  protected ValueByteBuffer(byte[] buf) 
  { 
    super(buf); 
    init();
  }

  protected ValueByteBuffer(int initialCapacity) 
  { 
    super(initialCapacity); 
    init();
  }

  protected ValueByteBuffer() 
  { 
    // The no-argument form starts with a 64-byte initial capacity.
    this(64); 
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  protected static final int PROPERTY_SLOT = 1;
  /**
   * These tags are the second byte of each slot record, right after the presence marker.
   */
  protected static final int ACTION_SLOT = 2;
  protected static final int TOPIC_SLOT = 3;

  /**
   * False by default, so transient slots are excluded unless they fall under the frozen exceptions
   * in encodeSlot.
   */
  private boolean encodeTransients; /**< honor Slot.TRANSIENT flag */
  /**
   * Shared by wvalue and rvalue; set it before encode or decode for context-aware simples.
   */
  private Context encodeContext;
}
