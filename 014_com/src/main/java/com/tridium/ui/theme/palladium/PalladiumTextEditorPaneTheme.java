/*
 * Frames a text editor's scroll pane with the text field's beveled border, sized to the whole
 * pane, and paints nothing behind the caret pane.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.TextEditorPaneTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * PalladiumTextEditorPaneTheme is the theme for TextEditorPane.
 *
 * @see TextEditorPane
 *
 */
public class PalladiumTextEditorPaneTheme
  extends PalladiumTextFieldTheme
  implements TextEditorPaneTheme
{

////////////////////////////////////////////////////////////////
// TextEditorPaneTheme Implementation
////////////////////////////////////////////////////////////////

  public BInsets getInsets() { return insets; } 

  public void paintBorder(Graphics g, BWidget parent)
  {    
    // The parent must be a BScrollPane, or this cast throws.
    BScrollPane editorPane = (BScrollPane)parent;

    // The content's enabled state picks the border colors, but the scroll pane's own size sets
    // where they are drawn.
    super.paintBorder(g, editorPane.getContent(), parent.getWidth(), parent.getHeight());
  }

  /**
   * This is left empty on purpose, so nothing is painted behind the caret pane.
   */
  public void paintBackground(Graphics g, BPane forCaret)
  {
  }

  static final BInsets insets = BInsets.make(2, 2, 2, 2);

}
