/*
 * Converts NSS text values into graphics and number types and applies them to a CustomWidgetTheme.
 * makeValueByTag chooses the type from the ending of a tag name, and NSS and NSSReader use it to
 * convert stored values. setThemeProperty instead finds a one-argument setter by reflection, and
 * makeResult chooses the type from that setter's parameter. Both routes share the make helpers,
 * which read "none" as an empty font, brush, inset or image. A static flag set through
 * setIncreaseFontSize enlarges the fonts that makeFont builds.
 */
package com.tridium.ui.theme.custom.nss;

import com.tridium.ui.theme.custom.CustomWidgetTheme;

import java.lang.reflect.Method;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.log.Log;

public class NSSUtils
{
  /**
   * Affects only fonts built by later makeFont calls; values already converted keep their size.
   */
  public static void setIncreaseFontSize(boolean value)
  {
    increaseFontSize = value;
  }  
  
  /**
   * The tag must equal the setter name after "set" with its first letter lowered, so tag
   * "buttonFont" finds setButtonFont. The first one-parameter match wins, and Class.getMethods
   * returns methods in no fixed order, so which overload is chosen is not predictable. Returns
   * true only when the setter ran without error; a missing setter or a failed call is logged and
   * returns false.
   */
  public static boolean setThemeProperty(CustomWidgetTheme theme, String tagName, Object value)
  {
    Method method = null;
    Method[] candidates = theme.getClass().getMethods();

    for (int m = 0; m < candidates.length; m++)
    {
      Method candidate = candidates[m];

      if (candidate.getName().startsWith("set"))
      {
        if (decapitalize(candidate.getName().substring(3)).equals(tagName))
        {
          Class[] args = candidate.getParameterTypes();
          if (args.length == 1)
          {
            method = candidate;
            break;
          }
        }
      }
    }

    if (method != null
        && method.getParameterTypes().length == 1)
    {
      Object obj = makeResult(method.getParameterTypes()[0], theme, value);

      if (obj != null)
      {
        try
        {
          method.invoke(theme, new Object[] { obj });
          return true;
        }
        catch (Exception e)
        {
          StringBuffer sb = new StringBuffer();
          sb.append("Error invoking theme set method.").append(" \nTarget").append(
              " class ").append(theme.getClass().getName()).append(
              "\nTarget method ").append(method.getName()).append(
              "\nParameter ").append(obj);
          logger.error(sb.toString());
          e.printStackTrace();
          return false;
        }
      }
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append(tagName).append(" does not have a valid setter on ").append(
          theme.getClass().getName());
      logger.error(sb.toString());
    }

    return false;
  }

  /**
   * Lowers the first letter unless the first two letters are both upper case, so "ButtonFont"
   * becomes "buttonFont" and "URLImage" stays "URLImage".
   */
  private static final String decapitalize(String name)
  {
    if (name == null)
    {
      return null;
    }

    if (name.length() == 0 || (name.length() > 1 && Character.isUpperCase(name.charAt(1))))
    {
      return name;
    }

    char[] chars = name.toCharArray();
    chars[0] = Character.toLowerCase(chars[0]);
    return new String(chars);
  }

  // converts a string value to the setter's parameter type
  private static final Object makeResult(Class clazz, CustomWidgetTheme theme, Object value)
  {
    // Values that are not strings pass through unchanged.
    if (!(value instanceof String))
    {
      return value;
    }

    String svalue = (String) value;
    Class fontClazz = fontClass;

    if (fontClazz == null)
    {
      // With byClass false, classForName returns the element class of the array name, here
      // BFont.class. The result is cached in a static field so the lookup happens only once.
      fontClazz = classForName("[Ljavax.baja.gx.BFont;", false);
      fontClass = fontClazz;
    }

    if (clazz == fontClazz)
    {
      return makeFont(svalue);
    }

    Class brushClazz = brushClass;

    if (brushClazz == null)
    {
      brushClazz = classForName("[Ljavax.baja.gx.BBrush;", false);
      brushClass = brushClazz;
    }

    if (clazz == brushClazz)
    {
      return makeBrush(svalue);
    }

    Class insetsClazz = insetsClass;

    if (insetsClazz == null)
    {
      insetsClazz = classForName("[Ljavax.baja.gx.BInsets;", false);
      insetsClass = insetsClazz;
    }

    if (clazz == insetsClazz)
    {
      return makeInsets(svalue);
    }

    Class imageClazz = imageClass;

    if (imageClazz == null)
    {
      imageClazz = classForName("[Ljavax.baja.gx.BImage;", false);
      imageClass = imageClazz;
    }

    if (clazz == imageClazz)
    {
      return makeImage(svalue);
    }

    Class integerClazz = integerClass;

    if (integerClazz == null)
    {
      integerClazz = classForName("[Ljava.lang.Integer;", false);
      integerClass = integerClazz;
    }

    // Both Integer and primitive int parameters get an Integer, which reflection unboxes when the
    // setter is invoked.
    if ((clazz == integerClazz) || (clazz == Integer.TYPE))
    {
      return makeInteger(svalue);
    }

    Class doubleClazz = doubleClass;

    if (doubleClazz == null)
    {
      doubleClazz = classForName("[Ljava.lang.Double;", false);
      doubleClass = doubleClazz;
    }

    if ((clazz == doubleClazz) || (clazz == Double.TYPE))
    {
      return makeDouble(svalue);
    }

    Class stringClazz = stringClass;

    if (stringClazz == null)
    {
      stringClazz = classForName("[Ljava.lang.String;", false);
      stringClass = stringClazz;
    }

    if (clazz == stringClazz)
    {
      return svalue;
    }

    // Any other parameter type receives the raw string.
    return value;
  }

