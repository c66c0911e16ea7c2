package com.tridium.ui.theme;

/**
 * Has no members of its own; path bars are painted only through the shared widget hooks.
 */
public interface PathBarTheme
    extends WidgetTheme
{
  // Nothing to hook
}
