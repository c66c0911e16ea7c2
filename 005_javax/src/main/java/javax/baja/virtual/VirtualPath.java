package javax.baja.virtual;

import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.IllegalNameException;

/**
 * VirtualPath is a SlotPath subclass with the added restriction
 * that it only allows conventions for use with the virtual
 * scheme.  In particular it restricts the characters that
 * may be used in a slot name.
 *
 */
public final class VirtualPath
  extends SlotPath
{  

  /**
   * Convert a SlotPath into a VirtualPath, unescaping
   * each of its names.
   */
  public static final VirtualPath convertFromSlotPath(SlotPath path)
  {
    // Names are unescaped because virtual names keep their raw characters, for example "a$20b"
    // becomes "a b".
    String[] oldNames = path.getNames();
    int size = oldNames.length;
    String[] names = new String[size];
    for (int i = 0; i < size; i++)
    {
      String oldName = oldNames[i];
      names[i] = SlotPath.unescape(oldName);
    }

    // Absolute paths keep their names as an array, so unescaped names are never reparsed.
    if (path.isAbsolute())
    {   
      return new VirtualPath("virtual", names);
    }
    else
    {
      // Relative paths are rebuilt as text: depth 2 with names x and y gives "../../x/y".
      int backupDepth = path.getBackupDepth();
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < backupDepth; ++i) buf.append("../");
      for (int i = 0; i < size; ++i)
      {
        if (i != 0) buf.append("/");
        buf.append(names[i]);
      }
      return new VirtualPath(buf.toString());
    }
  }
  
  /**
   * Paths derived from this one stay VirtualPaths, so the name rules below still apply.
   */
  protected final SlotPath makeSlotPath(String schemeId, String encoding)
  {
    return new VirtualPath(schemeId, encoding);
  }
  
  /**
   * Return true if valid path name.
   */
  protected final boolean isValidPathName(String name)
  {
    return isValidName(name);
  }
  
  /**
   * Returns true if the given argument contains valid Virtual path characters.
   * 
   * @see VirtualPath 
   */
  public static final boolean isValidName(String name)
  {
    // Null and empty names are rejected.
    if (name == null) return false;
    int len = name.length();
    if (len <1) return false;
    for (int i=0; i<len; ++i)
    {
      // These four characters separate ord and path parts; every other character is allowed.
      switch(name.charAt(i))
      {
        case '/':
        case ':':
        case '|':
        case '$':
          return false;
      }
    }
    return true; 
  }
  
  public static final void verifyValidName(String str)
  {
    if (isValidName(str)) return;
    
    // The rejected name is passed as the message argument.
    throw new IllegalNameException("baja", "IllegalNameException.name", new Object[]{str});
  }
  
  public static final String escape(String name)
  {
    // Virtual names are stored unescaped, so there is no escaped form to convert.
    throw new UnsupportedOperationException("escape() not implemented for VirtualPath.");
  }
  
  public static final String unescape(String name)
  {
    throw new UnsupportedOperationException("unescape() not implemented for VirtualPath.");
  }
   
  /**
   * The display string is the body without the scheme prefix.
   */
  public final String toDisplayString() { return getBody(); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public VirtualPath(String schemeId, String encoding) throws SyntaxException { super(schemeId, encoding); }


  /**
   * The names must already be unescaped; they are used as given.
   */
  public VirtualPath(String schemeId, String[] names) throws SyntaxException { super(schemeId, names); }


  /**
   * The scheme is always "virtual".
   */
  public VirtualPath(String encoding) throws SyntaxException { super("virtual", encoding); }
}
