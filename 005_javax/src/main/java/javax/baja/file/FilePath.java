package javax.baja.file;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.Path;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.IllegalNameException;

/**
 * FilePath represents a hierarchical folder path.  A FilePath is
 * typically contained within a {@link javax.baja.naming.BOrd BOrd}.
 * This class is also leveraged as a generalize tool to parse
 * any hierarchical URI directory form using filenames separated
 * with forward slashes:
 * <pre>
 * /path1/path2/path3
 * ../path1/path2/path3
 * //host/path1/path2/path3
 * !path1/path2/path3
 * ^path1/path2/path3
 * </pre>
 *
 * FilePath is immutable, but supports the concept of merging:
 * <pre>
 *   Root Path   :   Merge Path  =  Results
 *   /a/b            x.txt       =  /a/b/x.txt
 *   /a/b            ../x.txt    =  /a/x.txt
 *   /a/b            ^x.txt      =  ^x.txt
 *   //host/a        /b          =  //host/b
 * </pre>
 *
 * Names in a file path may not contain control characters or any
 * of the characters " \ &lt; &gt; ? * / |.  Names starting with ".."
 * are only valid as leading backups.
 *
 * The URI spec does not allow spaces within the URI character sequence.
 * However paths within this class do allow spaces.  Therefore paths
 * in general of this class do not represent properly formedm URIs.
 */
public class FilePath
  implements OrdQuery, Path, Comparable
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
                
  /**
   * Relative path such as ../../foo/bar.html.
   * @see #getAbsoluteMode
   */       
  public static final int RELATIVE   = 0;
  
  /**
   * Absolute path to the root of a different authority
   * such as //host/foo/bar.html.
   * @see #getAbsoluteMode
   */       
  public static final int AUTHORITY_ABSOLUTE   = 1;         

  /**
   * Absolute path local to the root of a file system such as /foo/bar.html.
   * @see #getAbsoluteMode
   */       
  public static final int LOCAL_ABSOLUTE       = 2; 

  /**
   * Absolute path relative to the sys home directory such as !misc/foo.html.
   * @see #getAbsoluteMode
   */       
  public static final int SYS_HOME_ABSOLUTE     = 3;  

  /**
   * Absolute path relative to the station home directory such as ^misc/foo.html.
   * @see #getAbsoluteMode
   */       
  public static final int STATION_HOME_ABSOLUTE = 4;                     

