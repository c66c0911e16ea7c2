package com.tridium.ui.theme;

import javax.baja.gx.BImage;
import javax.baja.ui.BLabel;

/**
 * Paint hooks for Label widgets; each theme (curium, custom, palladium) implements them.
 */
public interface LabelTheme
    extends WidgetTheme
{
  /**
   * Icon the theme draws for the label.
   */
  BImage getIcon(BLabel label);
}
