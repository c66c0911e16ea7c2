/*
 * Themes the scroll pane around a text editor by reusing the text-field border, sized to the whole
 * scroll pane but enabled or disabled by its content widget; the background is not painted.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TextEditorPaneTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * Theme.
 */
public class CuriumTextEditorPaneTheme
    extends CuriumTextFieldTheme
    implements TextEditorPaneTheme
{
  public BInsets getInsets()
  {
    return insets;
  }

  public void paintBorder(Graphics g, BWidget w)
  {
    // w must be a BScrollPane, or the cast throws ClassCastException.
    super.paintBorder(g, ((BScrollPane)w).getContent(),
                         w.getWidth(), w.getHeight());
  }

  public void paintBackground(Graphics g, BPane area)
  {
  }

  /**
   * This field hides the superclass's lazily computed insets, so getInsets here always returns 2
   * pixels per side.
   */
  static final BInsets insets = BInsets.make(2,2,2,2);
}
