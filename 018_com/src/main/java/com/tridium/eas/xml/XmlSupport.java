package com.tridium.eas.xml;

/**
 * Each node in an EAS message tree is either a container such as XmlMessage or a leaf with a
 * string form.
 */
public interface XmlSupport
{

  /** Get the type and name of this element. */
  public String getType();
  /**
   * Message accessors look children up by this name, so names should be unique within a parent.
   */
  public String getName();

  /** Set the name of this element.  This method is used
   *  by decoders, and should never be called publically
   *  by an application. */
  public void setName(String name);

  /** Add a child object, using its embedded name as a key.
   *  A child element must be instantiated by a decoder before
   *  it can be added. */
  public void addChildObject(XmlSupport object);

  /** Get children or return null if no children. */
  public XmlSupport[] getChildObjects();

  /** Encode to a string representation for this element.
   *  Elements which have persistent state must override
   *  this method, normal elements just return null.
   */
  public String encodeToString();

  /** Decode this element from a string representation.
   *  Elements which have persistent state must override
   *  this method, normal elements just ignore the call.
   */
  public void decodeFromString(String s);

  /** Generate a debugger string return. */
  public String toDebugString();
}
