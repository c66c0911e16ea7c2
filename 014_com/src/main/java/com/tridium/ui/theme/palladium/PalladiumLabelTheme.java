/*
 * Gives a label's own image back as its themed icon.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.LabelTheme;

import javax.baja.gx.BImage;
import javax.baja.ui.BLabel;

/**
 * Theme methods for labels.
 *
 */
public class PalladiumLabelTheme
  extends PalladiumWidgetTheme
    implements LabelTheme
{
  public BImage getIcon(BLabel label) {return label.getImage();}
}
