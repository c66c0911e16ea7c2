/*
 * Resolves theme colors, fonts and brushes by building selector strings and looking them up in one
 * NSS style tree held in a static field and shared by every theme instance. Subclasses override
 * getNSSSelector to scope lookups; each getter has a class-level form that queries the selector
 * plus property and a widget form that prefers the widget's own style selector and passes the
 * widget to the NSS. The reg helpers are called from subclass constructors to copy NSS values into
 * theme properties through NSSUtils, substituting a default value or a second selector when the
 * first cannot be set.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.PaintUtil;
import com.tridium.ui.theme.WidgetTheme;
import com.tridium.ui.theme.custom.nss.NSS;
import com.tridium.ui.theme.custom.nss.NSSUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.log.Log;
import javax.baja.ui.style.IStylable;

public class CustomWidgetTheme
  implements WidgetTheme
{

////////////////////////////////////////////////////////////////
// NSS helpers
////////////////////////////////////////////////////////////////
  /**
   * Get the common NSS selector for this class.
   * 
   */
  String getNSSSelector() { return ""; }
  
  /**
   * Returns the shared tree; setNSS must be called before any lookup or subclass constructor, as
   * every select dereferences it.
   */
  public static NSS getNSS() { return s_nss; }
  
  /**
   * Replaces the tree for all theme instances at once; values the reg helpers already copied into
   * existing instances keep their earlier settings.
   */
  public static void setNSS(NSS n) { s_nss = n; }

  /**
   *  Select is a convienence method for this:
   * 
   * <code>getNSS().select( getNSSSelector() + ' ' + property)</code>.
   * 
   * @see com.tridium.ui.theme.custom.nss.NSS#select(String)
   */
  Object select(String prop)
  {
    // With a subclass selector of "tree" and prop "font", the query string is "tree font".
    return getNSS().select(getNSSSelector() + ' ' + prop);
  }  
  
  /**
   *  SelectStrict is a convienence method for this:
   * 
   * <code>getNSS().selectStrict( getNSSSelector() + ' ' + property)</code>.
   * 
   * @see com.tridium.ui.theme.custom.nss.NSS#selectStrict(String)
   */
  Object selectStrict(String prop)
  {
    return getNSS().selectStrict(getNSSSelector() + ' ' + prop);
  }

  /**
   *  Select is a convienence method for this:
   *
   * <code>getNSS().select(w, w.getStyleSelector(), prop);</code>,
   * using getNSSSelector() when the stylable has no style selector.
   */
  Object select(IStylable w, String prop)
  {
    // A null widget falls back to the class-level lookup, which is how paintDisabledText(g, s, x,
    // y) gets its brush.
    if (w == null)
      return select(prop);

    String sel = w.getStyleSelector();
    // A selector that is empty or only whitespace is treated as absent and replaced by the class
    // selector.
    if (sel == null || sel.trim().length() == 0) sel = getNSSSelector(); 

    return getNSS().select(w, sel, prop);
  }
  
  /**
   * SelectStrict is a convienence method for this:
   * 
   * <code>getNSS().selectStrict(w, w.getStyleSelector(), prop);</code>,
   * using getNSSSelector() when the stylable has no style selector.
   * 
   * @see com.tridium.ui.theme.custom.nss.NSS#selectStrict(IStylable, String, String)
   */
  Object selectStrict(IStylable w, String prop)
  {
    if (w == null)
      return selectStrict(prop);

    String sel = w.getStyleSelector();
    if (sel == null || sel.trim().length() == 0) sel = getNSSSelector(); 

    return getNSS().selectStrict(w, sel, prop);
  }

