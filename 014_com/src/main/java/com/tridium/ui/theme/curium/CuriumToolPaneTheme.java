/*
 * Styles tool pane headers on top of the Curium pane theme: bold header text in white. The header
 * background uses the selection color while the pane floats and the control shadow color while it
 * is docked.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ToolPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

/** 
 * CuriumToolPaneTheme 
 *
 */
public class CuriumToolPaneTheme
  extends CuriumPaneTheme
  implements ToolPaneTheme
{
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    
  
  public BFont getHeaderFont(IStylable s, boolean isFloating)      { return getBoldText(); }
  public BBrush getForeground(IStylable s, boolean isFloating)     { return textBrush; }
  public BBrush getBackground(IStylable s, boolean isFloating)     { return isFloating ? getSelectionBackground() : getControlShadow(); }
  
  

///////////////////////////////////////////////////////////////  
// Private static data
///////////////////////////////////////////////////////////////      

  private static BBrush textBrush = BColor.white.toBrush();


}
