/*
 * Holds the Palladium look as a set of static brushes and fonts, loaded once when the class
 * initializes, and hands them out through paired getters, one plain and one taking an IStylable
 * that is ignored. Each value is read from the bajaui lexicon by key, with a default string passed
 * alongside, and then parsed into a brush or font. Subclasses such as the tree theme read these
 * fields directly, so Palladium widgets share one palette. Disabled text and focus outlines are
 * painted here with the same shared brushes.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.PaintUtil;
import com.tridium.ui.theme.WidgetTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.util.UiLexicon;

/**
 * Keeps no instance state; every instance returns the same static objects. The text getters reuse
 * plainText and controlForeground rather than fields of their own.
 */
public class PalladiumWidgetTheme implements WidgetTheme
{
/// implementations  
  
///////////////////////////////////////////////////////////////
// getWindowBackground
///////////////////////////////////////////////////////////////
  
  public BBrush getWindowBackground() { return windowBackground; }
  
///////////////////////////////////////////////////////////////
// getWindowBackground
///////////////////////////////////////////////////////////////
  
  public BBrush getWindowBackground(IStylable style) { return windowBackground; }  

///////////////////////////////////////////////////////////////
// getWindowForeground
///////////////////////////////////////////////////////////////
  
  public BBrush getWindowForeground() { return windowForeground; }
  
///////////////////////////////////////////////////////////////
// getWindowForeground
///////////////////////////////////////////////////////////////
  
  public BBrush getWindowForeground(IStylable style) { return windowForeground; }
  
///////////////////////////////////////////////////////////////
// getControlBackground
///////////////////////////////////////////////////////////////

  public BBrush getControlBackground() { return controlBackground; }

///////////////////////////////////////////////////////////////
// getControlBackground
///////////////////////////////////////////////////////////////

  public BBrush getControlBackground(IStylable style) { return controlBackground; }

///////////////////////////////////////////////////////////////
// getControlForeground
///////////////////////////////////////////////////////////////

  public BBrush getControlForeground() { return controlForeground; }

///////////////////////////////////////////////////////////////
// getControlForeground
///////////////////////////////////////////////////////////////

  public BBrush getControlForeground(IStylable style) { return controlForeground; }

///////////////////////////////////////////////////////////////
// getControlHighlight
///////////////////////////////////////////////////////////////

  public BBrush getControlHighlight() { return controlHighlight; }
  
///////////////////////////////////////////////////////////////
// getControlHighlight
///////////////////////////////////////////////////////////////

  public BBrush getControlHighlight(IStylable style) { return controlHighlight; }  

///////////////////////////////////////////////////////////////
// getControlShadow
///////////////////////////////////////////////////////////////

  public BBrush getControlShadow() { return controlShadow; }
  
///////////////////////////////////////////////////////////////
// getControlShadow
///////////////////////////////////////////////////////////////

  public BBrush getControlShadow(IStylable style) { return controlShadow; }  
  
///////////////////////////////////////////////////////////////
// getControlAuxiliary
///////////////////////////////////////////////////////////////

  public BBrush getControlAuxiliary() { return controlAuxiliary; }
  
///////////////////////////////////////////////////////////////
// getControlAuxiliary
///////////////////////////////////////////////////////////////

  public BBrush getControlAuxiliary(IStylable style) { return controlAuxiliary; }  
  
///////////////////////////////////////////////////////////////
// getSelectionBackground
///////////////////////////////////////////////////////////////

  public BBrush getSelectionBackground() { return selectionBackground; }
  
///////////////////////////////////////////////////////////////
// getSelectionBackground
///////////////////////////////////////////////////////////////

  public BBrush getSelectionBackground(IStylable style) { return selectionBackground; }  

///////////////////////////////////////////////////////////////
// getSelectionForeground
///////////////////////////////////////////////////////////////

  public BBrush getSelectionForeground() { return selectionForeground; }
  
///////////////////////////////////////////////////////////////
// getSelectionForeground
///////////////////////////////////////////////////////////////

  public BBrush getSelectionForeground(IStylable style) { return selectionForeground; }  
  
///////////////////////////////////////////////////////////////
// getDropOkForeground
///////////////////////////////////////////////////////////////

  public BBrush getDropOkForeground() { return dropOkForeground; }
  
///////////////////////////////////////////////////////////////
// getDropOkForeground
///////////////////////////////////////////////////////////////

  public BBrush getDropOkForeground(IStylable style) { return dropOkForeground; }   

///////////////////////////////////////////////////////////////
// getDropOkBackground
///////////////////////////////////////////////////////////////

  public BBrush getDropOkBackground() { return dropOkBackground; }
  
///////////////////////////////////////////////////////////////
// getDropOkBackground
///////////////////////////////////////////////////////////////

