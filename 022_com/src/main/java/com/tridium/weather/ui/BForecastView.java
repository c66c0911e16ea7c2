package com.tridium.weather.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherState;
import javax.baja.workbench.view.BWbComponentView;

@SuppressWarnings("unused")
public class BForecastView extends BWbComponentView
{
  private static Lexicon lex = Lexicon.make("weather");

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "iconSize"

  /**
   * Slot for the {@code iconSize} property.
   * @see #getIconSize
   * @see #setIconSize
   */
  public static final Property iconSize = newProperty(0, BWeatherIconSize.x64, null);
  
  /**
   * Get the {@code iconSize} property.
   * @see #iconSize
   */
  public BWeatherIconSize getIconSize() { return (BWeatherIconSize)get(iconSize); }
  
  /**
   * Set the {@code iconSize} property.
   * @see #iconSize
   */
  public void setIconSize(BWeatherIconSize v) { set(iconSize, v, null); }

  //endregion Property "iconSize"

  //region Property "tempFont"

  /**
   * Slot for the {@code tempFont} property.
   * @see #getTempFont
   * @see #setTempFont
   */
  public static final Property tempFont = newProperty(0, BFont.make(lex.getText("temp.font")), null);
  
  /**
   * Get the {@code tempFont} property.
   * @see #tempFont
   */
  public BFont getTempFont() { return (BFont)get(tempFont); }
  
  /**
   * Set the {@code tempFont} property.
   * @see #tempFont
   */
  public void setTempFont(BFont v) { set(tempFont, v, null); }

  //endregion Property "tempFont"

  //region Property "tempBrush"

  /**
   * Slot for the {@code tempBrush} property.
   * @see #getTempBrush
   * @see #setTempBrush
   */
  public static final Property tempBrush = newProperty(0, BColor.black.toBrush(), null);
  
  /**
   * Get the {@code tempBrush} property.
   * @see #tempBrush
   */
  public BBrush getTempBrush() { return (BBrush)get(tempBrush); }
  
  /**
   * Set the {@code tempBrush} property.
   * @see #tempBrush
   */
  public void setTempBrush(BBrush v) { set(tempBrush, v, null); }

  //endregion Property "tempBrush"

  //region Property "summaryFont"

  /**
   * Slot for the {@code summaryFont} property.
   * @see #getSummaryFont
   * @see #setSummaryFont
   */
  public static final Property summaryFont = newProperty(0, BFont.make(lex.getText("state.font")), null);
  
  /**
   * Get the {@code summaryFont} property.
   * @see #summaryFont
   */
  public BFont getSummaryFont() { return (BFont)get(summaryFont); }
  
  /**
   * Set the {@code summaryFont} property.
   * @see #summaryFont
   */
  public void setSummaryFont(BFont v) { set(summaryFont, v, null); }

  //endregion Property "summaryFont"

  //region Property "summaryBrush"

  /**
   * Slot for the {@code summaryBrush} property.
   * @see #getSummaryBrush
   * @see #setSummaryBrush
   */
  public static final Property summaryBrush = newProperty(0, BColor.black.toBrush(), null);
  
  /**
   * Get the {@code summaryBrush} property.
   * @see #summaryBrush
   */
  public BBrush getSummaryBrush() { return (BBrush)get(summaryBrush); }
  
  /**
   * Set the {@code summaryBrush} property.
   * @see #summaryBrush
   */
  public void setSummaryBrush(BBrush v) { set(summaryBrush, v, null); }

  //endregion Property "summaryBrush"

  //region Property "halign"

  /**
   * Slot for the {@code halign} property.
   * @see #getHalign
   * @see #setHalign
   */
  public static final Property halign = newProperty(0, BHalign.center, null);
  
  /**
   * Get the {@code halign} property.
   * @see #halign
   */
  public BHalign getHalign() { return (BHalign)get(halign); }
  
  /**
   * Set the {@code halign} property.
   * @see #halign
   */
  public void setHalign(BHalign v) { set(halign, v, null); }

  //endregion Property "halign"

  //region Property "valign"

  /**
   * Slot for the {@code valign} property.
   * @see #getValign
   * @see #setValign
   */
  public static final Property valign = newProperty(0, BValign.center, null);
  
  /**
   * Get the {@code valign} property.
   * @see #valign
   */
  public BValign getValign() { return (BValign)get(valign); }
  
