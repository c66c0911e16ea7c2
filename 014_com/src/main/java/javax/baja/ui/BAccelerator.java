/*
 * Holds one keyboard shortcut as a key code plus a modifier bitmask in which 1 is Shift, 2 Ctrl, 4
 * Meta and 8 Alt. Instances come from the make factories, one taking the numbers and one parsing
 * "+"-separated text; the text form is cached in string and is what encode, decode and toString
 * exchange. keyCodeStrings turns codes back into names when no text was parsed, and NULL keeps
 * code 0 and the text "null", which decodeFromString maps back to it.
 */
package javax.baja.ui;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BKeyEvent;

/**
 * BAccelerator models a single key used as a keyboard
 * shortcut along with any combination of the Ctrl, Shift,
 * Alt and Meta modifier keys.
 */
public final class BAccelerator
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Factory method for creating an accelerator based on
   * a particular key code and modifiers.
   */
  static public BAccelerator make(int keyCode, int modifiers)
  {
    BAccelerator acc = new BAccelerator();
    // Clearing the "null" default makes encodeToString build the text from the numbers on first
    // use instead of reporting the null accelerator's text.
    acc.string = null;
    acc.keyCode = keyCode;
    acc.modifiers = modifiers;
    return acc;
  }

  /**
   * Factory method for creating an accelerator based on
   * a formatted string.
   *
   * Example:
   *   "Ctrl+Alt+F1"
   *   "Shift+Delete"
   *   "A"
   */
  static public BAccelerator make(String str)
  {
    try
    {
      BAccelerator acc = new BAccelerator();
      acc.parse(str);
      return acc;
    }
    catch (Exception e)
    {
      // Every parse failure, such as an unknown key name or a key that is not the last token,
      // surfaces as this one exception type; the original exception is not attached.
      throw new IllegalArgumentException("Invalid accelerator \"" + str + "\"");
    }
  }

  private BAccelerator()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return if this instance is the null accelerator.
   */
  public boolean isNull() { return this == NULL; }

  /**
   * Return if this accelerator matches the specified
   * key event.
   */
  public boolean isMatch(BKeyEvent event)
  {
    // The XOR is zero only when the masks are identical, so extra held modifiers block a match:
    // Ctrl+S (2) against a Ctrl+Shift event (3) gives 2 ^ 3 = 1.
    return keyCode == event.getKeyCode() &&
           ((modifiers ^ event.getModifiers()) == 0);
  }

  /**
   * Return the bitmask of modifier key states which are part
   * of the accelerator key combination.
   */
  public int getModifiers()
  {
    return modifiers;
  }

  /**
   * Return the key code of the key which is part of the accelerator key combination.
   */
  public int getKeyCode()
  {
    return keyCode;
  }

  /**
   * Return the formatted string of the modifier keys which are part
   * of the accelerator key combination.
   */
  public String getModifiersString()
  {
    StringBuffer buf = new StringBuffer();
    // Names come out in the fixed order Ctrl, Shift, Alt, Meta whatever the bit values; modifiers
    // 10 (2 | 8) gives "Ctrl+Alt".
    if ((modifiers & 2) != 0) buf.append("Ctrl+");
    if ((modifiers & 1) != 0) buf.append("Shift+");
    if ((modifiers & 8) != 0) buf.append("Alt+");
    if ((modifiers & 4) != 0) buf.append("Meta+");
    if (buf.length() > 0)
      buf.setLength(buf.length()-1); // strip trailing +
    return buf.toString();
  }

  /**
   * Return the string representation of the key which is part
   * of the accelerator key combination.
   */
  public String getKeyCodeString()
  {
    String result = null;
    // Code 0, codes of 255 and above, and codes with no entry in the table all throw.
    if (keyCode > 0 && keyCode < keyCodeStrings.length)
      result = keyCodeStrings[keyCode];
    if (result != null) return result;
    throw new IllegalArgumentException("Invalid key code: " + keyCode);
  }

