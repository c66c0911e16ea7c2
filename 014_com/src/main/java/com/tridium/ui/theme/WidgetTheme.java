/*
 * Defines the base colors, fonts and painting hooks that widget themes build on; MenuItemTheme and
 * PathBarTheme extend it directly. Theme casts each loaded theme class to this type, so a class
 * that does not implement it fails to install. Every getter comes as a pair: a no-argument default
 * and an overload taking an IStylable, which lets an implementation vary the result for each
 * styled element. ThemeUtils draws its default borders with the control shadow and highlight of
 * the instance returned by Theme.widget().
 */
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.style.IStylable;

/**
 * Common hooks to all javax.baja.ui widgets.
 */
public interface WidgetTheme
{
// Control colors
  
  BBrush getWindowBackground();
  
  BBrush getWindowBackground( IStylable s );
  
  BBrush getWindowForeground();
  
  BBrush getWindowForeground( IStylable s );

  BBrush getControlBackground();
  
  BBrush getControlBackground( IStylable s );
  
  BBrush getControlForeground();
  
  BBrush getControlForeground( IStylable s );
  
  BBrush getControlHighlight();
  
  BBrush getControlHighlight( IStylable s );
  
  BBrush getControlShadow();
  
  BBrush getControlShadow( IStylable s );

  BBrush getControlAuxiliary();
  
  BBrush getControlAuxiliary( IStylable s );  
  

// Selection colors    
  
  BBrush getSelectionBackground();
  
  BBrush getSelectionBackground( IStylable s );
  
  BBrush getSelectionForeground();
  
  BBrush getSelectionForeground( IStylable s );  
  
  
// Drop colors
  
  BBrush getDropOkForeground();
  
  BBrush getDropOkForeground( IStylable s );
  
  BBrush getDropOkBackground();
  
  BBrush getDropOkBackground( IStylable s );
  
  
// Text and fonts

  BBrush getTextBrush();
  
  BBrush getTextBrush( IStylable s );
  
  BBrush getTextDisabled();
  
  BBrush getTextDisabled( IStylable s );

  BFont getTextFont();

  BFont getTextFont( IStylable s );
  
  BFont getBoldText();

  BFont getBoldText( IStylable s );
  
  BFont getLargeFont();

  BFont getLargeFont( IStylable s );
  
  BFont getLargeBoldFont();

  BFont getLargeBoldFont( IStylable s );
  
  BFont getFixedWidthFont();

  BFont getFixedWidthFont( IStylable s );
  
  BFont getFixedWidthBoldFont();

  BFont getFixedWidthBoldFont( IStylable s );

  /**
   * Disabled-text painting also comes with and without an IStylable, while focus painting takes
   * only the bounds.
   */
  void paintDisabledText( Graphics g, IStylable s, String text, double x, double y );
  
  void paintDisabledText( Graphics g, String text, double x, double y );
  
  void paintFocus( Graphics g, RectGeom bounds );
}