  /**
   * Set the {@code valign} property.
   * @see #valign
   */
  public void setValign(BValign v) { set(valign, v, null); }

  //endregion Property "valign"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForecastView.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
    public void changed(Property p, Context cx)
    {
        super.changed(p, cx);
        // Property edits made before any value is loaded are applied by the first load.
        if (getCurrentValue() == null) return;
        // Only display properties trigger a rebuild. A new display property must also be listed
        // here for its edits to show.
        if (p.equals(iconSize) || p.equals(tempFont) || p.equals(tempBrush) ||
             p.equals(summaryFont) || p.equals(summaryBrush) || p.equals(halign) ||
             p.equals(valign))
            loadValue(getCurrentValue(), getCurrentContext());
    }

  protected void doLoadValue(BObject value, Context cx)
  {
    BForecast forecast = (BForecast)value;
    
    // The temperature reads high/low, with "-" for an invalid side; for example "75/-" when only
    // the high is valid.
    StringBuffer sb = new StringBuffer();
    if (forecast.getHigh().getStatus().isValid())
      sb.append(forecast.getHigh().valueToString(forecast.getSlotFacets(BForecast.high)));
    else
      sb.append("-");
    sb.append("/");
    if (forecast.getLow().getStatus().isValid())
      sb.append(forecast.getLow().valueToString(forecast.getSlotFacets(BForecast.low)));
    else
      sb.append("-");

    BLabel temperature = new BLabel(sb.toString());
    temperature.setFont(getTempFont());
    temperature.setForeground(getTempBrush());
    // A single column: temperature first, then the state and precipitation lines when they are
    // present.
    BGridPane tempPane = new BGridPane(1);
    tempPane.setRowGap(1);
    tempPane.add(null, temperature);
    
    // The icon stays "unknown" unless the state is valid and is not the unknown weather state.
    String icnName = "unknown";
    if( forecast.getState().getStatus().isValid() ) {
      // The state value is the weather state enum its provider set: its text and its comparison with
      // the unknown weather state are used.
      BEnum currState = (BEnum) forecast.getState().getValueValue();
      String strState = currState.toString();
      BLabel state = new BLabel(strState);
      state.setFont(getSummaryFont());
      state.setForeground(getSummaryBrush());
      tempPane.add(null, state);

      if ( !currState.equals(BWeatherState.unknown) ) {
        // Forecasts always use the daytime icon set, because no sun-down flag is passed.
        icnName = BCurrentWeatherView.getWeatherIcon(currState);
      }
    }
    
    // Any size other than x64 uses the 32 pixel images; for example "cloudy" at x64 loads
    // "cloudy64.png".
    String suffix = getIconSize() == BWeatherIconSize.x64 ? "64" : "32";
    BLabel icon = new BLabel(BImage.make("module://weather/rc/" + icnName + suffix + ".png"));

    // The precipitation line appears only for a valid chance, using the slot's facets for its
    // formatting.
    if(forecast.getPrecipChance().getStatus().isValid())
    {
      StringBuffer precip = new StringBuffer();
      precip.append(lex.get("precipitation")).append(": ");
      precip.append(forecast.getPrecipChance().valueToString(forecast.getSlotFacets(BForecast.precipChance)));
      BLabel precipLbl = new BLabel(precip.toString());
      precipLbl.setFont(getSummaryFont());
      precipLbl.setForeground(getSummaryBrush());
      tempPane.add(null, precipLbl);
    }

    BGridPane main = new BGridPane(2);
    main.setColumnGap(6);

    main.add(null, icon);
    main.add(null, tempPane);
    
    main.setHalign(getHalign());
    main.setValign(getValign());
    
    setContent(main);
  
    // Registering makes later forecast changes arrive in handleComponentEvent.
    registerForComponentEvents(forecast);
  }
  
  private final boolean contains( String words, String subString ) {
    boolean contains = false;
    if ( words.indexOf( subString ) != -1 ) {
      contains = true;
    }
    return contains;
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    BComponent comp = event.getSourceComponent();
   
    // Events from any other component are ignored. Any change to the shown forecast rebuilds the
    // whole view, so no label is updated in place.
    if (comp == getCurrentValue())
    {
      doLoadValue(comp, getCurrentContext());
      // The content was just replaced, so the layout is redone to size it.
      relayout();
    }
  }

}