////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////

  private void parse(String str)
  {
    // The input text is kept exactly as given, so make("ctrl+a") encodes back as "ctrl+a", not
    // "Ctrl+A", while equals still treats the two as the same accelerator.
    string = str;
    // Lowering the case makes names case-insensitive; the tokenizer returns no empty tokens, so
    // charAt(0) below always has a character to read.
    StringTokenizer st = new StringTokenizer(TextUtil.toLowerCase(str), "+");
    while (st.hasMoreTokens())
    {
      String x = st.nextToken();

      int c0 = x.charAt(0);
      int len = x.length();
      switch(len)
      {
        case 1:
          // Letters map to their upper-case character codes and digits to their own, so "q" gives
          // 'A' + 16 = 81.
          if ('a' <= c0 && c0 <= 'z')
            keyCode = 'A' + (c0 - 'a');
          else if ('0' <= c0 && c0 <= '9')
            keyCode = '0' + (c0 - '0');
          else if (c0 == '/')
            keyCode = '/';
          else
            throw new RuntimeException();
          break;

        default:
          int c1 = x.charAt(1);
          switch(c0)
          {
            case 'a':
              // The continue restarts the token loop and skips the last-token check, so modifiers
              // may come in any number and order before the key; a repeated modifier just sets the
              // same bit again.
              if (x.equals("alt"))    { modifiers |= 8; continue; }
              break;
            case 'b':
              if (x.equals("backspace"))  keyCode = 8;
              break;
            case 'c':
              if (x.equals("ctrl"))       { modifiers |= 2; continue; }
              break;
            case 'd':
              if (x.equals("down"))       keyCode = 40;
              if (x.equals("delete"))     keyCode = 127;
              break;
            case 'e':
              if (x.equals("end"))        keyCode = 35;
              if (x.equals("esc"))        keyCode = 27;
              break;
            case 'f':
              // Names f1 to f9 map to 112 plus the digit minus one, so "f5" gives 116; "f0"
              // matches nothing and leaves the key code unset.
              if (len == 2 && ('1' <= c1 && c1 <= '9')) { keyCode = 112 + (c1-'1'); break; }
              if (x.equals("f10"))        { keyCode = 121; break; }
              if (x.equals("f11"))        { keyCode = 122; break; }
              if (x.equals("f12"))        { keyCode = 123; break; }
              break;
            case 'h':
              if (x.equals("home"))      keyCode = 36;
              break;
            case 'i':
              if (x.equals("insert"))    keyCode = 155;
              break;
            case 'l':
              if (x.equals("left"))      keyCode = 37;
              break;
            case 'm':
              if (x.equals("meta"))      { modifiers |= 4; continue; }
              break;
            case 'p':
              if (x.equals("pageup"))    { keyCode = 33; break; }
              if (x.equals("pagedown"))    keyCode = 34;
              break;
            case 'r':
              if (x.equals("right"))     keyCode = 39;
              break;
            case 's':
              if (x.equals("shift"))     { modifiers |= 1; continue; }
              if (x.equals("space"))     { keyCode = 32; break; }
              break;
            case 't':
              if (x.equals("tab"))       keyCode = 9;
              break;
            case 'u':
              if (x.equals("up"))        keyCode = 38;
              break;
          }
          // A multi-character word that matches no name leaves the key code unchanged and still
          // goes through the last-token check.
          break;
      }

      // the key must be the last token
      if (st.hasMoreTokens())
        throw new RuntimeException();
      else
        break;
    }

    // Zero here means no key was recognised, as for text of only modifiers such as "ctrl+shift" or
    // an unknown last word.
    if (keyCode == 0)
      throw new RuntimeException();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // Uses the same two fields as equals and ignores the cached text, so equal accelerators hash
    // alike.
    return keyCode ^ ~modifiers;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BAccelerator)
    {
      BAccelerator that = (BAccelerator)obj;
      // The text is not compared, so make(0, 0) equals NULL even though its isNull returns false,
      // since that test is by identity.
      return this.keyCode == that.keyCode && this.modifiers == that.modifiers;
    }
    return false;
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

////////////////////////////////////////////////////////////////
// Persistance
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // Writes the same text that decode parses back, so the binary and string forms share one
    // format.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    // For accelerators made from numbers the text is built once and cached; with no modifiers only
    // the key name is written, as in "F5", otherwise for example "Ctrl+Shift+F5".
    if (string == null)
      if (modifiers == 0)
        string = getKeyCodeString();
      else
        string = getModifiersString() + '+' + getKeyCodeString();
    return string;
  }

  public BObject decodeFromString(String string)
    throws IOException
  {
    try
    {
      // "null" is tested first because parsing it would find no key; this comparison is
      // case-sensitive, unlike parsing.
      if (string.equals("null")) return NULL;
      return BAccelerator.make(string);
    }
    catch(Exception e)
    {
      throw new IOException("Invalid accelerator: " + string);
    }
  }

////////////////////////////////////////////////////////////////
// Instance Fields
////////////////////////////////////////////////////////////////

  private int modifiers;  // modifier bitmask
  private int keyCode;    // key code
  private String string = "null"; // encoded / toString

////////////////////////////////////////////////////////////////
// Dynamic Types
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Singletons
////////////////////////////////////////////////////////////////

  public static final BAccelerator NULL = new BAccelerator();
  public static final BAccelerator DEFAULT = NULL;

////////////////////////////////////////////////////////////////
// KeyCode mappings
////////////////////////////////////////////////////////////////

  private static final String[] keyCodeStrings = new String[255];

  static
  {
    // The expression reduces to i, so each letter code maps to its own upper-case letter, as do
    // the digit codes in the next loop; 112 to 123 become "F1" to "F12".
    for (int i = 'A'; i <= 'Z'; ++i)
      keyCodeStrings[i] = String.valueOf((char)('A' + i - 'A'));
    for (int i = '0'; i <= '9'; ++i)
      keyCodeStrings[i] = String.valueOf((char)('0' + i - '0'));
    for (int i = 112; i <= 123; ++i)
      keyCodeStrings[i] = "F" + (i - 112 + 1);
    keyCodeStrings['/'] = "/";
    keyCodeStrings[38] = "Up";
    keyCodeStrings[40] = "Down";
    keyCodeStrings[37] = "Left";
    keyCodeStrings[39] = "Right";
    keyCodeStrings[36] = "Home";
    keyCodeStrings[35] = "End";
    keyCodeStrings[155] = "Insert";
    keyCodeStrings[127] = "Delete";
    keyCodeStrings[33] = "PageUp";
    keyCodeStrings[34] = "PageDown";
    keyCodeStrings[8] = "Backspace";
    keyCodeStrings[9] = "Tab";
    keyCodeStrings[32] = "Space";
    keyCodeStrings[27] = "Esc";
  }

////////////////////////////////////////////////////////////////
// Class Properties
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAccelerator.class);

}
