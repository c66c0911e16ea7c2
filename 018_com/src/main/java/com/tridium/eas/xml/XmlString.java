package com.tridium.eas.xml;

/**
 * This is a named text leaf whose value is escaped when encoded and unescaped when decoded through
 * XmlEncoder.
 */
public final class XmlString
   implements XmlSupport
{

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  /**
   * Construct with name and value.
   */
  public XmlString(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  /**
   * Construct for reload by a decoder.
   */
  public XmlString()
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

  /** Strings never have children. */
  public void addChildObject(XmlSupport object)
  {
  }

  /** Get children or return null if no children. */
  public XmlSupport[] getChildObjects()
  {
    // Leaves return null rather than an empty array, so callers must check before they iterate.
    return null;
  }

  /** Encode to a string representation for this element.
   *  Elements which have persistent state must override
   *  this method, normal elements just return null.
   */
  public String encodeToString()
  {
    // The stored value stays raw, and escaping happens only here at encode time.
    return XmlEncoder.encodeXmlString(value);
  }

  /** Decode this element from a string representation.
   *  Elements which have persistent state must override
   *  this method, normal elements just ignore the call.
   */
  public void decodeFromString(String s)
  {
    // decodeFromString undoes encodeToString, so the value field always holds unescaped text.
    value = XmlEncoder.decodeXmlString(s);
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

  private String name;
  /**
   * The value field is public because XmlMessage.getString reads it directly.
   */
  public String value;

  public String getValue(){return value;}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static String TYPE = "EasString";
}
