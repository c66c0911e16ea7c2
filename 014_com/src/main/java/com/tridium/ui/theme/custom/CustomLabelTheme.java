package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.LabelTheme;

import javax.baja.gx.BImage;
import javax.baja.ui.BLabel;

/**
 * Custom implementation of LabelTheme.
 */
public class CustomLabelTheme
    extends CustomWidgetTheme implements LabelTheme
{
  String getNSSSelector() { return "label"; }

  /**
   * Get the image displayed for this label.  By default
   * the label's image is used.  However the theme may
   * override to substitute a different image.
   */
  public BImage getIcon(BLabel label)
  {
    // The style's background-image wins only when it is a non-null BImage. Any other value falls
    // back to the label's own image.
    Object o = select(label, "background-image");
    if (o instanceof BImage)
    {
      BImage img = (BImage)o;
      if (!img.isNull())
        return img;
    }
    return label.getImage();
  }
}
