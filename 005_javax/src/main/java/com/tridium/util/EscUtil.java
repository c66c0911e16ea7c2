package com.tridium.util;

import javax.baja.nre.util.TextUtil;

/**
 * EscUtil is used to escape the string names for slots
 * and ords.  The escape rules are:
 *   - use $hh for invalid characters where hh is the two digit
 *     hexadecimal character representation
 *   - use $uhhhh for invalid non-latin-1 characters where 
 *     hhhh is the four digit hexadecimal character representation
 */
public abstract class EscUtil
{ 
/////////////////////////////////////////////////////////////////////////
// Statics
/////////////////////////////////////////////////////////////////////////

  public static final EscUtil slot = new SlotEsc();
  /**
   * The ord rules differ from the slot rules: start and part accept the same set, which is any
   * printable ASCII character except '$' and '|'.
   */
  public static final EscUtil ord = new OrdEsc();
  
/////////////////////////////////////////////////////////////////////////
// Validation
/////////////////////////////////////////////////////////////////////////

  /**
   * Return if a given name is valid, where invalid characters
   * must be escaped as $hh or $uhhhh.
   */
  public boolean isValid(String s)
  {
    try 
    {       
      // A null string throws NullPointerException, because it is not an IndexOutOfBoundsException.
      // An empty name is invalid.
      int len = s.length();
      if (len == 0) return false;

      ///////////////////
      // Loop through
      //////////////////

      for (int i=0; i<len; ++i)
      {
        char ch = s.charAt(i);
        if (i == 0 ? !isStart(ch) : !isPart(ch))
        {
          // '$' is always outside the start and part sets, so every '$' must begin an escape.
          if (ch != '$') return false;
          // A '$' or "$u" at the end runs past the string and is caught below as invalid.
          ch = s.charAt(++i);
          if (ch == 'u')
          {
            // charMap has 128 entries; a character at 128 or above after '$' overruns the array,
            // and this is caught as invalid.
            if ((charMap[s.charAt(++i)] & CM_HEX) == 0) return false;
            if ((charMap[s.charAt(++i)] & CM_HEX) == 0) return false;
            if ((charMap[s.charAt(++i)] & CM_HEX) == 0) return false;
            if ((charMap[s.charAt(++i)] & CM_HEX) == 0) return false;
          }
          else
          {
            // "$4A" is accepted, and so are uppercase digits; '$u' is checked above only by the
            // letter 'u', so "$u" can never start a two-digit escape.
            if ((charMap[ch] & CM_HEX) == 0) return false;
            if ((charMap[s.charAt(++i)] & CM_HEX) == 0) return false;
          }
        }
      }

      return true;
    }
    catch (IndexOutOfBoundsException e)
    {
      // if we overrun array index then its not valid
      return false;
    }
  }

/////////////////////////////////////////////////////////////////////////
// Escaping
/////////////////////////////////////////////////////////////////////////

  /**
   * Escape a string as a slot or ord component name.
   */
  public String escape(String s)
  {
    int len = s.length();
    if (len == 0) return s;
    
    char[] chars = null;
    int out = 0;
    // The worst case is "$uhhhh", which is 6 chars for each input char.
    int missingIndex = len * 6;
    
    ////////////////////
    // first char
    ////////////////////
    
    char c = s.charAt(0);
    // The output buffer is allocated only when an escape is needed, so a name that is already
    // valid is returned as the same instance.
    if (!isStart(c)) 
    {
      chars = new char[missingIndex];
      out = escape(c, chars, out);
    }
    
    ////////////////////
    // rest of chars
    ////////////////////
    
    for(int i=1; i<len; ++i)
    {
      // if not missing all previous valid chars
      // append to our buffer, otherwise check
      // if this character is actually missing
      c = s.charAt(i);
      if (isPart(c))
      {
        if (chars != null)
          chars[out++] = c;
      }
      else
      {
        if (chars == null)
        {              
          // Copies the valid prefix scanned so far before the first escape is written.
          chars = new char[len*6];
          s.getChars(0, i, chars, 0);
          out = i;
        }
        out = escape(c, chars, out);
      }
    }

    // Returns s unchanged when every character was valid.
    if (chars == null) 
      return s;
    else
      return new String(chars, 0, out);
  }
  
  /**
   * Unescape a string as a slot or ord component name.
   * If the string does not have escaped characters, then
   * the original string is returned, otherwise a new 
   * string is returned.
   */
  public String unescape(String s)
  {
    // Unescaping never makes a string longer, so len chars are enough for the buffer. The input is
    // not validated: a trailing or truncated '$' throws StringIndexOutOfBoundsException.
    char[] chars = null;
    int out = 0;
    int len = s.length();
    
    for(int i=0; i<len; ++i)
    {
      char c = s.charAt(i);
      if (c != '$')
      {
        if (chars != null) chars[out++] = c;
      }
      else
      {
        if (chars == null)
        {          
          chars = new char[len];
          s.getChars(0, i, chars, 0);
          out = i;
        }

        c = s.charAt(++i);
        if (c == 'u')
        {
          chars[out++] = (char)
              ( (TextUtil.hexCharToInt(s.charAt(++i)) << 12) | 
                  (TextUtil.hexCharToInt(s.charAt(++i)) << 8) |
                  (TextUtil.hexCharToInt(s.charAt(++i)) << 4) |
                   TextUtil.hexCharToInt(s.charAt(++i)) );
        }
        else
        {
          // For example, "$2F" becomes '/'.
          chars[out++] = (char)
              ( (TextUtil.hexCharToInt(c) << 4) | TextUtil.hexCharToInt(s.charAt(++i)) );
        }
                 
      }
    }
    
    if (chars == null) 
      return s;
    else
      return new String(chars, 0, out);
  }
   
////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  /**
   * Valid characters for the start of a name.
   */
  public abstract boolean isStart(int c);
  
