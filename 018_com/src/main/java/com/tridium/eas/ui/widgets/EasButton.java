package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/*****************************************************************************************
 * EasButton is a button showing a single or a layered icon.
 *****************************************************************************************/
public class EasButton
  extends JButton
{
  /***************************************************************************************
   * Create a button with a layered icon.
   ***************************************************************************************/
  public EasButton(ResourceManager res, int[] iconIds)
  {
    // Each id in iconIds is passed to LayeredIcon as one layer.
    super(new LayeredIcon(res, iconIds));
  }
  
  /***************************************************************************************
   * Create a button with a layered icon and a tooltip.
   ***************************************************************************************/
  public EasButton(ResourceManager res, int[] iconIds, String toolTip)
  {
  	this(res, iconIds);
  	setToolTipText(toolTip);
  }
  
  /***************************************************************************************
   * Create a button with a single icon and a tooltip.
   ***************************************************************************************/
  public EasButton(ResourceManager res, int iconId, String toolTip)
  {
  	this(res, iconId);
  	setToolTipText(toolTip);
  }
  
  /***************************************************************************************
   * Create a button with a single icon.
   ***************************************************************************************/
  public EasButton(ResourceManager res, int iconId)
  {
    // The icon image for the id comes from the resource manager.
    super(new ImageIcon(res.getIconImage(iconId)));
  }
  
  /***************************************************************************************
   * Create a button based off of the given icon.
   ***************************************************************************************/
  public EasButton(Icon i)
  {
    super(i);
    // Only an ImageIcon provides a description, which becomes the tooltip.
    if (i instanceof ImageIcon)
    {
      setToolTipText(((ImageIcon)i).getDescription());
    }
  }

  /***************************************************************************************
   * Fixed insets of 3 pixels on each side.
   ***************************************************************************************/
  public Insets getInsets()
  {
    // One Insets instance is created and reused, so callers share the same object.
    if (in == null)
    {
      in = new Insets(3,3,3,3);
    }
    return in;
  }
  
  private Insets in;
}
