package com.tridium.ui.theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Paint hooks for TextEditorPane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TextEditorPaneTheme
    extends TextFieldTheme
{
  BInsets getInsets();

  void paintBorder(Graphics g, BWidget parent);

  /**
   * The pane whose background is painted, named for the caret it holds.
   */
  void paintBackground(Graphics g, BPane forCaret);
}
