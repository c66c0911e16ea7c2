package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TextEditorTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.text.BTextEditor;

/**
 * CustomTextEditorTheme
 */
public class CustomTextEditorTheme
  extends CustomWidgetTheme
  implements TextEditorTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "text-editor";
  }

  /**
   * Return the background brush for the specified text editor.
   */
  public BBrush getTextBackground(BTextEditor te)
  {
    // The editor background is the ordinary control background for that widget.
    return getControlBackground(te);
  }

  /**
   * Return the text color used to paint the
   * text of disabled BTextEditors.
   */
  public BBrush getDisabledTextBrush()
  {
    return getTextDisabled();
  }

  /**
   * Return the disabled text brush for the given stylable.
   */
  public BBrush getDisabledTextBrush(IStylable style)
  {
    return getTextDisabled(style);
  }

  /**
   * Return the font used to layout and paint text.
   * The default font used for text controls is fixed width.
   */
  public BFont getFont()
  {
    // Text editors use the fixed-width font rather than the plain text font.
    return getFixedWidthFont();
  }

}
