package com.tridium.weather.ui;

import com.tridium.weather.AirQualityIndexUtil;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.util.Lexicon;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.workbench.view.BWbComponentView;

/*-
 class BCurrentAirQualityView
 {
   properties
   {
     font: BFont
       default: {BFont.make(lex.getText("state.font"))}
   
     showAqi: boolean
       default: {false}
   }

   actions
   {
   }
 }
 -*/ 

/**
 * Displays the current air quality as a colored label.
 */
public class BCurrentAirQualityView
  extends BWbComponentView
{

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("weather");

//////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////

/*-
 class Font
 {
   default: {BFont.make(lex.getText("state.font"))}
 }
 -*/

/*-
 class ShowAqi
 {
   default: {false}
 }
 -*/

/**
 * Get the font property.
 * @see #getFont
 * @see #setFont  
 */
public static final Property font = newProperty(0,
                                        BFont.make(lex.getText("state.font")),
                                        null);

/**
 * Get the font property.
 * @return the font property value
 * @see #font
 * @see #setFont 
 */
public BFont getFont() { return (BFont)get(font); }

/**
 * Set the font property, generating an event if value is changed.
 * @param v  the new property value
 * @see #font
 * @see #getFont 
 */
public void setFont(BFont v) { set(font, v, null); }

/**
 * Get the showAqi property.
 * @see #getShowAqi
 * @see #setShowAqi  
 */
public static final Property showAqi = newProperty(0, false, null);

/**
 * Get the showAqi property.
 * @return the showAqi property value
 * @see #showAqi
 * @see #setShowAqi 
 */
public boolean getShowAqi() { return getBoolean(showAqi); }

/**
 * Set the showAqi property, generating an event if value is changed.
 * @param v  the new property value
 * @see #showAqi
 * @see #getShowAqi 
 */
public void setShowAqi(boolean v) { setBoolean(showAqi, v, null); }

//////////////////////////////////////////////////////////////////
// Type 
//////////////////////////////////////////////////////////////////

/**
 * Get the type.
 */
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCurrentAirQualityView.class);

//////////////////////////////////////////////////////////////////
// Component Overrides
//////////////////////////////////////////////////////////////////
    


  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Nothing is loaded yet, so a property change has nothing to redraw.
    if (getCurrentValue() == null)
    {
      return;
    }
    
    if (property.equals(font) || property.equals(showAqi))
    {
      loadValue(getCurrentValue(), getCurrentContext());
    }
  }

  @Override
  protected void doLoadValue(BObject value, Context context)
  {
    BCurrentConditions cc;
    if (value instanceof BWeatherReport)
    {
      cc = ((BWeatherReport)value).getCurrent();
    }
    else if (value instanceof BCurrentConditions)
    {
      cc = (BCurrentConditions)value;
    }
    else
    {
      // Only a weather report or current conditions can be shown; any other value fails loudly.
      throw(new IllegalStateException("No current conditions available from " + 
                                      value.getType()));
    }
    // Lease the conditions so their ozone and particulate values are loaded before reading them.
    cc.lease();
    label = new BLabel();

    label.setLayout(BLayout.FILL);
    label.setFont(getFont());
    // -1 marks a missing reading; taking the max means either pollutant alone decides the index,
    // e.g. ozone 42 and particulates 118 give 118, "unhealthy for sensitive groups".
    int oAqi = -1;
    int pAqi = -1;
    if (!cc.getOzone().getStatus().isNull())
    {
      oAqi = AirQualityIndexUtil.ozoneConcentrationToAqi(cc.getOzone().getValue());
    }
    if (!cc.getParticulateMatter().getStatus().isNull())
    {
      pAqi = AirQualityIndexUtil.particulateConcentrationToAqi(cc.getParticulateMatter().getValue());
    }
    int aqi = Math.max(oAqi, pAqi);
    StringBuffer text = new StringBuffer();
    // A disabled view always shows unknown, even with valid data.
    if (aqi == -1 || !getEnabled())
    {
      text.append(lex.get("airQuality.unknown"));
      label.setForeground(BBrush.makeSolid(BColor.black));
      label.setBackground(BBrush.makeSolid(BColor.white));
    }
    else if (aqi <= 50)
    {
      text.append(lex.get("airQuality.good"));
      label.setForeground(BBrush.makeSolid(BColor.black));
      label.setBackground(BBrush.makeSolid(BColor.make(0, 228, 0)));
    }
    else if (aqi <= 100)
    {
      text.append(lex.get("airQuality.moderate"));
      label.setForeground(BBrush.makeSolid(BColor.black));
      label.setBackground(BBrush.makeSolid(BColor.make(255, 255, 0)));
    }
    else if (aqi <= 150)
    {
      text.append(lex.get("airQuality.unhealthyForSensitiveGroups"));
      label.setForeground(BBrush.makeSolid(BColor.black));
      label.setBackground(BBrush.makeSolid(BColor.make(255, 126, 0)));
    }
    else if (aqi <= 200)
    {
      text.append(lex.get("airQuality.unhealthy"));
      label.setForeground(BBrush.makeSolid(BColor.white));
      label.setBackground(BBrush.makeSolid(BColor.make(255, 0, 0)));
    }
    else if (aqi <= 300)
    {
      //very unhealthy
      text.append(lex.get("airQuality.veryUnhealthy"));
      label.setForeground(BBrush.makeSolid(BColor.white));
      label.setBackground(BBrush.makeSolid(BColor.make(153, 0, 76)));
    }
    else
    {
      //hazardous
      text.append(lex.get("airQuality.hazardous"));
      label.setForeground(BBrush.makeSolid(BColor.white));
      label.setBackground(BBrush.makeSolid(BColor.make(126, 0, 35)));
    }
    // The number is appended only when a real index exists and the view is enabled, matching the
    // unknown case above.
    if (getShowAqi() && aqi != -1 && getEnabled())
    {
      text.append(" (").append(aqi).append(")");
    }
    label.setText(text.toString());
    setContent(label);
    // Each load builds a new label and re-registers, so ozone or particulate changes redraw
    // through handleComponentEvent.
    registerForComponentEvents(cc);
  }

  @Override
  public void handleComponentEvent(BComponentEvent event)
  {
    BComponent c = event.getSourceComponent();

    if (c instanceof BCurrentConditions)
    {
      BCurrentConditions cc = (BCurrentConditions)c;
      if (event.getSlot().equals(BCurrentConditions.ozone) || 
          event.getSlot().equals(BCurrentConditions.particulateMatter))
      {
        // Reloads from the parent so the report path in doLoadValue is taken again.
        loadValue(cc.getParent(), getCurrentContext());
      }
    }
  }

  private BLabel label;
}
