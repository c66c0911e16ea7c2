/*
 * A text field theme that draws a sunken two-pixel border and, unless an area has the readonly
 * style, uses the window colours in place of the control colours so that fields look like input
 * areas.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TextFieldTheme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * Theme.
 */
public class CuriumTextFieldTheme
    extends CuriumTextEditorTheme
    implements TextFieldTheme
{
  /**
   * Computed by the first call to getInsets and then shared by every instance.
   */
  static BInsets insets = null;

  public BInsets getInsets()
  {
    if (insets == null) {
      insets = CuriumThemeUtils.calcTextBoxInsets();
    }

    return insets;
  }

  public void paintBorder(Graphics g, BWidget w, double width, double height)
  {
    // A field counts as enabled only when its parent widget is enabled too.
    boolean enabled = w.isEnabled() && w.getParentWidget().isEnabled();

    if (enabled) {
      g.setBrush(getControlForeground());
    }
    else {
      g.setBrush(getControlShadow());
    }
    // An inner foreground frame (shadow when disabled) is drawn, then an outer bevel with shadow
    // or auxiliary on the top and left and highlight on the right and bottom, which reads as
    // sunken.
    g.strokeRect(1, 1, width-3, height-3);

    if (enabled) {
      g.setBrush(getControlShadow());
    }
    else {
      g.setBrush(getControlAuxiliary());
    }
    g.strokeLine( 0,  0, width-1,        0);
    g.strokeLine( 0,  0,       0, height-1);

    g.setBrush(getControlHighlight());
    g.strokeLine( width-1,  1, width-1, height-1);
    g.strokeLine( 1, height-1, width-1, height-1);
  }

  public BBrush getControlForeground(IStylable area)
  {
    // Readonly areas keep the inherited control colours, so they look like plain controls rather
    // than editable fields.
    if (StyleUtils.hasStyle(area, "readonly")) {
      return super.getControlForeground(area);
    }
    else {
      return getWindowForeground(area);
    }
  }

  public BBrush getControlBackground(IStylable area)
  {
    if (StyleUtils.hasStyle(area, "readonly")) {
      return super.getControlBackground(area);
    }
    else {
      return getWindowBackground(area);
    }
  }
}