  /**
   * A 12-point font becomes 16-point with the same name and style when increaseFontSize is set.
   */
  private static final BFont makeFont(String value)
  {
    if ("none".equals(value))
    {
      return BFont.NULL;
    }

    BFont font = BFont.make(value);
    if (increaseFontSize)
    {
      font = BFont.make(font.getName(), font.getSize() + 4, font.getStyle());
    }
    return font;
  }

  private static final BBrush makeBrush(String value)
  {
    if ("none".equals(value))
    {
      return BColor.transparent.toBrush();
    }
    else
    {
      return BBrush.make(value);
    }
  }

  private static final BInsets makeInsets(String value)
  {
    if ("none".equals(value))
    {
      return BInsets.make("0");
    }
    else
    {
      return BInsets.make(value);
    }
  }

  private static final BImage makeImage(String value)
  {
    if ("none".equals(value))
    {
      return BImage.DEFAULT;
    }
    else
    {
      return BImage.make(value);
    }
  }

  private static final Integer makeInteger(String value)
  {
    return Integer.valueOf(value);
  }

  /**
   * Throws NumberFormatException for text that is not a number, and NSSReader.finalizeNSS wraps
   * that in an NSSException.
   */
  private static final Double makeDouble(String value)
  {
    return Double.valueOf(value);
  }

  /**
   * Checks tag endings in a fixed order, and the first match decides: "button-color" gives a
   * brush, "title-font" a font, "padding" insets, "icon-image" an image and "min-width" a Double.
   * Tags with none of these endings, and values that are not strings, are returned unchanged.
   */
  public static Object makeValueByTag(String tagName, Object val)
  {
    if (!(val instanceof String))
    {
      return val;
    }

    String value = (String) val;

    if (tagName.endsWith("color")
        || tagName.endsWith("outline")
        || tagName.endsWith("shadow")
        || tagName.endsWith("highlight"))
    {
      // might be any of the textfield BColors; doesn't matter here.
      return makeBrush(value);
    }
    else if (tagName.endsWith("font"))
    {
      BFont font = makeFont(value);

      // Under a tag starting with "fixed", a font whose '.' and 'm' have different widths is not
      // fixed-width, so it is replaced by the monospaced family at the same size and style.
      if (tagName.startsWith("fixed"))
      {
        if (font.width(".") != font.width("m"))
        {
          logger.warning(new StringBuffer().append(tagName).append(
              " was not a fixed-width font. Reverting to monospaced.").toString());
          font = BFont.make("monospaced", font.getSize(), font.getStyle());
        }
      }

      return font;
    }
    else if (tagName.endsWith("padding"))
    {
      return makeInsets(value);
    }
    else if (tagName.endsWith("image"))
    {
      return makeImage(value);
    }
    else if (tagName.endsWith("width")
        || tagName.endsWith("height"))
    {
      return makeDouble(value);
    }
    else
    {
      return val;
    }
  }

  /**
   * With byClass false, an array name such as "[Ljava.lang.Double;" gives its element class. A
   * missing class is thrown as NoClassDefFoundError.
   */
  static Class classForName(String className, boolean byClass)
  {
    Class clazz = null;
    try
    {
      clazz = Class.forName(className);
      return (byClass ? clazz : clazz.getComponentType());
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private static boolean increaseFontSize;
  static final Log logger = Log.getLog("com.tridium.ui.theme.custom.nss");
  /**
   * Classes looked up on first use by makeResult; null until then.
   */
  static Class fontClass;
  static Class brushClass;
  static Class insetsClass;
  static Class imageClass;
  static Class integerClass;
  static Class doubleClass;
  static Class stringClass;
}