  public BBrush getDropOkBackground(IStylable style) { return dropOkBackground; }  
  
///////////////////////////////////////////////////////////////
// getPlainText
///////////////////////////////////////////////////////////////

  public BFont getPlainText() { return plainText; }
  
///////////////////////////////////////////////////////////////
// getPlainText
///////////////////////////////////////////////////////////////

  public BFont getPlainText(IStylable style) { return plainText; }  

///////////////////////////////////////////////////////////////
// getBoldText
///////////////////////////////////////////////////////////////

  public BFont getBoldText() { return boldText; }
  
///////////////////////////////////////////////////////////////
// getBoldText
///////////////////////////////////////////////////////////////

  public BFont getBoldText(IStylable style) { return boldText; }  

///////////////////////////////////////////////////////////////
// getLargeFont
///////////////////////////////////////////////////////////////

  public BFont getLargeFont() { return largeFont; }
  
///////////////////////////////////////////////////////////////
// getLargeFont
///////////////////////////////////////////////////////////////

  public BFont getLargeFont(IStylable style) { return largeFont; }   
  
///////////////////////////////////////////////////////////////
// getLargeBoldFont
///////////////////////////////////////////////////////////////

  public BFont getLargeBoldFont() { return largeBoldFont; }
  
///////////////////////////////////////////////////////////////
// getLargeBoldFont
///////////////////////////////////////////////////////////////

  public BFont getLargeBoldFont(IStylable style) { return largeBoldFont; }     

///////////////////////////////////////////////////////////////
// getFixedWidthFont
///////////////////////////////////////////////////////////////

  public BFont getFixedWidthFont() { return fixedWidth; }
  
///////////////////////////////////////////////////////////////
// getFixedWidthFont
///////////////////////////////////////////////////////////////

  public BFont getFixedWidthFont(IStylable style) { return fixedWidth; }  

///////////////////////////////////////////////////////////////
// getFixedWidthBoldFont
///////////////////////////////////////////////////////////////

  public BFont getFixedWidthBoldFont() { return fixedWidthBold; }
  
///////////////////////////////////////////////////////////////
// getFixedWidthBoldFont
///////////////////////////////////////////////////////////////

  public BFont getFixedWidthBoldFont(IStylable style) { return fixedWidthBold; }  

///////////////////////////////////////////////////////////////
// getTextFont
///////////////////////////////////////////////////////////////

  public BFont getTextFont() { return plainText; }
  
///////////////////////////////////////////////////////////////
// getTextFont
///////////////////////////////////////////////////////////////

  public BFont getTextFont(IStylable style) { return plainText; }  

///////////////////////////////////////////////////////////////
// getTextBrush
///////////////////////////////////////////////////////////////

  public BBrush getTextBrush() { return controlForeground; }
  
///////////////////////////////////////////////////////////////
// getTextBrush
///////////////////////////////////////////////////////////////

  public BBrush getTextBrush(IStylable style) { return controlForeground; }  

///////////////////////////////////////////////////////////////
// getTextDisabled
///////////////////////////////////////////////////////////////

  public BBrush getTextDisabled() { return textDisabled; }
  
///////////////////////////////////////////////////////////////
// getTextDisabled
///////////////////////////////////////////////////////////////

  public BBrush getTextDisabled(IStylable style) { return textDisabled; }  

///////////////////////////////////////////////////////////////
// paintDisabledText
///////////////////////////////////////////////////////////////

  public void paintDisabledText(Graphics g, String s, double x, double y)
  {
    // Delegates with a null style; the styled overload never reads the style, so the null is never
    // dereferenced here.
    paintDisabledText(g, null, s, x, y);
  }
  
///////////////////////////////////////////////////////////////
// paintDisabledText
///////////////////////////////////////////////////////////////

  public void paintDisabledText(Graphics g, IStylable style, String s, double x, double y)
  {
    // Disabled text is drawn with the control shadow brush rather than textDisabled; both default
    // to #666.
    g.setBrush(controlShadow);
    // The shadow brush is left set on the graphics after return, since this method does not
    // restore the caller's brush as the expander painters do.
    g.drawString(s, x, y); 
  }
 
///////////////////////////////////////////////////////////////
// paintFocus
///////////////////////////////////////////////////////////////  
  
  public void paintFocus(Graphics g, RectGeom paintBounds)
  {
    // The focus brush defaults to #669, the same default as the selection background.
    g.setBrush(focusBrush);
    // PaintUtil draws the dashed outline along paintBounds with whatever brush was set just above.
    PaintUtil.drawDashedRect(g, paintBounds);
  }
  
  
//// static members  
  
///////////////////////////////////////////////////////////////
// Palladium color and font defaults  
///////////////////////////////////////////////////////////////  
  
