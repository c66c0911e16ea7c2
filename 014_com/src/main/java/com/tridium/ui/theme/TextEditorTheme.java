package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.text.BTextEditor;

/**
 * Paint hooks for TextEditor widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TextEditorTheme
    extends WidgetTheme
{
  /**
   * Background behind the editor's text.
   */
  BBrush getTextBackground(BTextEditor te);

  BBrush getDisabledTextBrush();

  /**
   * This overload reads the brush through the given stylable's style.
   */
  BBrush getDisabledTextBrush(IStylable stylable);

  BFont getFont();
}
