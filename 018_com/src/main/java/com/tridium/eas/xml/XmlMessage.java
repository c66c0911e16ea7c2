package com.tridium.eas.xml;

//Title:       EAS XML Encoding Support
//
//Description: Supports encoding of EAS messages using XML syntax
//             for the body of each socket-level message.

 public class XmlMessage
   implements XmlSupport

{
////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  /**
   * Construct with name.
   */
  public XmlMessage(String name)
  {
    this.name = name;
  }

  /**
   * Construct for reload by a decoder.
   */
  public XmlMessage()
  {
  }

////////////////////////////////////////////////////////////////
// XmlSupport Implementation
////////////////////////////////////////////////////////////////

  /** Get the type of this element. */
  public String getType()
  {
    return TYPE;
  }

  /** Get the name of this element. */
  public String getName()
  {
    return name;
  }

  /** Set the name of this element.  This method is used
   *  by decoders, and should never be called publically
   *  by an application. */
  public void setName(String name)
  {
    this.name = name;
  }

  /** Add a child object, growing the child array as needed. */
  public void addChildObject(XmlSupport object)
  {
    // The first add replaces the shared empty array with 8 slots, and after that capacity doubles,
    // so 8 becomes 16 and then 32; the shared empty array is never written to.
    if (count >= children.length)
    {
      if (count == 0)
        children = new XmlSupport[8];
      else
      {
        XmlSupport[] newChildren = new XmlSupport[count*2];
        System.arraycopy(children, 0, newChildren, 0, count);
        children = newChildren;
      }
    }
    // Duplicate names are kept; lookups by name return the first one added.
    children[count++] = object;
  }

  /** Get a copy of the children; empty if there are none. */
  public XmlSupport[] getChildObjects()
  {
    // The array is a fresh copy, so callers can change it without touching this message, though
    // the child objects are still shared.
    XmlSupport[] results = new XmlSupport[count];
    System.arraycopy(children, 0, results, 0, count);
    return results;
  }

  /** Encode to a string representation for this element.
   *  Elements which have persistent state must override
   *  this method, normal elements just return null.
   */
  public String encodeToString()
  {
    return null;
  }

  /** Decode this element from a string representation.
   *  Elements which have persistent state must override
   *  this method, normal elements just ignore the call.
   */
  public void decodeFromString(String encoded)
  {
  }


////////////////////////////////////////////////////////////////
// Debugger
////////////////////////////////////////////////////////////////

  public String toDebugString()
  {
    StringBuffer s = new StringBuffer();
    s.append("  type: ").append(getType());
    s.append("\n  name: ").append(getName());

    s.append("\n  elements: ");
    XmlSupport[] kids = getChildObjects();
    // getChildObjects here never returns null, but the check keeps the loop in step with the
    // interface, which allows null.
    if (kids != null)
    {
      for(int i=0; i<kids.length; ++i)
        if (kids[i] != null)
          s.append(kids[i].toDebugString());
    }

    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public final XmlSupport get(String name)
    throws java.io.IOException
  {
    // Lookup is a linear scan in insertion order, and the first child whose name matches wins.
    for(int i=0; i<count; ++i)
      if (name.equals(children[i].getName()))
        return children[i];
    // A missing child is reported as an IOException, so a decoded message without a required field
    // fails like a read error.
    throw new java.io.IOException("Missing key \"" + name + "\"");
  }

  /**
   * This collects every child with the given name in insertion order, and the result is empty
   * rather than null when none match.
   */
  public final XmlSupport[] list(String name)
  {
    java.util.Vector v = new java.util.Vector();
    for(int i=0; i<count; ++i)
    {
      // A null name throws NullPointerException here, while a child with a null name is simply
      // skipped.
      if (name.equals(children[i].getName()))
        v.addElement(children[i]);
    }

    XmlSupport[] results = new XmlSupport[v.size()];
    v.copyInto(results);
    return results;
  }

  public final XmlSupport getOptional(String name)
  {
    for(int i=0; i<count; ++i)
      if (name.equals(children[i].getName()))
        return children[i];
    return null;
  }

  public final XmlMessage getMessage(String name)
    throws java.io.IOException
  {  return (XmlMessage)get(name);  }

  public final boolean getBoolean(String name)
    throws java.io.IOException
  {  return ((XmlBoolean)get(name)).value;  }

  public final int getInt(String name)
    throws java.io.IOException
  {  return ((XmlInteger)get(name)).value;  }

  public final long getLong(String name)
    throws java.io.IOException
  {  return ((XmlLong)get(name)).value;  }

  public final double getDouble(String name)
    throws java.io.IOException
  {  return ((XmlDouble)get(name)).value;  }

  public final String getString(String name)
    throws java.io.IOException
  {  return ((XmlString)get(name)).value;  }

  /**
   * Times are stored as XmlLong, so getTime and getLong read the same child.
   */
  public final long getTime(String name)
    throws java.io.IOException
  {  return ((XmlLong)get(name)).value;  }

  public final byte[] getBlob(String name)
    throws java.io.IOException
  {  return ((XmlBlob)get(name)).data;  }

  //
  //  Accessors with default values
  //

  public final boolean getBoolean(String name, boolean def)
  {
    // The default only covers a missing name; a present child of the wrong type still throws
    // ClassCastException.
    XmlBoolean sym = (XmlBoolean)getOptional(name);
    if (sym == null) return def;
    return sym.value;
  }

  public final int getInt(String name, int def)
  {
    XmlInteger sym = (XmlInteger)getOptional(name);
    if (sym == null) return def;
    return sym.value;
  }

  public final long getLong(String name, long def)
  {
    XmlLong sym = (XmlLong)getOptional(name);
    if (sym == null) return def;
    return sym.value;
  }

  public final double getDouble(String name, double def)
  {
    XmlDouble sym = (XmlDouble)getOptional(name);
    if (sym == null) return def;
    return sym.value;
  }

  public final String getString(String name, String def)
  {
    XmlString sym = (XmlString)getOptional(name);
    if (sym == null) return def;
    return sym.value;
  }

  public final long getTime(String name, long def)
  {
    XmlLong sym = (XmlLong)getOptional(name);
    if (sym == null) return def;
    return sym.value;
  }

  public final byte[] getBlob(String name, byte[] def)
  {
    XmlBlob sym = (XmlBlob)getOptional(name);
    if (sym == null) return def;
    return sym.data;
  }

////////////////////////////////////////////////////////////////
// Modifiers
////////////////////////////////////////////////////////////////

  public final void add(XmlSupport obj)
  {
    addChildObject(obj);
  }

  public final void add(String name, boolean value)
  {
    add(new XmlBoolean(name, value));
  }

  public final void add(String name, int value)
  {
    add(new XmlInteger(name, value));
  }

  public final void add(String name, double value)
  {
    add(new XmlDouble(name, value));
  }

  public final void add(String name, String value)
  {
    add(new XmlString(name, value));
  }

  public final void add(String name, long value)
  {
    add(new XmlLong(name, value));
  }

  public final void add(String name, byte[] value)
  {
    add(new XmlBlob(name, value));
  }

  public final void add(String name, byte[] value, int len)
  {
    add(new XmlBlob(name, value, len));
  }

  public final XmlMessage add(String name, XmlMessage m)
  {
    // This renames the given message in place and returns the same object so nested fields can be
    // added fluently.
    m.name = name;
    add(m);
    return m;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static String TYPE = "EasMessage";
  public String name;
  /**
   * Every new message shares one zero-length array until its first child is added.
   */
  public XmlSupport[] children = noChildren;
  /**
   * Only the first count slots of children are filled, and the slots past that are unused
   * capacity.
   */
  public int count;
  public static final XmlSupport[] noChildren = new XmlSupport[0];

}
