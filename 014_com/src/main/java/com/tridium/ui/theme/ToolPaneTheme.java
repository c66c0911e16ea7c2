/*
 * Supplies the header font and the background and foreground brushes for a stylable tool pane,
 * each varying with whether the pane is expanded.
 */
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

public interface ToolPaneTheme
    extends
    PaneTheme   
{
  BFont getHeaderFont( IStylable s, boolean expanded );
  
  BBrush getBackground( IStylable s, boolean expanded );
  
  BBrush getForeground( IStylable s, boolean expanded );

}
