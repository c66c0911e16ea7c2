/*
 * Reuses CustomPaneTheme unchanged, except that lookups go under the 'pane title' NSS selector.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TitlePaneTheme;

/**
 * CustomTitlePaneTheme
 */
public class CustomTitlePaneTheme
  extends CustomPaneTheme
  implements TitlePaneTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "pane title";
  }

}
