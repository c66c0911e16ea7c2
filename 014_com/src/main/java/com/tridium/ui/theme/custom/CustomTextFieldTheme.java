/*
 * Supplies text-field insets and paints a bevelled text-field border. Insets are registered from
 * the 'text-field' NSS node with a padding fallback of 3, and every border color is resolved for
 * the widget passed in.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TextFieldTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

/**
 * CustomTextFieldTheme
 */
public class CustomTextFieldTheme
  extends CustomTextEditorTheme
  implements TextFieldTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "text-field";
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

  public void paintBorder(Graphics g, BWidget w, double ww, double hh)
  {
    // Shadow on the top and left edges and highlight on the right and bottom give a sunken edge.
    // For ww=100 and hh=20 the inner rectangle is stroked at (1,1) with size 97x17, the shadow
    // runs along y=0 and x=0, and the highlight along x=99 and y=19.
    g.setBrush(getControlForeground(w));
    g.strokeRect(1, 1, ww - 3, hh - 3);

    g.setBrush(getControlShadow(w));
    g.strokeLine(0, 0, ww-1, 0);
    g.strokeLine(0, 0, 0, hh-1);

    g.setBrush(getControlHighlight(w));
    g.strokeLine(ww-1, 1,    ww-1, hh-1);
    g.strokeLine(1,    hh-1, ww-1, hh-1);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BInsets insets;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomTextFieldTheme()
  {
    NSS nss = getNSS();
    NSS text = nss.selectNode("text-field");
    regFallbackValue(text, "insets", "padding", "3");
  }

}
