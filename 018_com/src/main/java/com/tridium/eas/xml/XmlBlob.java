/*
 * Holds a named run of bytes as an XmlSupport leaf with no children, and turns the bytes into the
 * XML value string as UTF-8 text and back. Only the first length bytes of data count, so data may
 * be larger than the value it carries. decodeFromString replaces both fields together so they stay
 * consistent.
 */
package com.tridium.eas.xml;

public final class XmlBlob
  implements XmlSupport
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

 
  public XmlBlob(String name, byte[] data, int length)
  {
    // length may be smaller than data.length; encodeToString reads only data[0..length).
    this.name = name;
    this.data = data;
    this.length = length;
  }

  public XmlBlob(String name, byte[] data)
  {
    this.name = name;
    this.data = data;
    this.length = data.length;
  }

  public XmlBlob() {}

  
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
		try
    {
      // If the UTF8 charset cannot be used, the catch falls back to the platform default charset
      // for the same byte range.
      return new String(data, 0, length, CHARSET);
    }
    catch (Exception err)
    {
      err.printStackTrace();
      return new String(data, 0, length); // in the default charset
    }
	}

	public void decodeFromString(String v)
  {
    try
    {
      data = v.getBytes(CHARSET);
    }
    catch (Exception err)
    {
      err.printStackTrace();
      data = v.getBytes(); // in the default charset
    }
    // The length is reset to the whole new array, so any earlier, shorter length is dropped.
    length = data.length;
	}

  public String toDebugString()
  {
    StringBuffer res = new StringBuffer();

    res.append("  type: ").append(getType());
    res.append("\n  name: ").append(getName());
    res.append("\n  data: ").append(encodeToString());

    return res.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
  
  
  public byte[] data;
  public int length;
  
  public static String TYPE = "EasBlob";
  private static String CHARSET = "UTF8";
  
}
