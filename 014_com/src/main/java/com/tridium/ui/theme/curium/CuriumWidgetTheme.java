/*
 * Base Curium theme, extended directly by the tool bar and tree themes, that holds the palette and
 * fonts and paints disabled text and focus rectangles. A static initializer reads each font and
 * color from the bajaui lexicon, with a default string for each key, into public static fields.
 * Every getter returns one of these fields, and the IStylable overloads ignore their argument, so
 * all instances share one look. Because the fields are public and not final, assigning one at
 * runtime changes it for every theme at once.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.PaintUtil;
import com.tridium.ui.theme.WidgetTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.util.UiLexicon;

/** 
 * CuriumWidgetTheme 
 *
 */
public class CuriumWidgetTheme
  implements WidgetTheme
{

////////////////////////////////////////////////////////////////
// Colors
////////////////////////////////////////////////////////////////    
  
  public BBrush getWindowForeground()                     { return windowForeground; }  
  /**
   * Each IStylable overload here and below returns the same shared value as its no-argument form.
   */
  public BBrush getWindowForeground(IStylable s)          { return windowForeground; }
  
  public BBrush getWindowBackground()                     { return windowBackground; }  
  public BBrush getWindowBackground(IStylable s)          { return windowBackground; }
  
  public BBrush getControlForeground()                    { return controlForeground; }  
  public BBrush getControlForeground(IStylable s)         { return controlForeground; }  
  
  public BBrush getControlBackground()                    { return controlBackground; }
  public BBrush getControlBackground(IStylable s)         { return controlBackground; }
  
  public BBrush getControlHighlight()                     { return controlHighlight; }   
  public BBrush getControlHighlight(IStylable s)          { return controlHighlight; }
  
  public BBrush getControlShadow()                        { return controlShadow; }
  public BBrush getControlShadow(IStylable s)             { return controlShadow; }

  public BBrush getControlAuxiliary()                     { return controlAuxiliary; }
  public BBrush getControlAuxiliary(IStylable s)          { return controlAuxiliary; }
  
  public BBrush getSelectionBackground()                  { return selectionBackground; }
  public BBrush getSelectionBackground(IStylable s)       { return selectionBackground; }
  
  public BBrush getSelectionForeground()                  { return selectionForeground; } 
  public BBrush getSelectionForeground(IStylable s)       { return selectionForeground; } 
  
  public BBrush getDropOkForeground()                     { return dropOkForeground; }
  public BBrush getDropOkForeground(IStylable s)          { return dropOkForeground; }
  public BBrush getDropOkBackground()                     { return dropOkBackground; }
  public BBrush getDropOkBackground(IStylable s)          { return dropOkBackground; }
 
////////////////////////////////////////////////////////////////
// Fonts
////////////////////////////////////////////////////////////////    
  
  public BFont getPlainText()                { return plainText; }
  public BFont getPlainText(IStylable s)     { return plainText; }
  
  public BFont getBoldText()                 { return boldText; }
  public BFont getBoldText(IStylable s)      { return boldText; }

  public BFont getLargeFont()                { return largeFont;  }
  public BFont getLargeFont(IStylable s)     { return largeFont; }
  
  public BFont getLargeBoldFont()            { return largeBoldFont; }
  public BFont getLargeBoldFont(IStylable s) { return largeBoldFont; }
  
  public BFont getFixedWidthFont()           { return fixedWidth; }
  public BFont getFixedWidthFont(IStylable s) { return fixedWidth; }
  
  public BFont getFixedWidthBoldFont()       { return fixedWidthBold; }
  public BFont getFixedWidthBoldFont(IStylable s) { return fixedWidthBold; }
    
  
  public BFont getTextFont()                 { return plainText; } 
  public BFont getTextFont(IStylable s)      { return plainText; }
  
  public BBrush getTextDisabled()            { return textDisabled; }
  public BBrush getTextDisabled(IStylable s) { return textDisabled; }
  
  /**
   * Text is painted with the control foreground brush; there is no separate text color key.
   */
  public BBrush getTextBrush()               { return controlForeground; }
  
  public BBrush getTextBrush(IStylable s)    { return controlForeground; }
  
  
//////////////////////////////////////////////////////////////////////////
// Drawing
//////////////////////////////////////////////////////////////////////////        

  public void paintDisabledText(Graphics g, String text, double x, double y)
  {
    // Passes a null stylable, which the full form does not read.
    paintDisabledText(g, null, text, x, y);
  }

  public void paintDisabledText(Graphics g, IStylable s, String text, double x, double y)
  {
    // Disabled text is drawn once with the control shadow brush, and that brush stays set on the
    // Graphics afterward.
    g.setBrush(controlShadow);
    g.drawString(text, x, y);
  }

  public void paintFocus(Graphics g, RectGeom geom)
  {
    // The dashed outline follows geom exactly and leaves the focus brush set on the Graphics.
    g.setBrush(focusBrush);
    PaintUtil.drawDashedRect(g, geom);
  }
    
////////////////////////////////////////////////////////////////
// Static
//////////////////////////////////////////////////////////////// 
  
  public static final double ICON_SIZE = 16;
  /**
   * Target text box height that calcTextBoxInsets splits around the fixed-width font height.
   */
  public static final double DESIRED_TEXTBOX_HEIGHT = 35;
  
////////////////////////////////////////////////////////////////
// Brushes
//////////////////////////////////////////////////////////////// 
  
  public static BBrush windowBackground;
  /**
   * All brush and font fields here are filled by the static initializer below, which runs during
   * class initialization before any getter can return.
   */
  public static BBrush windowForeground;

  public static BBrush controlBackground;
  public static BBrush controlShadow;
  public static BBrush controlHighlight;
  public static BBrush controlForeground;
  public static BBrush controlAuxiliary;

  public static  BBrush selectionBackground;
  public static  BBrush selectionForeground;

  public static  BBrush dropOkForeground;
  public static  BBrush dropOkBackground;

  public static  BFont plainText;
  public static  BFont boldText;
  public static  BFont largeFont;
  public static  BFont largeBoldFont;

  public static  BFont fixedWidth;
  public static  BFont fixedWidthBold;
  public static  BBrush focusBrush;
  public static  BBrush textDisabled;

  
  
////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////// 
     
  static
  {
    // The defaults give 14-point Arial for plain and bold text, 16-point Arial for the large fonts
    // and 14-point monospaced for the fixed-width fonts.
    UiLexicon lex = UiLexicon.bajaui;
    plainText       = BFont.make(lex.get("curium.font.plain.normal", "14pt Arial"));
    boldText        = BFont.make(lex.get("curium.font.plain.bold", "bold 14pt Arial"));
    
    largeFont       = BFont.make(lex.get("curium.font.large.normal", "16pt Arial"));
    largeBoldFont   = BFont.make(lex.get("curium.font.large.bold", "bold 16pt Arial"));

    // fixedWidth also sets the text box insets through calcTextBoxInsets, so a taller fixed font
    // pushes those insets down toward their floor of 3.
    fixedWidth      = BFont.make(lex.get("curium.font.fixed.normal", "14pt monospaced"));
    fixedWidthBold  = BFont.make(lex.get("curium.font.fixed.bold", "bold 14pt monospaced"));
        
    windowForeground     = BBrush.make(lex.get("curium.color.window.foreground", "#000"));
    windowBackground     = BBrush.make(lex.get("curium.color.window.background", "#e5e5ec"));

    // These colors also drive the thumb bevel in CuriumThemeUtils: highlight for the raised edges,
    // shadow for the lower edges and the engraved grips.
    controlBackground    = BBrush.make(lex.get("curium.color.control.background", "#bfbfd0"));
    controlShadow        = BBrush.make(lex.get("curium.color.control.shadow", "#acaaaa"));
    controlHighlight     = BBrush.make(lex.get("curium.color.control.highlight", "#fff"));
    controlForeground    = BBrush.make(lex.get("curium.color.control.foreground", "#000"));
    controlAuxiliary     = BBrush.make(lex.get("curium.color.control.auxiliary", "#999"));
    
    selectionForeground  = BBrush.make(lex.get("curium.color.selection.foreground", "#fff"));
    // The selection background and the focus brush below have the same default string.
    selectionBackground  = BBrush.make(lex.get("curium.color.selection.background", "#669"));
   
    dropOkForeground     = BBrush.make(lex.get("curium.color.drop.ok.foreground", "#fff"));
    dropOkBackground     = BBrush.make(lex.get("curium.color.drop.ok.background", "#21a121"));
    
    textDisabled         = BBrush.make(lex.get("curium.color.text.disabled", "#666"));
    
    focusBrush           = BBrush.make(lex.get("curium.color.focus", "#669"));
  }
}
