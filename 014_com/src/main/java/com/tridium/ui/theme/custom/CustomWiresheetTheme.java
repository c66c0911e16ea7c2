/*
 * Provides wire sheet styling under the "wire-sheet" selector, exposing canvas, thumbnail and
 * glyph sub-themes as objects that delegate back to this theme's inherited lookups. Because the
 * anonymous classes call the outer instance's methods, each of their lookups is resolved with this
 * theme's selector and the widget passed in. The objects are built once by the constructor, after
 * the superclass constructor, and the accessors return the same instances each time.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.WiresheetTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

public class CustomWiresheetTheme extends CustomWidgetTheme implements WiresheetTheme
{

////////////////////////////////////////////////////////////////
//  Common
////////////////////////////////////////////////////////////////
  String getNSSSelector() { return "wire-sheet"; }
  
////////////////////////////////////////////////////////////////
//  Accessors 
////////////////////////////////////////////////////////////////
  public Canvas canvas() { return canvas; }
   
  public Thumbnail thumbnail() { return thumbnail; }
  
  public Glyph glyph() { return glyph; }

////////////////////////////////////////////////////////////////
//  Constructor 
////////////////////////////////////////////////////////////////
  private final void initialize()
  {
    //  Sub-objects
    canvas  = new Canvas()
    {
      public final BBrush getBackground(IStylable w) { return getControlBackground(w); }
      // Grid lines reuse the text brush, and the outline reuses the control foreground from the
      // "outline" key.
      public final BBrush getGridColor(IStylable w) { return getTextBrush(w); }
      public final BBrush getOutline(IStylable w) { return getControlForeground(w); }
    };

    thumbnail = new Thumbnail()
    {
      public final BBrush getBackground(IStylable w) { return getControlBackground(w); }
      public final BBrush getForeground(IStylable w) { return getTextBrush(w); }
      public final BBrush getOutline(IStylable w) { return getControlForeground(w); }
    };

    glyph = new Glyph()
    {
      // The outer-class qualifier is required: unqualified, the call would bind to this Glyph's
      // own method of the same name and recurse endlessly.
      public final BBrush getSelectionForeground(IStylable w) { return CustomWiresheetTheme.this.getSelectionForeground(w); }
      public final BBrush getSelectionBackground(IStylable w) { return CustomWiresheetTheme.this.getSelectionBackground(w); }
      public final BBrush getOutline(IStylable w) { return getControlForeground(w); }
      public final BBrush getBackground(IStylable w) { return getControlBackground(w); }
      // Title and subtitle fonts use their own keys, e.g. "wire-sheet title font" when the widget
      // has no style selector.
      public final BFont getTitleFont(IStylable w) { return (BFont)select(w, "title font"); }
      public final BFont getSubtitleFont(IStylable w) { return (BFont)select(w, "subtitle font"); }
      public final BFont getFont(IStylable w) { return getTextFont(w); }
      public final BBrush getFontColor(IStylable w) { return getTextBrush(w); }
    };
  }
  
  public CustomWiresheetTheme()
  {
    super();
    // Runs after super() so the sub-objects exist before any accessor is used.
    initialize();
  }
  
////////////////////////////////////////////////////////////////
//  Attributes 
////////////////////////////////////////////////////////////////
  private Canvas canvas;
   
  private Thumbnail thumbnail;
   
  private Glyph glyph;
  
}
