/*
 * Picks text editor colours and font: an editable editor whose parent is also enabled gets the
 * window background, and any other gets the control background. Disabled text uses the control
 * shadow, and the font is fixed-width.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TextEditorTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.text.BTextEditor;

/**
 * Theme.
 */
public class CuriumTextEditorTheme
    extends CuriumWidgetTheme
    implements TextEditorTheme
{
  public BBrush getTextBackground(BTextEditor widget)
  {
    // Both the editor and its direct parent must be enabled; a parent-less editor would make
    // getParentWidget return null here.
    boolean enabled = widget.isEnabled() && widget.getParentWidget().isEnabled();
    return  enabled && widget.getEditable() ?
      getWindowBackground() :
      getControlBackground();
  }

  public BBrush getDisabledTextBrush()
  {
    return controlShadow;
  }
  
  public BBrush getDisabledTextBrush(IStylable area)
  {
    return getDisabledTextBrush();
  }

  public BFont getFont()
  {
    return getFixedWidthFont();
  }
}
