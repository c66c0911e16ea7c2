/*
 * Adapts the text field theme to multi-line editors held in a scroll pane. It reads under the
 * 'text-editor' NSS node, keeps its own insets, draws the inherited text-field border around the
 * whole scroll pane and leaves the pane background unpainted. The superclass constructor runs
 * first, so the text-field padding registration happens before this one.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TextEditorPaneTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.style.IStylable;

/**
 * CustomTextEditorPaneTheme
 */
public class CustomTextEditorPaneTheme
  extends CustomTextFieldTheme
  implements TextEditorPaneTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "text-editor";
  }

  public BInsets getInsets()
  {
    return insets;
  }

  public void setInsets(BInsets insets)
  {
    this.insets = insets;
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  public void paintBorder(Graphics g, BWidget w)
  {
    BScrollPane p = (BScrollPane)w;
    // The widget must be a BScrollPane or the cast throws; border colors are resolved for the
    // pane's content, while the size is the pane's own.
    super.paintBorder(g, p.getContent(), w.getWidth(), w.getHeight());
  }

  /** overridden to do nothing */
  public void paintBackground(Graphics g, BPane p)
  {
  }

  public BBrush getControlBackground()
  {
    return (BBrush)getNSS().select("background-color");
  }

  /**
   * Ignores the stylable and returns the same lookup as the no-argument form.
   */
  public BBrush getControlBackground(IStylable style)
  {
    return getControlBackground();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BInsets insets;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomTextEditorPaneTheme()
  {
    NSS nss = getNSS();
    NSS text = nss.selectNode("text-editor");
    // The fallback padding here is 2, against 3 for plain text fields.
    regFallbackValue(text, "insets", "padding", "2");
  }

}