////////////////////////////////////////////////////////////////
// Absolute Mode
////////////////////////////////////////////////////////////////

  /**
   * Get the abolute mode constant.
   * @see #RELATIVE
   * @see #AUTHORITY_ABSOLUTE
   * @see #LOCAL_ABSOLUTE
   * @see #SYS_HOME_ABSOLUTE
   * @see #STATION_HOME_ABSOLUTE                               
   */
  public int getAbsoluteMode() { return absMode; }

  /** 
   * Return if this path is absolute (true for AUTHORITY_ABSOLUTE,
   * LOCAL_ABSOLUTE, SYS_HOME_ABSOLUTE, STATION_HOME_ABSOLUTE). 
   */
  public boolean isAbsolute() { return absMode != 0; }
  
  /** 
   * Return if this path is relative.  A relative path 
   * can contain backups.
   */
  public boolean isRelative() { return absMode == 0; }    
  
  /** 
   * Return if this path is absolute to a authority's root (such 
   * as "//host/folder").
   */
  public boolean isAuthorityAbsolute()
  {
    return absMode == AUTHORITY_ABSOLUTE;
  }
  
  /** 
   * Return if this path is a local based absolute path 
   * (such as "/folder").
   */
  public boolean isLocalAbsolute()
  {
    return absMode == LOCAL_ABSOLUTE;
  }
  
  /** 
   * Return if this path is a sys file based absolute path 
   * (such as "!folder").
   */
  public boolean isSysHomeAbsolute()
  {
    return absMode == SYS_HOME_ABSOLUTE;
  }
  
  /** 
   * Return if this path is a station file based absolute path 
   * (such as "^folder").
   */
  public boolean isStationHomeAbsolute()
  {
    return absMode == STATION_HOME_ABSOLUTE;
  }      
  
  /**
   * Get the string for the base of an absolute path.
   * @see #getAbsoluteMode
   */
  public String getAbsoluteBase()
  {
    switch(absMode) 
    {
      case RELATIVE: 
        return "";
        
      case AUTHORITY_ABSOLUTE      : 
        StringBuffer r = new StringBuffer();
        // For example authority "host" gives "//host/", so names append directly without an extra
        // slash.
        r.append("//").append(authority).append('/');
        return r.toString();
                                 
      case LOCAL_ABSOLUTE      : 
        return "/";

      case SYS_HOME_ABSOLUTE      : 
        return "!";
                              
      case STATION_HOME_ABSOLUTE      : 
        return "^";                               
        
    }

    // Reached only if absMode holds a value outside the five mode constants.
    throw new IllegalStateException();
  }                   
  
 
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////      
        
  /**
   * If this path is absolute to another authority, then this is the
   * name of the authority.  Otherwise return null.
   */
  public String getAuthority()
  {
    return authority;
  }           

  /**
   * If this path has a fragment, then this is the fragment 
   * without the '#'.  If this path does not have a fragment
   * then return null.
   */
  public String getFragment() { return fragment; }                                                      
          
  /**
   * Get the final name of the path (the last name in the path
   * chain).  If the path contains no names (only an absolute
   * base), then the absolute base is return.
   */
  public String getName()
  {
    if (names.length == 0) return getAbsoluteBase();
    return names[names.length-1];
  }                   
  
  /**
   * Get the number of backups for this path.  If not backups
   * return zero.
   */
  public int getBackupDepth()
  {
    return backupDepth;
  }       
  
  /**
   * Number of names contained in the path.
   */
  public int depth()
  {        
    return names.length;
  }                      

  /**
   * Get the name by its zero based index.
   */
  public String nameAt(int index)
  {
    return names[index];
  }                                    
  
  /**
   * Get the names of the path.
   */
  public String[] getNames()
  {
    // A copy is returned so callers cannot alter this path's names.
    return names.clone();
  }     
  
  /**
   * Return the parent path by chopping off the final name
   * in the path.  If the path contains no names, return null. 
   */
  public Path getParentPath()
  {  
    return getParent();
  } 
  
  /**
   * Return the parent path by chopping off the final name
   * in the path.  If the path contains no names, return null.
   */
  public FilePath getParent()
  {
    if (names.length == 0) return null;

    StringBuffer s = new StringBuffer(); 
    
    // Relative parents keep the leading "../" backups; for example "../../a/b" yields "../../a".
    if (!isAbsolute())      
    {        
      int backups = getBackupDepth();
      for(int i=0; i<backups; ++i) s.append("../");        
    }      
    else s.append(getAbsoluteBase());
    
    for(int i=0; i<names.length-1; ++i)
    {
      if (i > 0) s.append('/');
      s.append(names[i]);
    }
    // Built through newInstance so subclasses get their own type back.
    return newInstance(s.toString());
  }          
            
