package com.tridium.eas.xml;

/**
 * This is an untyped leaf whose value is stored and encoded as it is, with no escaping.
 */
public class XmlSimple
   implements XmlSupport
{

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  /**
   * Construct with name and value.
   */
  public XmlSimple(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  /**
   * Construct for reload by a decoder.
   */
  public XmlSimple()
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

  /** Simples never have children. */
  public void addChildObject(XmlSupport object)
  {
  }

  /** Get children or return null if no children. */
  public XmlSupport[] getChildObjects()
  {
    // This returns null rather than an empty array, so callers walking the tree must check for
    // null.
    return null;
  }

  /** Encode to a string representation for this element.
   *  Elements which have persistent state must override
   *  this method, normal elements just return null.
   */
  public String encodeToString()
  {
    // The value goes out unescaped, unlike XmlString, so the caller must keep it valid for the
    // encoding.
    return value;
  }

  /** Decode this element from a string representation.
   *  Elements which have persistent state must override
   *  this method, normal elements just ignore the call.
   */
  public void decodeFromString(String s)
  {
    // This keeps the text as it is, so encoding after decoding gives back the same string.
    value = s;
  }


////////////////////////////////////////////////////////////////
// Debugger
////////////////////////////////////////////////////////////////

  public String toDebugString()
  {
    StringBuffer s = new StringBuffer();
    s.append("  type: ").append(getType());
    s.append("\n  name: ").append(getName());
    s.append("\n  value: ").append(getValue());

    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  private String name, value;
  public String getValue()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static String TYPE = "Simple";
}