////////////////////////////////////////////////////////////////
//  Colors
////////////////////////////////////////////////////////////////
  public BBrush getWindowBackground()
  {
    // At class level there is no strict step: window-background-color is tried first, then
    // background-color.
    BBrush b = (BBrush) select("window-background-color");
    return b != null ? b : (BBrush) select("background-color");
  }
  
  public BBrush getWindowBackground(IStylable w)
  {
    // Tries three sources in order: a strict background-color match for the widget, then
    // window-background-color, then plain background-color; the first non-null result wins.
    BBrush b = (BBrush) selectStrict(w, "background-color");
    if (b == null) b = (BBrush) select(w, "window-background-color");
    return b != null ? b : (BBrush) select(w, "background-color");
  }
  
  public BBrush getWindowForeground()
  {
    BBrush b = (BBrush) select("window-color");
    return b != null ? b : (BBrush) select("color");
  }
  
  public BBrush getWindowForeground(IStylable w)
  {
    // Same three-step order as the background: strict color, then window-color, then color.
    BBrush b = (BBrush) selectStrict(w, "color");
    if (b == null) b = (BBrush) select(w, "window-color");
    return b != null ? b : (BBrush) select(w, "color");
  }
  
  public BBrush getControlBackground()                     { return (BBrush) select("background-color"); }
  public BBrush getControlBackground(IStylable w)          { return (BBrush) select(w, "background-color"); }
  
  public BBrush getControlForeground()                     { return (BBrush) select("outline"); }
  public BBrush getControlForeground(IStylable w)          { return (BBrush) select(w, "outline"); }

  public BBrush getControlHighlight()                      { return (BBrush) select("highlight"); }
  public BBrush getControlHighlight(IStylable w)           { return (BBrush) select(w, "highlight"); }
  
  public BBrush getControlShadow()                         { return (BBrush) select("shadow"); }      
  public BBrush getControlShadow(IStylable w)              { return (BBrush) select(w, "shadow"); }
  
  public BBrush getControlAuxiliary()                      { return (BBrush) select("auxiliary-color"); }
  public BBrush getControlAuxiliary(IStylable w)           { return (BBrush) select(w, "auxiliary-color"); }

  public BBrush getSelectionBackground()      { return (BBrush) select("selection-background-color"); }
  public BBrush getSelectionBackground(IStylable w){ return (BBrush) select(w, "selection-background-color");  }      

  public BBrush getSelectionForeground()      { return (BBrush) select("selection-color"); }
  public BBrush getSelectionForeground(IStylable w){ return (BBrush) select(w, "selection-color"); }

  public BBrush getDropOkForeground()      { return (BBrush) select("drop-ok-color"); }
  public BBrush getDropOkForeground(IStylable w){ return (BBrush) select(w, "drop-ok-color"); }

  public BBrush getDropOkBackground()      { return (BBrush) select("drop-ok-background-color"); }
  public BBrush getDropOkBackground(IStylable w){ return (BBrush) select(w, "drop-ok-background-color"); }

////////////////////////////////////////////////////////////////
//  Fonts
////////////////////////////////////////////////////////////////
  public BFont      getPlainText(){ return (BFont) select("font"); }
  public BFont      getPlainText(IStylable w){ return (BFont) select(w, "font"); }  

  public BFont      getBoldText(){ return (BFont) select("bold-font"); }
  public BFont      getBoldText(IStylable w){ return (BFont) select(w, "bold-font"); }

  public BFont      getLargeFont(){ return (BFont) select("large-font"); }
  public BFont      getLargeFont(IStylable w){ return (BFont) select(w, "large-font"); }

  public BFont      getLargeBoldFont(){ return (BFont) select("large-bold-font"); }
  public BFont      getLargeBoldFont(IStylable w){ return (BFont) select(w, "large-bold-font"); }
  
  public BFont      getFixedWidthFont() { return (BFont) select("fixed-font"); }
  public BFont      getFixedWidthFont(IStylable w){ return (BFont) select(w, "fixed-font"); }
  
  public BFont      getFixedWidthBoldFont() { return (BFont) select("fixed-bold-font"); }
  public BFont      getFixedWidthBoldFont(IStylable w) { return (BFont) select(w, "fixed-bold-font"); }

  //  Alias
  public BFont      getTextFont(){ return (BFont) select("font"); }
  public BFont      getTextFont(IStylable w){ return (BFont) select(w, "font"); }
  
  //  Default text
  public BBrush     getTextBrush(){ return (BBrush) select("color"); }
  public BBrush     getTextBrush(IStylable w){ return (BBrush) select(w, "color"); }
  
  public BBrush     getFocusBrush(){ return (BBrush) select("focus-color"); }
  public BBrush     getFocusBrush(IStylable w){ return (BBrush) select(w, "focus-color"); }
  
  /**
   * The compound key makes the query the class selector followed by ".disabled color", for example
   * "tree .disabled color".
   */
  public BBrush     getTextDisabled(){ return (BBrush) select(".disabled color"); }
  public BBrush     getTextDisabled(IStylable w){ return (BBrush) select(w, ".disabled color"); }
  
