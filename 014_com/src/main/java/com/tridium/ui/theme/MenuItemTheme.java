/*
 * Declares the spacing, accelerator text style and painting hooks that a menu-item theme must
 * provide. Every paint hook receives the target Graphics, the item being drawn and a popup flag,
 * and check-box and radio items each get their own hook.
 */
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BCheckBoxMenuItem;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BRadioButtonMenuItem;

public interface MenuItemTheme
    extends
    WidgetTheme
{
  BInsets getInsets();
  
  double getIconIndent();
  
  BFont getAcceleratorFont();
  
  BBrush getAcceleratorBrush();
  
  void paintBackground(Graphics g, BMenuItem item, boolean popup);
  
  void paintSubMenuArrow(Graphics g, BMenuItem item, boolean popup);
  
  void paintCheckBox(Graphics g, BCheckBoxMenuItem item, boolean popup);
  
  void paintRadioBox(Graphics g, BRadioButtonMenuItem item, boolean popup);
}
