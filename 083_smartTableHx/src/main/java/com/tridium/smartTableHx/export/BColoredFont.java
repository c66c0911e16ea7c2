/*
 * A struct holding a font with a background and a foreground color, each a summary property
 * defaulting to bold 20pt Arial, white and black. The two make factories fill these properties,
 * and the one-argument form leaves both colors at their defaults. toString(Context) shows the
 * font's encoded string and falls back to the struct's default text if that fails.
 */
package com.tridium.smartTableHx.export;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BColoredFont
 */
public class BColoredFont extends BStruct
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property font      = newProperty(Flags.SUMMARY, BFont.make("bold 20pt Arial"), null);
  /**
   * Background and foreground colors are set and stored independently of the font, so a caller can
   * change one without touching the others.
   */
  public static final Property backgroundColor  = newProperty(Flags.SUMMARY, BColor.white, null);
  public static final Property foregroundColor  = newProperty(Flags.SUMMARY, BColor.black, null);

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  
  public BFont getFont() { return (BFont) get(font); }
  public void setFont(BFont f) { set(font, f, null); }

  public BColor getBackgroundColor() { return (BColor) get(backgroundColor); }
  public void setBackgroundColor(BColor v) { set(backgroundColor, v, null); }
    
  public BColor getForegroundColor() { return (BColor) get(foregroundColor); }
  public void setForegroundColor(BColor v) { set(foregroundColor, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColoredFont.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public static BColoredFont make(BFont font, BColor fgColor, BColor bkColor)
  {
    // The parameters come foreground first, then background, while the setters run background
    // first; the setter order has no effect on the result.
    BColoredFont coloredFont = new BColoredFont();
    coloredFont.setFont(font);
    coloredFont.setBackgroundColor(bkColor);
    coloredFont.setForegroundColor(fgColor);
    return coloredFont;
  }

  /**
   * Only the font is set, so the instance keeps the white background and black foreground
   * defaults.
   */
  public static BColoredFont make(BFont font)
  {
    BColoredFont coloredFont = new BColoredFont();
    coloredFont.setFont(font);
    return coloredFont;
  }
  
  public String toString(Context cx)
  {
    // Any exception from reading or encoding the font is swallowed here, and the method then falls
    // through to the inherited text.
    try {
      BFont f = getFont();
      return f.encodeToString();
    }
    catch (Exception e) {}
    return super.toString(cx);
  }

}
