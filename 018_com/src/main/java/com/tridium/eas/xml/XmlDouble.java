/*
 * Wraps one named double as a childless XmlSupport leaf. NaN and the infinities are written as the
 * tokens "nan", "+inf" and "-inf", which decodeFromString maps back.
 */
package com.tridium.eas.xml;

public final class XmlDouble
  implements XmlSupport
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

 
  public XmlDouble(String name, double value)
  {
    this.name = name;
    this.value = value;
  }

  public XmlDouble() {}

  
//////////////////////////////////////////////////////////////////////////
// XmlSupport
//////////////////////////////////////////////////////////////////////////

  public String getType() { return TYPE; }

  public String getName() { return name; }
  public void setName(String X) { name = X; }
  private String name;

  public void addChildObject(XmlSupport child) { }
  public XmlSupport[] getChildObjects() { return null; }

	public String encodeToString()
  {
    // NaN never equals itself, so it is detected with isNaN instead of ==. Finite values use
    // String.valueOf, so 1.5 becomes "1.5".
    if (Double.isNaN(value)) return "nan";
    else if (value == Double.POSITIVE_INFINITY) return "+inf";
    else if (value == Double.NEGATIVE_INFINITY) return "-inf";
    else return String.valueOf(value);
	}
  
	public void decodeFromString(String v)
  {
    if (v.equals("nan")) value = Double.NaN;
    else if (v.equals("+inf")) value = Double.POSITIVE_INFINITY;
    else if (v.equals("-inf")) value = Double.NEGATIVE_INFINITY;
    else value = (new Double(v)).doubleValue();
  }
  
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
  
  
  public double value;
  
  /**
   * The decoder compares an element's t attribute with this string to pick this class.
   */
  public static String TYPE = "EasDouble";
  
}
