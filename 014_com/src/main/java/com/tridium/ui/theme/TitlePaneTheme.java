package com.tridium.ui.theme;

/**
 * Paint hooks for TitlePane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TitlePaneTheme
    extends PaneTheme
{
  // Nothing to hook
}
