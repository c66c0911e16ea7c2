/*
 * Wraps one named long as a childless XmlSupport leaf whose XML value is its decimal text.
 */
package com.tridium.eas.xml;

public final class XmlLong
  implements XmlSupport
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

 
  public XmlLong(String name, long value)
  {
    this.name = name;
    this.value = value;
  }

  public XmlLong() {}

  
//////////////////////////////////////////////////////////////////////////
// XmlSupport
//////////////////////////////////////////////////////////////////////////

  public String getType() { return TYPE; }

  public String getName() { return name; }
  public void setName(String X) { name = X; }
  private String name;

  public void addChildObject(XmlSupport child) { }
  public XmlSupport[] getChildObjects() { return null; }

	public String encodeToString() { return String.valueOf(value); }
	/**
	 * Long.valueOf throws NumberFormatException for non-numeric text, for null, or for values
	 * outside the long range such as "9223372036854775808". Nothing in the decoder catches it, so
	 * it ends the parse.
	 */
	public void decodeFromString(String v) { value = Long.valueOf(v).longValue(); }

  public String toDebugString()
  {
    StringBuffer res = new StringBuffer();

    res.append("  type: ").append(getType());
    res.append("\n  name: ").append(getName());
    res.append("\n  value: ").append(value);

    return res.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
  
  
  public long value;
  
  /**
   * The decoder matches an element's t attribute against this string to create this class.
   */
  public static String TYPE = "EasLong";
  
}
