/*
 * Wraps one named int as a childless XmlSupport leaf whose XML value is its decimal text.
 */
package com.tridium.eas.xml;

public final class XmlInteger
  implements XmlSupport
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

 
  public XmlInteger(String name, int value)
  {
    this.name = name;
    this.value = value;
  }

  public XmlInteger() {}

  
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
	 * Integer.valueOf throws NumberFormatException for non-numeric text, for null, or for values
	 * outside the int range such as "2147483648". Nothing in the decoder catches it, so it ends
	 * the parse.
	 */
	public void decodeFromString(String v) { value = Integer.valueOf(v).intValue(); }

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
  
  
  public int value;
  
  /**
   * The decoder matches an element's t attribute against this string to create this class.
   */
  public static String TYPE = "EasInteger";
  
}
