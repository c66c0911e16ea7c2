package com.tridium.ui.theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

/**
 * Paint hooks for TextField widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TextFieldTheme
    extends TextEditorTheme
{
  BInsets getInsets();

  /**
   * width and height give the size of the border to paint.
   */
  void paintBorder(Graphics g, BWidget parent, double width, double height);
}