////////////////////////////////////////////////////////////////
// Names
//////////////////////////////////////////////////////////////// 
 
  /**
   * Is a valid file path name.  To be valid a name can not 
   * be empty and can not contain control characters, DEL,
   * or any of the characters " \ &lt; &gt; ? * / | :
   */
  public static boolean isValidName(String name)
  {
    try
    {
      int n = name.length();
      if (n == 0) return false;
      for(int i=0; i<n; ++i)
      {
        int c = name.charAt(i);
        // The colon is refused here but isName accepts it, so a parsed path may hold names that
        // isValidName rejects.
        if (!isName(c) || c == ':') return false;
      }
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }

  /**
   * Verify the name is valid and throw an exception if not.
   * @see #isValidName
   */
  public static void verifyValidName(String name)
  {
    if (!isValidName(name))
      throw new IllegalNameException("baja", "IllegalNameException.name", new Object[] { name });
  }
    
                
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////  
 
  /**
   * Get the scheme, in lower case.
   */
  public String getScheme() { return scheme; }
  
  /**
   * Body is everything after "<scheme>:".  For hierarchical
   * format this will includes the authority and fragment.
   */
  public String getBody() { return body; }
  
  /**
   * Return false.
   */
  public boolean isHost() { return false; }
  
  /**
   * Return false.
   */
  public boolean isSession() { return false; }   
  
  /** 
   * Merge lower path into upper paths.
   */
  public void normalize(OrdQueryList ords, int upperIndex)
  {
    // Only adjacent queries of the same scheme are merged; others are left in place.
    if (ords.isSameScheme(upperIndex, upperIndex+1))
    {
      OrdQuery merge = merge((FilePath)ords.get(upperIndex+1));
      ords.merge(upperIndex, merge);        
    }                                                          
    
    // make sure session still first
    ords.shiftToSession(upperIndex);
  }  
                        
            
////////////////////////////////////////////////////////////////
// Merging (Path Only)
////////////////////////////////////////////////////////////////     
    
  /**
   * Merge another path relative to this path.  If this path is
   * relative, the other path's backups must not reach past
   * this path's names.
   */
  public FilePath merge(String other)
  {
    return merge(newInstance(other));
  }
  
  /**
   * Instances of this class should return own derived type.
   */
  protected FilePath newInstance(String body)
  {
    return new FilePath(getScheme(), body);
  }
  
  /**
   * Merge another path relative to this path.  If this path is
   * relative, the other path's backups must not reach past
   * this path's names.
   */
  public FilePath merge(FilePath other)
  {
    // if merge path is absolute, then just return
    // the merge path (ignoring this path completely)
    if (other.isAbsolute())
    {                  
      // if ours is an authority absolute and other's 
      // isn't, then return an authority absolute path   
      if (isAuthorityAbsolute() && !other.isAuthorityAbsolute())
      {
        StringBuffer s = new StringBuffer();
        // other.body starts with its own base such as "/", "!" or "^", so "//h" plus "/b" gives
        // "//h/b" and "//h" plus "^x" gives "//h^x".
        s.append("//").append(authority).append(other.body);
        return newInstance(s.toString());
      }
      
      return other;
    }         
    
    // if our path isn't absolute, then only valid if 
    // backups at other don't exceed this.depth
    if (!isAbsolute() && other.getBackupDepth() > depth())
      throw new SyntaxException("Invalid merge " + this + " + " + other);

    // start with our absolute base
    StringBuffer s = new StringBuffer(getAbsoluteBase());
    // a relative base keeps its own leading backups
    if (!isAbsolute())
      for(int i=0; i<getBackupDepth(); ++i) s.append("../");
    // Tracks whether a name has been written, so no slash follows the absolute base or starts a
    // relative result.
    boolean first = false;

    // add our names before backups
    for(int i=0; i<depth()-other.getBackupDepth(); ++i)
    {
      if (first) s.append('/'); else first = true;
      s.append(nameAt(i));   
    }          
    
    // now add the merge path names
    for(int i=0; i<other.depth(); ++i)
    {
      if (first) s.append('/'); else first = true;
      s.append(other.nameAt(i));   
    }                                                                          
    
    // merged fragment
    if (other.fragment != null) s.append('#').append(other.fragment);
    
    return newInstance(s.toString());
  }

  
////////////////////////////////////////////////////////////////
// Autoformat
//////////////////////////////////////////////////////////////// 
  
  /**
   * Convert to formatted notation: "<scheme>:<body>".
   */
  public String toString() 
  { 
    StringBuffer s = new StringBuffer(); 
    s.append(scheme).append(':');        
    s.append(body);    
    return s.toString();
  }
      
                                         
////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////  
               
  /**
   * Parse the body into fragment, prefix and names.
   */
  void parse()
  {

    try
    {                         
      // handle blank path
      if (body.length() == 0) return;
      
      // save off body
      String fullBody = body;        
      
      // extract fragment
      int pound = body.indexOf('#');
      if (pound >= 0)
      {        
        fragment = body.substring(pound+1);
        // The fragment is cut off temporarily so prefix and name parsing never see it; the full
        // body is restored afterwards.
        body = body.substring(0, pound);
      }                 
            
      // prefix
      int i = parsePrefix();
      
      // names
      parseNames(i);      
                                    
      // revert to full body
      body = fullBody;                
    }                      
    catch(SyntaxException e) { throw e; }
    catch(Throwable e) { throw new SyntaxException(body, e); }                         

  }

  int parsePrefix()
  {
    String body = this.body;    
    int length = body.length();
    int c0 = length > 0 ? body.charAt(0) : -1;
    int c1 = length > 1 ? body.charAt(1) : -1;          
    
    // //
    if (c0 == '/')
    {
      if (c1 == '/')
      {
         absMode = AUTHORITY_ABSOLUTE;
         // The search starts at 3 so the authority holds at least one character; "//h/x" finds the
         // slash at 3.
         int slash = body.indexOf('/', 3);
         if (slash < 0)
         {
           authority = body.substring(2, length);
           checkAuthority(authority);
           return length;
         }                     
         authority = body.substring(2, slash);
         checkAuthority(authority);
         return slash+1;
      }
    
      // /
      else
      {
        absMode = LOCAL_ABSOLUTE;
        // One slash after the leading one is skipped, so "//" never reaches here but "/" alone
        // yields no names.
        return skipSlash(body, 1);
      }
    }                                        
    
    // !
    if (c0 == '!') 
    {
      absMode = SYS_HOME_ABSOLUTE;
      return 1;
    }
    
    // ^
    if (c0 == '^') 
    {
      absMode = STATION_HOME_ABSOLUTE;
      return 1;
    }
    
    // .
    if (c0 == '.')
    {
      absMode = RELATIVE;
      // A leading dot that is not a backup, such as ".hidden", returns 0 and is parsed as an
      // ordinary name.
      return parseBackup(); 
    }
    
    // relative
    absMode = RELATIVE;
    return 0;     
  }
       

  int parseBackup()
  {
    String body = this.body;
    int length = body.length(); 
    // A lone "." is rejected rather than treated as the current folder.
    if (length == 1)
      throw new SyntaxException("Dot not supported: " + body);
    int second = body.charAt(1);

    
    if (second != '.')
    {              
      if (second == '/') throw new SyntaxException("Dot/ not supported: " + body);
      return 0;
    }
    
    for(int i=0; i<length;) 
    { 
      int c0 = body.charAt(i);
      int c1 = i+1<length ? body.charAt(i+1) : -1;
      // A missing third character counts as '/', so a trailing ".." is a complete backup.
      int c2 = i+2<length ? body.charAt(i+2) : '/';

      if (c0 != '.') return i;  
      
      if (c1 != '.') 
      {        
        if (c1 == '/') throw new SyntaxException("Single dot unsupported: " + body);
        return i;
      }
      
      if (c2 != '/') throw new SyntaxException("Expecting ../ backup: " + body);
      
      // Each "../" adds one to the depth; "../../a" ends at index 6 with backupDepth 2.
      i+=3;
      backupDepth++;
    }

    // this path is all .. and won't reach the next stage
    return length;
  }


  void parseNames(int start)
  {
    String body = this.body;
    int length = body.length();  
    
    // condition with empty names
    if (start >= length) return;                
    
    // can't end in a slash
    if (body.charAt(length-1) == '/') throw new SyntaxException("Trailing slash: " + body);  
    
    // walk through path and get into name array
    String[] temp = new String[64];
    int n = 0;        
    for(int i=start; i<length;)
    {
      int c = body.charAt(i);
      if (c == '/')
      {               
        // don't allow double slashes
        if (i == start) throw new SyntaxException("Illegal double slashes: " + body);
        String name = body.substring(start, i);
        if (name.startsWith("..")) throw new SyntaxException("Illegal backup in path: " + body);
        temp[n++] = name;
        start = i+1;
      }
      else if (!isName(c))
        throw new SyntaxException("Illegal char '" + (char)c + "' in body: " + body);
      ++i;
    }
    String name = body.substring(start, length);            
    if (name.startsWith("..")) throw new SyntaxException("Illegal backup in path: " + body);
    temp[n++] = name;
    
    // copy final name array and assign out
    this.names = new String[n];
    System.arraycopy(temp, 0, names, 0, n);             
  }        


  int skipSlash(String body, int index)
  {
    // Returns the index unchanged at the end of the body, so "/" parses as root with no names.
    if (index >= body.length()) return index;
    if (body.charAt(index) == '/') return index+1;
    return index;
  }

  void checkAuthority(String auth)
  {
    if (auth.length() == 0) throw new SyntaxException("Missing authority name: " + body);
    for(int i=0; i<auth.length(); ++i)
    {
      if (!isAuthority(auth.charAt(i)))
        throw new SyntaxException("Illegal char '" + auth.charAt(i) + "' in authority: " + body);
    }
  }
              

////////////////////////////////////////////////////////////////
// Hash/Equals/Compare
////////////////////////////////////////////////////////////////

  public int hashCode() 
  { 
    // Uses the same scheme and body that equals compares, so equal paths hash alike; two spellings
    // of one location differ.
    return new StringBuffer().append(scheme).append(':').append(body).toString().hashCode();
  }
  
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FilePath)) return false;
    if (!body.equals(((FilePath)obj).body)) return false;
    if (!scheme.equals(((FilePath)obj).scheme)) return false;
    return true;
  }        

  public int compareTo(Object obj)
  {
    // Non-FilePath objects compare as equal here, which equals does not agree with.
    if (!(obj instanceof FilePath)) return 0;  
    if (!scheme.equals(((FilePath)obj).scheme))
      return scheme.compareTo(((FilePath)obj).scheme);
    return body.compareTo(((FilePath)obj).body);
  }       
                
