package com.tridium.ui.theme;

/**
 * Paint hooks for Button widgets; each theme (curium, custom, palladium) implements them.
 */
public interface ButtonTheme
    extends AbstractButtonTheme
{
  // Nothing to hook
}
