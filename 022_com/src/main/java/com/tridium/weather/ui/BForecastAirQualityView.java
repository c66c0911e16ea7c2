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
import javax.baja.weather.BForecast;
import javax.baja.workbench.view.BWbComponentView;

/*
ForecastAirQualityView is a view of BForecast component that displays a
 color coded box that indicates the current air quality forecast.  By default
 only the air quality category is shown but the AQI (Air Quality Index) can
 be displayed as well.
*/
@SuppressWarnings("unused")
public class BForecastAirQualityView extends BWbComponentView
{
  private static Lexicon lex = Lexicon.make("weather");

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "font"

  /**
   * Slot for the {@code font} property.
   * @see #getFont
   * @see #setFont
   */
  public static final Property font = newProperty(0, BFont.make(lex.getText("state.font")), null);
  
  /**
   * Get the {@code font} property.
   * @see #font
   */
  public BFont getFont() { return (BFont)get(font); }
  
  /**
   * Set the {@code font} property.
   * @see #font
   */
  public void setFont(BFont v) { set(font, v, null); }

  //endregion Property "font"

  //region Property "showAqi"

  /**
   * Slot for the {@code showAqi} property.
   * @see #getShowAqi
   * @see #setShowAqi
   */
  public static final Property showAqi = newProperty(0, false, null);
  
  /**
   * Get the {@code showAqi} property.
   * @see #showAqi
   */
  public boolean getShowAqi() { return getBoolean(showAqi); }
  
  /**
   * Set the {@code showAqi} property.
   * @see #showAqi
   */
  public void setShowAqi(boolean v) { setBoolean(showAqi, v, null); }

  //endregion Property "showAqi"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForecastAirQualityView.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    private BLabel label;

    public void changed(Property p, Context cx)
    {
        super.changed(p, cx);
        // Property edits made before any value is loaded are applied by the first load.
        if (getCurrentValue() == null) return;
        // Changing the font or the AQI setting rebuilds the whole label.
        if (p.equals(font) || p.equals(showAqi))
            {
                 loadValue(getCurrentValue(), getCurrentContext());
            } 
    }

  protected void doLoadValue(BObject value, Context cx)
  {
    BForecast current = (BForecast)value;
    // The forecast is leased so that its ozone and particulate values are loaded before they are
    // read.
    current.lease();
    
    label = new BLabel();
    label.setLayout(BLayout.FILL);
    label.setFont(getFont());
    
    // -1 means no reading. A pollutant with a null status stays at -1, so the max below picks the
    // other pollutant.
    int aqiOzone = -1;
    int aqiParticulates = -1;
    if(!current.getOzone().getStatus().isNull())
    {
      aqiOzone = AirQualityIndexUtil.ozoneConcentrationToAqi(current.getOzone().getValue());
    }
    if(!current.getParticulateMatter().getStatus().isNull())
    {
      aqiParticulates = AirQualityIndexUtil.particulateConcentrationToAqi(current.getParticulateMatter().getValue());
    }
    // The worse of the two pollutant indexes decides the category; for example ozone 40 and
    // particulates 120 give 120, "unhealthy for sensitive groups".
    int worst = Math.max(aqiOzone, aqiParticulates);
    
    StringBuffer sb = new StringBuffer();
    
    // With no reading at all, or while the view is disabled, the unknown category is shown on
    // white.
    if(worst != -1 && getEnabled())
    {
      // Each upper bound is inclusive: 50 is still good, and 51 is moderate.
      if(worst <= 50)
      {
        sb.append(lex.get("airQuality.good"));
        label.setForeground(BBrush.makeSolid(BColor.black));
        label.setBackground(BBrush.makeSolid(BColor.make(0, 228, 0)));
      }
      else if(worst <= 100)
      {
        sb.append(lex.get("airQuality.moderate"));
        label.setForeground(BBrush.makeSolid(BColor.black));
        label.setBackground(BBrush.makeSolid(BColor.make(255, 255, 0)));
      }
      else if(worst <= 150)
      {
        sb.append(lex.get("airQuality.unhealthyForSensitiveGroups"));
        label.setForeground(BBrush.makeSolid(BColor.black));
        label.setBackground(BBrush.makeSolid(BColor.make(255, 126, 0)));
      }
      else if(worst <= 200)
      {
        sb.append(lex.get("airQuality.unhealthy"));
        // From the unhealthy band upward the background is dark, so the text is drawn in white.
        label.setForeground(BBrush.makeSolid(BColor.white));
        label.setBackground(BBrush.makeSolid(BColor.make(255, 0, 0)));
      }
      else if(worst <= 300)
      {
        sb.append(lex.get("airQuality.veryUnhealthy"));
        label.setForeground(BBrush.makeSolid(BColor.white));
        label.setBackground(BBrush.makeSolid(BColor.make(153, 0, 76)));
      }
      else
      {
        sb.append(lex.get("airQuality.hazardous"));
        label.setForeground(BBrush.makeSolid(BColor.white));
        label.setBackground(BBrush.makeSolid(BColor.make(126, 0, 35)));
      }
    }
    else
    {
      sb.append(lex.get("airQuality.unknown"));
      label.setForeground(BBrush.makeSolid(BColor.black));
      label.setBackground(BBrush.makeSolid(BColor.white));
    }
    
    // The index number is appended only when a category was really computed, for example "Moderate
    // (72)".
    if(getShowAqi() && worst != -1 && getEnabled())
    {
      sb.append(" (").append(worst).append(")");
    }
    label.setText(sb.toString());
    setContent(label);
  
    registerForComponentEvents(current);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    BComponent comp = event.getSourceComponent();
   
    if (comp instanceof BForecast)
    {
      BForecast curr = (BForecast) comp;
      // Only ozone or particulate changes rebuild the label, because no other slot affects what
      // this view shows.
      if (event.getSlot().equals(BCurrentConditions.ozone) || event.getSlot().equals(BCurrentConditions.particulateMatter))
        loadValue(curr, getCurrentContext());
    }
  }

}