////////////////////////////////////////////////////////////////
// Chars
//////////////////////////////////////////////////////////////// 
     
  /**
   * Is a legal path name char: anything except control
   * characters, DEL, and " \ &lt; &gt; ? * / |
   */
  static boolean isName(int c)
  {                                            
    return !(
              c <= 0x1f || 
              c == '\177' ||
              c == '"'    ||   
              c == '\\'   ||
              c == '<'    ||
              c == '>'    ||
              c == '?'    ||
              c == '*'    ||
              c == '/'    ||
              c == '|'    );
  }
  
  static boolean isAuthority(int c)
  {
    return ((c >= 'a') && (c <= 'z')) ||
           ((c >= 'A') && (c <= 'Z')) ||
           ((c >= '0') && (c <= '9')) ||
           (c == '_') ||
           (c == '.') ||
           (c == '-');                                        
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
          
  private final void initNames()
  {  
    // initialize
    names = NO_NAMES;
  }       
  
  /** Constructor with arguments. */
  public FilePath(String scheme, String body)
    throws SyntaxException
  {
    // Names default to the shared empty array, kept as-is for blank bodies and bare bases such as
    // "/" or "!".
    initNames();
                                                 
    // parse
    this.scheme = TextUtil.toLowerCase(scheme).trim();
    // Both parts are trimmed before parsing, so surrounding whitespace never reaches the name
    // checks or equals.
    this.body   = body.trim();
    parse();
  }       

  /** Constructor taking a body with the "file" scheme. */
  public FilePath(String combo)
    throws SyntaxException
  {
    initNames();

    // parse
    this.scheme = "file";
    this.body   = combo.trim();
    parse();
  }       
 
                                          
////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////// 
                
  /* Raw scheme name to lower case */
  private String scheme;                                
  
  /* Entire body suffix after ":" separator */
  private String body;


  /* Absolute mode:
   *   0 -  relative
   *   1 -  //
   *   2 -  /
   *   3 -  !
   *   4 -  ^
   */
  private int absMode = 0;

  /* If authority absolute, this is authority */
  private String authority;
  
  /* Depth of names leading with ..
   *   foo             backupDepth=0
   *   ../foo          backupDepth=1
   *   /foo            backupDepth=0 
   */              
  private int backupDepth = 0; 
  
  /* Names of the path (excluding backups/absBase).
   * Slash separators are excluded.  
   * If depth() == 0 then absolute is root or empty 
   * relative.  NO_NAMES used for depth() == 0.
   */
  private String[] names;
  
  /* Fragment after '#' */
  private String fragment;
  
  /* Use ref external to the array for empty */
  private static final String[] NO_NAMES = new String[0];
    
}
