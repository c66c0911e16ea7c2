package com.tridium.ui.theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.pane.BTabbedPane;

/**
 * Paint hooks for TabbedPane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TabbedPaneTheme
    extends WidgetTheme
{
  /**
   * Insets depend on the side the tabs are aligned to.
   */
  BInsets getTabInsets(BAlign align);

  /**
   * The paint methods take the same full flag, so the insets and the painting agree.
   */
  BInsets getContentInsets(BAlign align, boolean full);

  void paintContentBackground(Graphics g, BTabbedPane tabbedPane, BAlign align, BWidget content, boolean full);

  void paintTabBackground(Graphics g, BTabbedPane tabbedPane, BAlign align, BLabel label, boolean isSelected, BWidget content, boolean full);
}