  /**
   * Valid  characters for anywhere in a name.
   */
  public abstract boolean isPart(int c);

/////////////////////////////////////////////////////////////////////////
// Implementation classes
/////////////////////////////////////////////////////////////////////////

  static class SlotEsc 
    extends EscUtil
  {
    public boolean isStart(int c)
    {
      // Characters at 128 or above are never valid, so they are always escaped with $u.
      if (c >= CM_LENGTH) return false;
      return (charMap[c] & CM_START) != 0;
    }
    
    public boolean isPart(int c) 
    {
      if (c >= CM_LENGTH) return false;
      return (charMap[c] & CM_PART) != 0; 
    }
  }

  static class OrdEsc 
    extends EscUtil
  {
    public boolean isStart(int c)
    {
      if (c >= CM_LENGTH) return false;
      return (charMap[c] & CM_ORD) != 0;
    }
    
    public boolean isPart(int c) 
    {
      if (c >= CM_LENGTH) return false;
      return (charMap[c] & CM_ORD) != 0; 
    }
  }
    
/////////////////////////////////////////////////////////////////////////
// Utility methods
/////////////////////////////////////////////////////////////////////////

  /**
   * Escape a character into the char array.
   */
  public static int escape(char c, char[] chars, int out)
  {
    // Lowercase hex, padded to match the escape form. For example, ' ' becomes "$20", '\t' becomes
    // "$09", and 0x3a9 becomes "$u03a9".
    String hex = Integer.toHexString(c);
    
    // Characters below 0x100 use the two-digit form; larger ones use the "$u" four-digit form.
    if (c < 0x10)
    {
      chars[out++] = '$';
      chars[out++] = '0';
      chars[out++] = hex.charAt(0);
    }
    else if (c < 0x100)
    {
      chars[out++] = '$';
      chars[out++] = hex.charAt(0);
      chars[out++] = hex.charAt(1);
    }
    else if (c < 0x1000)
    {
      chars[out++] = '$';
      chars[out++] = 'u';
      chars[out++] = '0';
      chars[out++] = hex.charAt(0);
      chars[out++] = hex.charAt(1);
      chars[out++] = hex.charAt(2);
    }
    else
    {
      chars[out++] = '$';
      chars[out++] = 'u';
      chars[out++] = hex.charAt(0);
      chars[out++] = hex.charAt(1);
      chars[out++] = hex.charAt(2);
      chars[out++] = hex.charAt(3);
    }
    
    return out;
  }
  
/////////////////////////////////////////////////////////////////////////
// Main
/////////////////////////////////////////////////////////////////////////

  public static void main(String[] args)
  {
    // Prints a single argument escaped both ways, together with its validity.
    String s = args[0];
    System.out.println("raw:  "+s);
    System.out.println("slot: "+slot.escape(s)+" ["+slot.isValid(s) + ']');
    System.out.println("ord:  "+ord.escape(s)+" ["+ord.isValid(s) + ']');
  }
  
/////////////////////////////////////////////////////////////////////////
// Char Categorization
/////////////////////////////////////////////////////////////////////////

  private static final int CM_LENGTH = 128;

  /**
   * Bit flags stored in charMap; one character can carry several of them.
   */
  private static final int CM_HEX   = 0x01;
  private static final int CM_START = 0x02;
  private static final int CM_PART  = 0x04;
  private static final int CM_ORD   = 0x08;

  private static byte[] charMap;
  static
  {
    charMap = new byte[CM_LENGTH];

    // allow ascii printable character in ord:
    //   space  20 32
    //   !      21 33
    //   "      22 34
    //   #      23 35
    //   $      24 36  XXX
    //   %      25 37
    //   &      26 38
    //   '      27 39
    //   (      28 40
    //   )      29 41
    //   *      2a 42
    //   +      2b 43
    //   ,      2c 44
    //   -      2d 45
    //   .      2e 46
    //   /      2f 47
    //   0..9   30-39 48-57
    //   :      3a 58
    //   ;      3b 59
    //   <      3c 60
    //   =      3d 61
    //   >      3e 62
    //   ?      3f 63
    //   @      40 64
    //   A-Z    41-5a 65-90
    //   [      5b 91
    //   \      5c 92
    //   ]      5d 93
    //   ^      5e 94
    //   _      5f 95
    //   `      60 96
    //   a-z    61-7a 97-122
    //   {      7b 123
    //   |      7c 124  XXX
    //   }      7d 125
    //   ~      7e 126
    //   0x7f  127
    
    // slot A-Z, a-z, 0-9, _
    for (int i=0x61; i<=0x7a; ++i) charMap[i] = CM_PART | CM_START; // a-z
    for (int i=0x41; i<=0x5a; ++i) charMap[i] = CM_PART | CM_START; // A-Z
    // Digits can be part of a slot name but cannot start one.
    for (int i=0x30; i<=0x39; ++i) charMap[i] = CM_PART | CM_HEX;   // 0-9
    
    // allow hex chars a-f, A-F
    for (int i=0x61; i<=0x66; ++i) charMap[i] |= CM_HEX; // a-f
    for (int i=0x41; i<=0x46; ++i) charMap[i] |= CM_HEX; // A-F

    // allow _ as slot part
    charMap[0x5f] = CM_PART;
            
    //  - don't allow $ or | in ord
    //  - only allow ascii 0x20-0x7f
    for (int i=0x20; i<0x80; ++i) 
      if (i != 0x24 && i != 0x7c)
        charMap[i] |= CM_ORD;
  }

}
