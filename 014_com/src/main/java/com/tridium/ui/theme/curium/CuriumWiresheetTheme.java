/*
 * Builds a fixed set of wiresheet fonts and brushes once, in the constructor, and hands them out
 * through three anonymous aspect objects for the canvas, the thumbnail and the glyphs. The
 * accessors return the same aspect instance on every call, and each aspect method reads the shared
 * brush fields when it is called. Font names come from the "wiresheet" lexicon. The glyph aspect
 * is the only part that depends on the stylable context: when the context has the "cut" style it
 * swaps the outline, background and text brushes for the cut variants.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.WiresheetTheme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;
import javax.baja.util.Lexicon;

/**
 * CuriumWiresheetTheme is used to define how wiresheet components are to be drawn by the application.
 */
public class CuriumWiresheetTheme extends CuriumWidgetTheme implements WiresheetTheme
{
//region Pen/Color Constants
  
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

  private BBrush linkOverTarget, linkOverSource;
//endregion

//region Aspect Interfaces

  public WiresheetTheme.Canvas canvas()
  {
    return canvas;
  }

  public WiresheetTheme.Thumbnail thumbnail()
  {
    return thumbnail;
  }

  public WiresheetTheme.Glyph glyph()
  {
    return glyph;
  }

//endregion

  private final void initialize()
  {
    // The lexicon has to be assigned before the two font lookups below, because both read their
    // font specifications from it.
    lex = Lexicon.make("wiresheet");

    font = BFont.make(lex.getText("ws.font"));
    boldFont = BFont.make(lex.getText("ws.font.bold"));

    canvasBg = BColor.make(0x00eeeeee).toBrush();
    gridFg = BColor.make(0x00dddddd).toBrush();
    hatchFg = BColor.make(0x00808080).toBrush();
    componentBg = BColor.make(204,204,204).toBrush();
    componentFg = BColor.make(0).toBrush();
    valueFg = BColor.make(0x00101010).toBrush();
    propertyBg1 = BColor.make(167,167,213).toBrush();  
    propertyBg2 = BColor.make(210,210,234).toBrush();
    actionBg1 = BColor.make(30,211,30).toBrush();  
    actionBg2 = BColor.make(210,254,210).toBrush();
    topicBg1 = BColor.make(181,182,59).toBrush();
    topicBg2 = BColor.make(227,227,193).toBrush();
    selectionFg = BColor.make(0x00ff0000).toBrush();
    selectionOut = BColor.make(0).toBrush();
    linkFg1 = BColor.make(128,128,128).toBrush();  
    linkFg2 = BColor.make(64,64,64).toBrush();
    cutComponentFg = BColor.make(110,110,110).toBrush();
    // The fourth argument, 50, makes the cut-component background translucent, so a cut glyph
    // looks faded compared with the opaque normal background.
    cutComponentBg = BColor.make(150,150,150,50).toBrush();
    thumbnailBg = BColor.make(230,230,230,210).toBrush();  
    // Micro edition gets a colour built from a single int, with no explicit alpha argument; every
    // other environment gets a four-argument colour with alpha 50.
    thumbnailFg = (UiEnv.get().isMicroEdition() ? BColor.make(0xd6bbe1).toBrush() : BColor.make(142,6,198,50).toBrush());
    maxSizeFg = BColor.black.toBrush();;
                                
                      // params for over source/target link gradient fill
    final int startAlpha = 220;             //   max opacity at start of fill
    // startX and endX are stop positions on a 0 to 100 scale, while the alpha values step the
    // white fill down from 220 through 160 to 0.
    final int startX = 70;                  //   % of distance of the intermediate stop
    final int midAlpha = 160;               //   opacity at the intermediate stop
        
    final int endAlpha = 0;                //   min opacity at end of fill
    final int endX = 100;                   //   point where gradient reaches min opacity
        
    // The target gradient is most opaque at the start: stop 0 with alpha 220, stop 70 with alpha
    // 160, stop 100 with alpha 0.
    linkOverTarget = BBrush.makeLinearGradient(new BBrush.Stop[]
    {
      BBrush.stop(0,      BColor.make(255,255,255,startAlpha)),
      BBrush.stop(startX, BColor.make(255,255,255,midAlpha)),
      BBrush.stop(endX,   BColor.make(255,255,255,endAlpha))
    });
    
    // This mirrors the target gradient by subtracting each position from 100, so the stops fall at
    // 0, 30 and 100 with alphas 0, 160 and 220 and the fill grows stronger toward the far end.
    linkOverSource = BBrush.makeLinearGradient(new BBrush.Stop[]
    {
      BBrush.stop((100-endX), BColor.make(255,255,255,endAlpha)),
      BBrush.stop((100-startX), BColor.make(255,255,255,midAlpha)),
      BBrush.stop((100-0), BColor.make(255,255,255,startAlpha))
    });

    // Each aspect method returns a field rather than a value captured when the aspect was built,
    // so a brush reassigned later is picked up on the next call.
    canvas = new WiresheetTheme.Canvas()
    {
      public final BBrush getBackground(IStylable context) { return canvasBg; }
      public final BBrush getGridColor(IStylable context) { return gridFg; }
      public final BBrush getOutline(IStylable context) { return maxSizeFg; }
    };

    thumbnail = new WiresheetTheme.Thumbnail()
    {
      public final BBrush getBackground(IStylable context) { return thumbnailBg; }
      public final BBrush getForeground(IStylable context) { return thumbnailFg; }
      public final BBrush getOutline(IStylable context) { return componentFg; }
    };

    glyph = new WiresheetTheme.Glyph()
    {
      public final BBrush getSelectionBackground(IStylable context) { return selectionOut; }
      public final BBrush getSelectionForeground(IStylable context) { return selectionFg; }
      public final BFont getTitleFont(IStylable context) { return boldFont; }
      public final BFont getSubtitleFont(IStylable context) { return font; }
      public final BFont getFont(IStylable context) { return font; }
      // Outline and font colour both use cutComponentFg for cut glyphs and componentFg otherwise,
      // so text and border always change together.
      public final BBrush getOutline(IStylable context) { return StyleUtils.hasStyle(context, "cut") ? cutComponentFg : componentFg; }
      public final BBrush getBackground(IStylable context) { return StyleUtils.hasStyle(context, "cut") ? cutComponentBg : componentBg; }
      public final BBrush getFontColor(IStylable context) { return StyleUtils.hasStyle(context, "cut") ? cutComponentFg : componentFg; }
    };
  }

  private Lexicon lex;
  private WiresheetTheme.Canvas canvas;
  private WiresheetTheme.Thumbnail thumbnail;
  private WiresheetTheme.Glyph glyph;
  
  public CuriumWiresheetTheme()
  {
    initialize();
  }
}
