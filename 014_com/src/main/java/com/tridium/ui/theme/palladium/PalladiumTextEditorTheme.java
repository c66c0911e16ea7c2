/*
 * Chooses the text editor's background from its enabled and editable state, uses the shadow color
 * for disabled text, and uses the fixed-width font for all text.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.TextEditorTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.text.BTextEditor;

/**
 * PalladiumTextEditorTheme is the theme for TextEditor.
 * @see TextEditor
 * 
 */
public class PalladiumTextEditorTheme
  extends PalladiumWidgetTheme
  implements TextEditorTheme
{

  public BBrush getTextBackground(BTextEditor te)
  {
    // The editor counts as enabled only when its parent widget is also enabled.
    boolean enabled = te.isEnabled() && te.getParentWidget().isEnabled();

    // Only an enabled, editable editor gets the window background; a disabled or read-only editor
    // gets the control background.
    return (enabled && te.getEditable()) ? getWindowBackground() : getControlBackground();
  }
  
  public BBrush getDisabledTextBrush() { return controlShadow; }
  public BBrush getDisabledTextBrush(IStylable stylable)
  {
    return getDisabledTextBrush();
  }
  
  public BFont getFont() { return getFixedWidthFont(); }
}
