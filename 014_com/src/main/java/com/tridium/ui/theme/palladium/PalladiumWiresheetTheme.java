/*
 * Builds one fixed set of wiresheet fonts and brushes when constructed, then serves them through
 * three anonymous theme objects for the canvas, the thumbnail and the glyphs. The two fonts are
 * parsed from text in the "wiresheet" lexicon, and every other brush is built from literal
 * colours. Each anonymous getter ignores its IStylable argument and returns one of these fields.
 * The exceptions are the glyph outline, background and font colour, which switch to the cut
 * brushes when the stylable carries the "cut" style.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.WiresheetTheme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;
import javax.baja.util.Lexicon;

/**
 * WiresheetTheme
 *
 */
public class PalladiumWiresheetTheme extends PalladiumWidgetTheme implements WiresheetTheme
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private Lexicon lex;

  /**
   * Package-private so the anonymous objects in initialize can read them; they read the field at
   * call time, so reassigning one changes what every later getter call returns.
   */
  BFont font;
  BFont boldFont;
  BBrush canvasBg;
  BBrush gridFg;
  private BBrush hatchFg;
  BBrush componentBg;
  BBrush componentFg;
  private BBrush valueFg;
  private BBrush propertyBg1;
  private BBrush propertyBg2;
  private BBrush actionBg1;
  private BBrush actionBg2;
  private BBrush topicBg1;
  private BBrush topicBg2;
  BBrush selectionFg;
  BBrush selectionOut;
  private BBrush linkFg1;
  private BBrush linkFg2;
  BBrush cutComponentFg;
  BBrush cutComponentBg;
  BBrush thumbnailBg;
  BBrush thumbnailFg;
  BBrush maxSizeFg;
  private BBrush linkOverTarget;
  private BBrush linkOverSource;

////////////////////////////////////////////////////////////////
// WiresheetTheme
////////////////////////////////////////////////////////////////
  private Canvas canvas;
  /**
   * Set once by the constructor through initialize, so the accessor is non-null after construction
   * and returns the same instance on each call.
   */
  public Canvas canvas() { return canvas; }

  private Thumbnail thumbnail;
  public Thumbnail thumbnail() { return thumbnail; }

  private Glyph glyph;
  public Glyph glyph() { return glyph; }

  private final void initialize()
  {
    // Font specs come from lexicon text keys rather than literals, so they can be changed without
    // touching this code; BFont.make parses whatever "ws.font" and "ws.font.bold" hold.
    lex = Lexicon.make("wiresheet");
    font = BFont.make(lex.getText("ws.font"));
    boldFont = BFont.make(lex.getText("ws.font.bold"));
    canvasBg = BColor.make(0xeeeeee).toBrush();
    gridFg = BColor.make(0xdddddd).toBrush();
    hatchFg = BColor.make(0x808080).toBrush();
    componentBg = BColor.make(204, 204, 204).toBrush();
    componentFg = BColor.make(0).toBrush();
    valueFg = BColor.make(0x101010).toBrush();
    propertyBg1 = BColor.make(167, 167, 213).toBrush();
    propertyBg2 = BColor.make(210, 210, 234).toBrush();
    actionBg1 = BColor.make(30, 211, 30).toBrush();
    actionBg2 = BColor.make(210, 254, 210).toBrush();
    topicBg1 = BColor.make(181, 182, 59).toBrush();
    topicBg2 = BColor.make(227, 227, 193).toBrush();
    selectionFg = BColor.make(0xff0000).toBrush();
    selectionOut = BColor.make(0).toBrush();
    linkFg1 = BColor.make(128, 128, 128).toBrush();
    linkFg2 = BColor.make(64, 64, 64).toBrush();
    cutComponentFg = BColor.make(110, 110, 110).toBrush();
    cutComponentBg = BColor.make(150, 150, 150, 50).toBrush();
    thumbnailBg = BColor.make(230, 230, 230, 210).toBrush();
    // The thumbnail foreground is the one brush that depends on the runtime: micro edition gets a
    // single opaque colour, other editions get the four-argument form.
    thumbnailFg = UiEnv.get().isMicroEdition() ?
        BColor.make(0xd6bbe1).toBrush() :
        BColor.make(142, 6, 198, 50).toBrush();
    maxSizeFg = BColor.black.toBrush();

    //over link gradients
    linkOverTarget = BBrush.makeLinearGradient(new BBrush.Stop[] {
      BBrush.stop( 0.0, BColor.make(255, 255, 255, 220) ),
      BBrush.stop(70.0, BColor.make(255, 255, 255, 160) ),
      BBrush.stop(100.0, BColor.make(255, 255, 255, 0))
    });
    linkOverSource = BBrush.makeLinearGradient(new BBrush.Stop[] {
      BBrush.stop( 0.0, BColor.make(255, 255, 255,  0) ),
      BBrush.stop(30.0, BColor.make(255, 255, 255, 160) ),
      BBrush.stop(100.0, BColor.make(255, 255, 255, 220) )
    });


    //Canvas
    this.canvas = new Canvas(){
      public final BBrush getBackground(IStylable s) { return canvasBg; }
      public final BBrush getGridColor(IStylable s) { return gridFg; }
      // The canvas outline uses maxSizeFg, not a component brush.
      public final BBrush getOutline(IStylable s) { return maxSizeFg; }
    };

    //Thumbnail
    this.thumbnail = new Thumbnail(){
      public final BBrush getBackground(IStylable s) { return thumbnailBg; }
      public final BBrush getForeground(IStylable s) { return thumbnailFg; }
      // Reuses componentFg, so the thumbnail outline matches the outline of uncut glyphs.
      public final BBrush getOutline(IStylable s) { return componentFg; }
    };

    //Glyph
    this.glyph = new Glyph(){
      public final BBrush getSelectionBackground(IStylable s) { return selectionOut; }
      public final BBrush getSelectionForeground(IStylable s) { return selectionFg; }
      public final BFont getTitleFont(IStylable s) { return boldFont; }
      public final BFont getSubtitleFont(IStylable s) { return font; }
      public final BFont getFont(IStylable s) { return font; }
      // A stylable with the "cut" style gets cutComponentFg here and in getFontColor, plus
      // cutComponentBg as background; any other stylable gets componentFg and componentBg.
      public final BBrush getOutline(IStylable s)
      {
        if (StyleUtils.hasStyle(s,"cut"))
          return cutComponentFg;
        return componentFg;
      }

      public final BBrush getBackground(IStylable s)
      {
        if (StyleUtils.hasStyle(s,"cut"))
          return cutComponentBg;
        return componentBg;
      }

      public final BBrush getFontColor(IStylable s)
      {
        if (StyleUtils.hasStyle(s,"cut"))
          return cutComponentFg;
        return componentFg;
      }
    };
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public PalladiumWiresheetTheme() { initialize(); }

}
