/*
 * Wraps one named boolean as a childless XmlSupport leaf whose XML value is the text "true" or
 * "false".
 */
package com.tridium.eas.xml;

public final class XmlBoolean
  implements XmlSupport
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

 
  public XmlBoolean(String name, boolean value)
  {
    this.name = name;
    this.value = value;
  }

  public XmlBoolean() {}

  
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
	 * Boolean.valueOf yields true only for "true" in any letter case. Any other text gives false
	 * rather than an error, and so does null, which the decoder passes when the element has no v
	 * attribute.
	 */
	public void decodeFromString(String v) { value = Boolean.valueOf(v).booleanValue(); }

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
  
  
  public boolean value;
  
  /**
   * The decoder matches an element's t attribute against this string to create this class.
   */
  public static String TYPE = "EasBoolean";
  
}
