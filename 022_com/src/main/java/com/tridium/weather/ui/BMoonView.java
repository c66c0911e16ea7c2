package com.tridium.weather.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.weather.BMoonPosition;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Moon view displays current moon visual image
 * and phase name.
 *
 */
public class BMoonView
  extends BWbComponentView
{  

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("weather");
  
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
 
  /**
   * The icon size for the moon phase image.
   */
  public static final Property iconSize = newProperty(0, BWeatherIconSize.x64, null); 
  
  /**
   * The icon size for the moon phase image.
   */
  public BWeatherIconSize getIconSize() { return (BWeatherIconSize)get(iconSize); }
  public void setIconSize(BWeatherIconSize v) { set(iconSize, v, null); }
  
  /**
   * Is the location of the planet in the northern hemisphere.
   */
  public static final Property northernHemisphere = newProperty(0, true, null); 
  
  /**
   * Is the location of the planet in the northern hemisphere.
   */
  public boolean getNorthernHemisphere() { return getBoolean(northernHemisphere); }
  public void setNorthernHemisphere(boolean v) { setBoolean(northernHemisphere, v, null); }
  
  /**
   * Font for the moon phase name.
   */
  public static final Property phaseFont = newProperty(0, BFont.make(lex.getText("phase.font")), null); 
  
  /**
   * Font for the moon phase name.
   */
  public BFont getPhaseFont() { return (BFont)get(phaseFont); }
  public void setPhaseFont(BFont v) { set(phaseFont, v, null); }
  
  /**
   * Brush for the moon phase name.
   */
  public static final Property phaseBrush = newProperty(0, BColor.black.toBrush(), null); 
  
  /**
   * Brush for the moon phase name.
   */
  public BBrush getPhaseBrush() { return (BBrush)get(phaseBrush); }
  public void setPhaseBrush(BBrush v) { set(phaseBrush, v, null); }
  
  /**
   * Font for the moon phase illuminated percent.
   */
  public static final Property illuminatedFont = newProperty(0, BFont.make(lex.getText("illumination.font")), null); 
  
  /**
   * Font for the moon phase illuminated percent.
   */
  public BFont getIlluminatedFont() { return (BFont)get(illuminatedFont); }
  public void setIlluminatedFont(BFont v) { set(illuminatedFont, v, null); }
  
  /**
   * Brush for the moon phase illuminated percent.
   */
  public static final Property illuminatedBrush = newProperty(0, BColor.black.toBrush(), null); 
  
  /**
   * Brush for the moon phase illuminated percent.
   */
  public BBrush getIlluminatedBrush() { return (BBrush)get(illuminatedBrush); }
  public void setIlluminatedBrush(BBrush v) { set(illuminatedBrush, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMoonView.class);
  
////////////////////////////////////////////////////////////////
// Property Called By Framework
////////////////////////////////////////////////////////////////

  /**
   * Called by @BComponent@ when a property is changed.
   * @see javax.baja.sys.BComponent.changed
   */
  public void changed(Property property, Context context) 
  {
    super.changed(property, context);
    // Property changes can arrive before any moon position has been loaded, so nothing is rebuilt
    // until a current value exists.
    if (getCurrentValue() == null)
    {
      return;
    }
    // Only these three properties trigger a rebuild here; changes to the hemisphere or the
    // illuminated font and brush take effect on the next load.
    if (property.equals(iconSize) || property.equals(phaseFont) || property.equals(phaseBrush))
    {
      loadValue(getCurrentValue(), getCurrentContext());
    }
  }
   
////////////////////////////////////////////////////////////////
// Value
////////////////////////////////////////////////////////////////

  /**
   * Build view for a @BMoonPosition@ object.
   * @param value The @BMoonPosition@ object.
   * @param cx The @Context@ for the view.
   * @see javax.baja.workbench.view.BWbComponentView.doLoadValue
   */
  protected void doLoadValue(BObject value, Context cx) 
  {
    BMoonPosition moon = (BMoonPosition)value;
    // Leases the moon position so its phase and illumination are current before they are read for
    // the labels.
    moon.lease();

    // The icon name comes from the phase ordinal and the hemisphere flag, so the same phase can
    // select a different image in each hemisphere.
    String moonIconName = getMoonIcon(moon.getPhase().getEnum(), getNorthernHemisphere());
    // Any size other than x64 falls back to the 32 pixel image; for example a waxing crescent at
    // x64 loads moonWaxingCrescent64.png.
    String size = getIconSize() == BWeatherIconSize.x64 ? "64" : "32";
    BLabel icon = new BLabel(BImage.make("module://weather/rc/" + moonIconName + size + ".png"));
    
    // The phase slot facets are passed to toString so the phase name is formatted with that slot's
    // facets.
    BFacets facets = moon.getSlotFacets(BMoonPosition.phase);
    
    BLabel phaseLabel = new BLabel(moon.getPhase().toString(facets));
    phaseLabel.setFont(getPhaseFont());    
    phaseLabel.setForeground(getPhaseBrush());
    
    BGridPane views = new BGridPane(1);
    views.setRowGap(1);
    
    // Produces text such as "37% " followed by the lexicon word for illuminated.
    StringBuffer buf = new StringBuffer();
    buf.append(moon.getIllumination()).append("% ").append(lex.get("illuminated"));    
    
    BLabel illumLabel = new BLabel(buf.toString());
    illumLabel.setFont(getIlluminatedFont());
    illumLabel.setForeground(getIlluminatedBrush());
    
    views.add(null, phaseLabel);
    views.add(null, illumLabel);
    
    // Two columns put the icon on the left and the stacked phase and illumination labels on the
    // right.
    BGridPane p = new BGridPane(2);
    p.setColumnGap(6);
    p.add(null, icon);
    p.add(null, views);
    
    setContent(p);

    // Registration makes later changes to phase or illumination reach handleComponentEvent, which
    // reloads the view.
    registerForComponentEvents(moon);
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////
  
  /**
   * Get the name of moon icon image.
   * @param phase The moon phase enum.
   * @param isNorthernHemisphere If the current location is in the northern hemisphere.
   */
  public static String getMoonIcon(BEnum phase, boolean isNorthernHemisphere)
  {
    // New and full look the same in both hemispheres, so they are resolved before the hemisphere
    // check.
    switch(phase.getOrdinal())
    {
      case 0: // new
        return "moonNew";
      case 4: // full
        return "moonFull";
    }
    
    // the southern hemisphere sees the lit side mirrored
    if(isNorthernHemisphere)
    {
      switch(phase.getOrdinal())
      {
        case 1:
          return "moonWaxingCrescent";
        case 2:
          return "moonFirstQuarter";
        case 3:
          return "moonWaxingGibbous";
        
        case 5:
          return "moonWaningGibbous";
        case 6:
          return "moonLastQuarter";
        case 7:
          return "moonWaningCrescent";
      }
    }
    else
    {
      // In the southern hemisphere each intermediate ordinal maps to its mirror image, so ordinal
      // 1 shows the waning crescent and ordinal 7 the waxing crescent.
      switch(phase.getOrdinal())
    {
      case 1:
        return "moonWaningCrescent";
      case 2:
        return "moonLastQuarter";
      case 3:
        return "moonWaningGibbous";
      
      case 5:
        return "moonWaxingGibbous";
      case 6:
        return "moonFirstQuarter";
      case 7:
        return "moonWaxingCrescent";
    }
    }
    // Reached for any ordinal outside 0 to 7, since no image name exists for it.
    throw new IllegalArgumentException();
  }  
  
////////////////////////////////////////////////////////////////
// ComponentEvent
////////////////////////////////////////////////////////////////

  /**
   * Refresh the view for the modified moon phase or
   * illumination.
   * @param event The component event.
   */
  public void handleComponentEvent(BComponentEvent event) 
  {
    // Only phase and illumination changes on a moon position rebuild the view; events from other
    // sources or slots are ignored.
    if (event.getSourceComponent() instanceof BMoonPosition)
    {
      if (event.getSlot().equals(BMoonPosition.phase) 
          || event.getSlot().equals(BMoonPosition.illumination))
      {
        // Rebuilding replaces the whole content pane, so relayout is needed for the new labels to
        // be sized and placed.
        doLoadValue((BMoonPosition)event.getSourceComponent(), getCurrentContext());
        relayout();
      }                      
    }  
  }
}
