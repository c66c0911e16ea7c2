/*
 * Draws a sunken two-pixel border around text fields and gives them 3-pixel insets. Unless the
 * stylable carries the readonly style, the control foreground and background are swapped for the
 * window colors, so editable fields look like input areas while read-only fields keep the control
 * look.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.TextFieldTheme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * PalladiumTextFieldTheme is the theme for TextField.
 * 
 * @see TextField
 * 
 */
public class PalladiumTextFieldTheme
  extends PalladiumTextEditorTheme
  implements TextFieldTheme
{

////////////////////////////////////////////////////////////////
// TextFieldTheme Implementation
////////////////////////////////////////////////////////////////

  public BInsets getInsets() { return insets; } 

  public void paintBorder(Graphics g, BWidget parent, double width, double height)
  {
    // The field counts as enabled only when the widget and its parent widget are both enabled;
    // disabled fields get lighter border colors.
    boolean enabled = parent.isEnabled() && parent.getParentWidget().isEnabled();

    if (enabled)
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    // The inner dark rectangle starts one pixel in, and its right and bottom edges fall at width-2
    // and height-2, leaving the outermost ring for the bevel.
    g.strokeRect(1, 1, width - 3, height - 3);


    if (enabled)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());

    // Darker lines on the outer top and left and a highlight on the outer right and bottom make
    // the field look sunken. The highlight is the same whether or not the field is enabled.
    g.strokeLine(0, 0, width - 1, 0);
    g.strokeLine(0, 0, 0, height - 1);

    g.setBrush(getControlHighlight());

    g.strokeLine(width - 1, 1, width - 1, height - 1);
    g.strokeLine(1, height - 1, width - 1, height - 1);
  }

  /**
   * Without the readonly style, the window foreground is used in place of the control foreground.
   */
  public BBrush getControlForeground(IStylable stylable)
  {
    boolean readOnly = StyleUtils.hasStyle(stylable, "readonly");

    return readOnly ? super.getControlForeground(stylable): getWindowForeground(stylable);
  }

  public BBrush getControlBackground(IStylable stylable)
  {
    boolean readOnly = StyleUtils.hasStyle(stylable, "readonly");

    return readOnly ? super.getControlBackground(stylable): getWindowBackground(stylable);
  }

  /**
   * Three pixels leaves room for the two-pixel border plus one pixel of space before the text.
   */
  static final BInsets insets = BInsets.make(3, 3, 3, 3);
}
