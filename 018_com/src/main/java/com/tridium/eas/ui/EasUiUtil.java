package com.tridium.eas.ui;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Utility methods for UI development for EasStation.
 */
public final class EasUiUtil
{

  /**
   * The bold font is built once and cached, so later changes to the Look and Feel defaults are not
   * picked up.
   */
  public static final Color DP_NORMALIZED_COLOR = new Color(210, 228, 252);
  private static Font boldLabelFont = null;

  /** Trims characters from the beginning of the string, keeping its end in view */
  public static final int TRIM_BEGINNING = 0;
  /** Trims characters from the end of the string, keeping its beginning in view */
  public static final int TRIM_END = 1;


  ////////////////////////////////////////////////////////////////
  // Fonts and Labels
  ////////////////////////////////////////////////////////////////


  public static final synchronized Font getBoldLabelFont()
  {
    if (boldLabelFont == null)
    {
      // The family comes from the theme, while the style and size come from the Look and Feel
      // label font, with bold added to the style.
      Font lf = UIManager.getDefaults().getFont("Label.font");
      boldLabelFont = new Font(Theme.widget().getTextFont().getName(), lf.getStyle() | Font.BOLD, lf.getSize());
    }
    return boldLabelFont;
  }


  public static final JLabel createBoldLabel(final String labelText)
  {
    final JLabel jl = new JLabel(labelText);
    jl.setFont(getBoldLabelFont());
    return jl;
  }


  public static final JLabel createDataLabel()
  {
    final JLabel jl = new JLabel();
    jl.setForeground(Color.darkGray);
    return jl;
  }


  ////////////////////////////////////////////////////////////////
  // Fit Text
  ////////////////////////////////////////////////////////////////

  /**
   * Truncates a string so that it will fit within a certain width.
   * Characters are trimmed from the end and an ellipsis is added there.
   *
   * @param trim   The string to trim.
   * @param fm     The FontMetrics of the font being used to draw the string.
   * @param width  Max width of string.
   */
  public static final String trimToWidth(final String trim, final FontMetrics fm, final int width)
  {
    return trimToWidth(trim, fm, width, TRIM_END);
  }
  
  public static final String trimToWidth(final String trim, final FontMetrics fm, final int width, final int trimmedSpot)
  {
    // A null string is returned unchanged, and so is a string that already fits.
    if (trim == null || fm.stringWidth(trim) <= width)
    {
      return trim;
    }

    final int ellipsisWidth = fm.stringWidth("...");

    int i = 0;

    // Characters are dropped one at a time until the text plus "..." fits. For example, with
    // "abcdef", a width of 30, 6 pixels per character and an 18 pixel ellipsis, two characters
    // stay: "ab...".
    while (ellipsisWidth + fm.stringWidth(trimString(trim, i, trimmedSpot)) > width)
    {
      i++;
      // If even a single character plus the ellipsis is too wide, the result is an empty string
      // rather than the ellipsis alone.
      if (i >= trim.length())
      {
        return "";
      }
    }

    if (trimmedSpot == TRIM_BEGINNING)
    {
      return "..." + trimString(trim, i, TRIM_BEGINNING);
    }
    else
    {
      return trimString(trim, i, TRIM_END) + "...";
    }
  }


  /**
   * Truncate - Trims a string by a certain number of characters.
   *
   * @param trim       The string to be trimmed.
   * @param numToTrim  The number of characters to trim.
   * @param trimmedSpot Describes whether to trim the beginning or the end of the string
   * @return The trimmed string.
   */
  private static final String trimString(final String trim, final int numToTrim, final int trimmedSpot)
  {
    if (trimmedSpot == TRIM_BEGINNING)
    {
      return trim.substring(numToTrim);
    }
    else
    {
      return trim.substring(0, trim.length() - numToTrim);
    }
  }


  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public static final String replace(final String input, final String search, final String replace)
  {
    // A null input gives an empty string instead of null.
    if (input == null)
    {
      return "";
    }

    final int searchLength = search.length();
    final int inputLength = input.length();

    // an empty search string would never advance the loop below
    if (searchLength == 0 || input.indexOf(search) < 0)
    {
      return input;
    }

    int i = 0;
    final StringBuffer result = new StringBuffer();
    // Matching moves from left to right without overlapping, so replacing "aa" in "aaa" replaces
    // only the first pair. The replacement text is never searched again.
    while (i < inputLength)
    {
      if (input.regionMatches(i, search, 0, searchLength))
      {
        result.append(replace);
        i += searchLength;
      }
      else
      {
        result.append(input.charAt(i));
        i++;
      }
    }

    return result.toString();
  }
}
