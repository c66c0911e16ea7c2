/*
 * Holds five password minimums as struct properties: length, lower case, upper case, digits and
 * special characters. Their defaults are 10, 1, 1, 1 and 0, and each has a facet minimum of 0.
 * isPasswordValid counts each character class in one pass and throws a localized exception when
 * any minimum is missed. DEFAULT, STRONG and OFF are shared presets built from the two
 * constructors.
 */
package javax.baja.user;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BPasswordStrength defines the requirements of a strong password.
 *
 */
public class BPasswordStrength extends BStruct
{

  public int getMinimumLength() { return getInt(minimumLength); }
  public void setMinimumLength(int v) { setInt(minimumLength, v, null); }
  /**
   * The minimum password length
   */
  public static final Property minimumLength = newProperty(0, 10, BFacets.make("min", 0));

  public int getMinimumLowerCase() { return getInt(minimumLowerCase); }
  public void setMinimumLowerCase(int v) { setInt(minimumLowerCase, v, null); }
  /**
   * The minimum number of lower case characters for a password
   */
  public static final Property minimumLowerCase = newProperty(0, 1, BFacets.make("min", 0));

  public int getMinimumUpperCase() { return getInt(minimumUpperCase); }
  public void setMinimumUpperCase(int v) { setInt(minimumUpperCase, v, null); }
  /**
   * The minimum number of upper case characters for a password
   */
  public static final Property minimumUpperCase = newProperty(0, 1, BFacets.make("min", 0));

  public int getMinimumDigits() { return getInt(minimumDigits); }
  public void setMinimumDigits(int v) { setInt(minimumDigits, v, null); }
  /**
   * The minimum number of digits for a password
   */
  public static final Property minimumDigits = newProperty(0, 1, BFacets.make("min", 0));

  public int getMinimumSpecial() { return getInt(minimumSpecial); }
  public void setMinimumSpecial(int v) { setInt(minimumSpecial, v, null); }
  /**
   * The minimum number of special characters for a password
   */
  public static final Property minimumSpecial = newProperty(0, 0, BFacets.make("min", 0));

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);
  static Class typeClass;
  static Class classForName(String name, boolean array)
  {
    try
    {
      Class cls = Class.forName(name);
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BPasswordStrength()
  {
  }

  /**
   * Arguments go through the setters in the order length, lower, upper, digits, special. For
   * example, STRONG (8, 0, 0, 1, 0) requires 8 characters and one digit.
   */
  public BPasswordStrength(int minLen, int minLower, int minUpper, int minDigits, int minSpecial)
  {
    setMinimumLength(minLen);
    setMinimumLowerCase(minLower);
    setMinimumUpperCase(minUpper);
    setMinimumDigits(minDigits);
    setMinimumSpecial(minSpecial);
  }

////////////////////////////////////////////////////////////////
// Testing
////////////////////////////////////////////////////////////////

  public void isPasswordValid(String pass)
    throws Exception
  {
    int upper = 0;
    int lower = 0;
    int digits = 0;
    int special = 0;

    // pass must not be null, because length() on null throws NullPointerException.
    int length = pass.length();
    for (int i = 0; i < length; i++)
    {
      char c = pass.charAt(i);
      // Any letter that is not upper case counts as lower case, including letters that have no
      // case at all.
      if (Character.isLetter(c))
      {
        if (Character.isUpperCase(c)) upper++;
        else lower++;
      }
      else if (Character.isDigit(c))
      {
        digits++;
      }
      else
      {
        // Every character that is neither a letter nor a digit counts as special, including spaces
        // and punctuation.
        special++;
      }
    }

    // All five minimums must hold, and success returns silently, so failure is signalled only by
    // the exception. For example, under DEFAULT "abcdefghij1" has length 11, 10 lower case letters
    // and 1 digit, but 0 upper case letters, so it fails.
    if (length >= getMinimumLength() &&
       digits >= getMinimumDigits() &&
       lower >= getMinimumLowerCase() &&
       upper >= getMinimumUpperCase() &&
       special >= getMinimumSpecial())
      return;

    // The message lists every rule with a nonzero minimum, not only the rules the password missed.
    StringBuffer sb = new StringBuffer(lex.getText("user.password.notStrong"));
    if (getMinimumLength() > 0) sb.append("\n- ").append(lex.getText("user.password.notLongEnough", new Object[] {new Integer(getMinimumLength())}));
    if (getMinimumDigits() > 0) sb.append("\n- ").append(lex.getText("user.password.notEnoughDigits", new Object[] {new Integer(getMinimumDigits())}));
    if (getMinimumLowerCase() > 0) sb.append("\n- ").append(lex.getText("user.password.notEnoughLowerCase", new Object[] {new Integer(getMinimumLowerCase())}));
    if (getMinimumUpperCase() > 0) sb.append("\n- ").append(lex.getText("user.password.notEnoughUpperCase", new Object[] {new Integer(getMinimumUpperCase())}));
    if (getMinimumSpecial() > 0) sb.append("\n- ").append(lex.getText("user.password.notEnoughSpecial", new Object[] {new Integer(getMinimumSpecial())}));
    throw new LocalizableException("baja", lex.getText(sb.toString()));
  }

  /**
   * One lexicon shared by all instances supplies the localized text for the failure message.
   */
  private static Lexicon lex = Lexicon.make("baja");

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  public static final BPasswordStrength DEFAULT = new BPasswordStrength();

  public static final BPasswordStrength STRONG = new BPasswordStrength(8, 0, 0, 1, 0);

  /**
   * With every minimum at 0, each check passes for any string, including the empty one.
   */
  public static final BPasswordStrength OFF = new BPasswordStrength(0, 0, 0, 0, 0);

}
