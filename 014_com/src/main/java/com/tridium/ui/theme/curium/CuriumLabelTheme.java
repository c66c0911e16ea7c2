package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.LabelTheme;

import javax.baja.gx.BImage;
import javax.baja.ui.BLabel;

/**
 * CuriumLabelTheme is the shared theme for the BLabel and provides
 * the basis for all other controls that extend the BLabel.
 */
public class CuriumLabelTheme extends CuriumWidgetTheme implements LabelTheme
{
  public CuriumLabelTheme()
  {
  }

//////////////////////////////////////////////////////////////////////////
// BLabel
//////////////////////////////////////////////////////////////////////////

  public BImage getIcon(BLabel label)
  {
    // Whatever image the label holds is used as its icon.
    return label.getImage();
  }
}