////////////////////////////////////////////////////////////////
// Convienence methods
////////////////////////////////////////////////////////////////
  public void paintDisabledText(Graphics g, String s, double x, double y)
  {
    paintDisabledText(g, null, s, x, y); 
  }
  
  public void paintDisabledText(Graphics g, IStylable w, String s, double x, double y)
  {
    // Leaves the disabled brush set on g afterwards; callers that need their previous brush must
    // restore it themselves.
    g.setBrush(getTextDisabled(w));
    g.drawString(s, x, y);  
  }  
  
  public void paintFocus(Graphics g, RectGeom dim)
  {
    // Uses the class-level focus brush rather than a widget style, and likewise leaves it set on
    // g.
    g.setBrush(getFocusBrush());
    PaintUtil.drawDashedRect(g, dim);
  }

////////////////////////////////////////////////////////////////
// Constructor helpers
////////////////////////////////////////////////////////////////
  void regFallbackValue(NSS n, String prop, String nssSel, String fallback)
  {
    // The value is looked up relative to node n, so nssSel is a child key such as "width" under
    // the expander node.
    Object o = n.select(nssSel);
    
    boolean set = false;
    boolean exception = false;
    // Any throwable thrown while setting the value is caught and only recorded, so construction
    // continues on to the fallback.
    try { set = NSSUtils.setThemeProperty(this, prop, o); }
    catch(Throwable e) { exception = true; }
    
    // A false return without an exception also takes this branch, but then nothing is logged; the
    // warning or error appears only when setting threw.
    if(!set)
    {
      String message = "NSS selector '" + n.getSelector() + ' ' + nssSel + "' does not reference a valid property. ";
      if(fallback != null)
      {
        if(exception) logger.warning(message + "Using default of '" + fallback + "'.");
        
        // The fallback string is set outside the try, so a failure here propagates to the subclass
        // constructor.
        NSSUtils.setThemeProperty(this, prop, fallback);
      }
      else if(exception) logger.error(message);
    }
  }
  
  void regFallbackSelector(NSS n, String prop, String nssSel, String fallback)
  {
    Object o = n.select(nssSel);
    
    boolean set = false;
    boolean exception = false;
    try { set = NSSUtils.setThemeProperty(this, prop, o); }
    catch(Throwable e) { exception = true; }
    
    if(!set)
    {
      String message = "NSS selector '" + n.getSelector() + ' ' + nssSel + "' does not reference a valid property. ";
      if(fallback != null)
      {
        if(exception) logger.warning(message + "Using default of '" + fallback + "'.");
        
        // Here the fallback names another selector under the same node, tried with a null
        // fallback, so the recursion stops after one retry.
        regFallbackSelector(n, prop, fallback, null);
      }
      else if(exception) logger.error(message);
    }
  }
  
  void reg(NSS n, String prop, String nssSel)
  {
    // With no fallback the property is left unchanged when the value cannot be set.
    regFallbackValue(n, prop, nssSel, null);
  }

////////////////////////////////////////////////////////////////
// Attributes 
////////////////////////////////////////////////////////////////
  final static Log logger = Log.getLog("com.tridium.ui.theme.custom");
  private static NSS s_nss;
}
