/*
 * Binds path bars to the "path-bar" style selector, keeping all inherited behavior.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.PathBarTheme;

public class CustomPathBarTheme
    extends CustomWidgetTheme
    implements PathBarTheme
{
  String getNSSSelector() { return "path-bar"; }
}