  static
  {
    // Runs once on first use of the class, before any getter can return, and assigns all nineteen
    // public static fields declared below.
    UiLexicon palladium = UiLexicon.bajaui;

    // Font keys live under palladium.font; the second argument is the default spec handed to
    // BFont.make, here 11 point sans-serif for plain and bold body text.
    plainText = BFont.make(palladium.get("palladium.font.plain.normal", "11pt SansSerif"));
    boldText = BFont.make(palladium.get("palladium.font.plain.bold", "bold 11pt SansSerif"));
    
    // Changing one of these lexicon keys changes every Palladium widget that asks for that font,
    // with no code change.
    largeFont = BFont.make(palladium.get("palladium.font.large.normal", "14pt SansSerif"));
    largeBoldFont = BFont.make(palladium.get("palladium.font.large.bold", "bold 14pt SansSerif"));

    // Fixed-width faces default to 12 point monospaced, one point larger than the 11 point body
    // text.
    fixedWidth = BFont.make(palladium.get("palladium.font.fixed.normal", "12pt monospaced"));
    fixedWidthBold = BFont.make(palladium.get("palladium.font.fixed.bold", "bold 12pt monospaced"));
    
    // Brush defaults are hex color strings; the window pair gives black text on a light gray
    // ground.
    windowForeground = BBrush.make(palladium.get("palladium.color.window.foreground", "#000"));
    windowBackground = BBrush.make(palladium.get("palladium.color.window.background", "#eee"));
    
    // When this theme is passed to PalladiumThemeUtils.paintThumb, these brushes form the bevel:
    // foreground for the outer frame, background for the face, highlight for the top and left
    // edges, shadow for the bottom and right.
    controlBackground = BBrush.make(palladium.get("palladium.color.control.background", "#ccc"));
    // controlShadow also fills the title pane background and the unfocused tool pane header, and
    // colors disabled text.
    controlShadow     = BBrush.make(palladium.get("palladium.color.control.shadow", "#666"));
    controlHighlight  = BBrush.make(palladium.get("palladium.color.control.highlight", "#fff"));
    controlForeground = BBrush.make(palladium.get("palladium.color.control.foreground", "#000"));
    // A toggle button uses controlAuxiliary as its fill while the pointer is inside and the button
    // has no background of its own.
    controlAuxiliary  = BBrush.make(palladium.get("palladium.color.control.auxiliary", "#999"));
    
    selectionForeground  = BBrush.make(palladium.get("palladium.color.selection.foreground", "#fff"));
    // selectionBackground also fills a tool pane header while the pane has focus.
    selectionBackground  = BBrush.make(palladium.get("palladium.color.selection.background", "#669"));
    
    dropOkForeground = BBrush.make(palladium.get("palladium.color.drop.ok.foreground", "#fff"));
    // The drop-accept pair is read from its own keys, so it can be changed apart from the
    // selection pair.
    dropOkBackground = BBrush.make(palladium.get("palladium.color.drop.ok.background", "#21a121"));
    
    // Within this class textDisabled is returned only by getTextDisabled; paintDisabledText draws
    // with controlShadow.
    textDisabled = BBrush.make(palladium.get("palladium.color.text.disabled", "#666"));
    
    // Read by paintFocus for its dashed outline.
    focusBrush = BBrush.make(palladium.get("palladium.color.focus", "#669"));
    
  }
  
///////////////////////////////////////////////////////////////
// Class fields
///////////////////////////////////////////////////////////////
   
  // Design
  public static BBrush windowBackground;
  /**
   * These fields are declared without initializers, so the values set by the static block above
   * survive; since static initializers run in source order, adding an initializer here would
   * overwrite the lexicon value.
   */
  public static BBrush windowForeground;
  
  /**
   * Public and non-final, so an assignment at runtime changes the color for every instance and
   * subclass that reads it afterwards.
   */
  public static BBrush controlBackground;
  public static BBrush controlShadow;
  public static BBrush controlHighlight;
  public static BBrush controlForeground;
  public static BBrush controlAuxiliary;
    
  /**
   * The tree theme returns this pair straight from its own selection getters.
   */
  public static BBrush selectionBackground;
  public static BBrush selectionForeground;
  
  public static BBrush dropOkForeground;
  public static BBrush dropOkBackground;

  /**
   * Drawn from its own lexicon key, separate from controlShadow, though both share the same
   * default.
   */
  public static BBrush textDisabled;
  public static BBrush focusBrush;
  
  // Fonts  
  public static BFont plainText;
  /**
   * Returned by subclasses such as the title pane and tool pane themes for their header text.
   */
  public static BFont boldText;
  
  /**
   * Only the getters of this class hand these out in the code here.
   */
  public static BFont largeFont;
  public static BFont largeBoldFont;

  /**
   * Like the brushes, these fonts are public and mutable, so reassigning one affects every later
   * caller.
   */
  public static BFont fixedWidth;
  public static BFont fixedWidthBold;  
  
}
