package com.tridium.weather.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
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
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BCurrentWeatherView displays a component of type BCurrentConditions
 * or type BWeatherReport.  It shows the current temperature, the
 * weather state and a weather icon.
 */
@SuppressWarnings("unused")
public class BCurrentWeatherView extends BWbComponentView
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

  //region Property "stateFont"

  /**
   * Slot for the {@code stateFont} property.
   * @see #getStateFont
   * @see #setStateFont
   */
  public static final Property stateFont = newProperty(0, BFont.make(lex.getText("state.font")), null);
  
  /**
   * Get the {@code stateFont} property.
   * @see #stateFont
   */
  public BFont getStateFont() { return (BFont)get(stateFont); }
  
  /**
   * Set the {@code stateFont} property.
   * @see #stateFont
   */
  public void setStateFont(BFont v) { set(stateFont, v, null); }

  //endregion Property "stateFont"

  //region Property "stateBrush"

  /**
   * Slot for the {@code stateBrush} property.
   * @see #getStateBrush
   * @see #setStateBrush
   */
  public static final Property stateBrush = newProperty(0, BColor.black.toBrush(), null);
  
  /**
   * Get the {@code stateBrush} property.
   * @see #stateBrush
   */
  public BBrush getStateBrush() { return (BBrush)get(stateBrush); }
  
  /**
   * Set the {@code stateBrush} property.
   * @see #stateBrush
   */
  public void setStateBrush(BBrush v) { set(stateBrush, v, null); }

  //endregion Property "stateBrush"

  //region Property "alarmStateBrush"

  /**
   * Slot for the {@code alarmStateBrush} property.
   * @see #getAlarmStateBrush
   * @see #setAlarmStateBrush
   */
  public static final Property alarmStateBrush = newProperty(0, BColor.red.toBrush(), null);
  
  /**
   * Get the {@code alarmStateBrush} property.
   * @see #alarmStateBrush
   */
  public BBrush getAlarmStateBrush() { return (BBrush)get(alarmStateBrush); }
  
  /**
   * Set the {@code alarmStateBrush} property.
   * @see #alarmStateBrush
   */
  public void setAlarmStateBrush(BBrush v) { set(alarmStateBrush, v, null); }

  //endregion Property "alarmStateBrush"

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
  public static final Type TYPE = Sys.loadType(BCurrentWeatherView.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private BLabel icon;
  private BLabel temperature;
  private BLabel state;
  private Context cx;

    public void changed(Property p, Context cx)
    {
        super.changed(p, cx);
        // Property edits before a value is loaded have nothing to redraw; the new settings are
        // picked up by the first load.
        if (getCurrentValue() == null) return;
        // Only display properties trigger a rebuild, and each rebuild recreates every label from
        // the current component. A new display property must be added here too, or editing it will
        // not show until the next load.
        if (p.equals(iconSize) || p.equals(tempFont) || p.equals(tempBrush) || 
            p.equals(stateFont) || p.equals(stateBrush) || p.equals(halign) ||
            p.equals(valign))
            {
                 loadValue(getCurrentValue(), getCurrentContext());
            } 
    }

  protected void doLoadValue(BObject value, Context cx)
  {
    // The context is kept because handleComponentEvent has none of its own and needs it to format
    // the weather state text later.
    this.cx = cx;
    state = null;
    BCurrentConditions current;
    // A weather report is unwrapped to its current conditions, so both accepted value types are
    // handled by the same code below.
    if (value instanceof BWeatherReport)
      current = ((BWeatherReport)value).getCurrent();
    else if (value instanceof BCurrentConditions)
      current = (BCurrentConditions) value;
    else
      throw new IllegalStateException("No current conditions available from " +
        value.getType());

    // The component is leased before any slot is read, so its values are loaded before they are
    // shown.
    current.lease();
    
    // The temperature slot's facets give the formatted text its units and precision.
    BFacets facets = current.getSlotFacets(BCurrentConditions.temp);
    temperature = new BLabel(current.getTemp().valueToString(facets));
    temperature.setFont(getTempFont());
    temperature.setForeground(getTempBrush());
    BGridPane tempPane = new BGridPane(1);
    tempPane.setRowGap(1);
    
    // An invalid temperature is left out of the pane entirely rather than shown as a blank or
    // stale number.
    if (current.getTemp().getStatus().isValid())
      tempPane.add(null, temperature);

    // With an invalid weather state only the small unknown icon is built, and no state label is
    // added.
    if (!current.getState().getStatus().isValid())
      icon = new BLabel(BImage.make("module://weather/rc/unknown32.png"));

    else{
      // The advisories are leased before asking for the most urgent one, so that choice works on
      // loaded data.
      current.getAdvisories().lease();

      BAdvisory adv = current.getAdvisories().getMostUrgent();

      // An active advisory takes over the state text, shown in the alarm brush, and usually the
      // icon too.
      if (adv != null)
      {
        adv.lease();
        state = new BLabel(adv.getWeatherSummary().getValue());
        state.setForeground(getAlarmStateBrush());

        String icnName;
        // For ordinal 21 the advisory state gives no icon of its own, so the icon is taken from
        // the current conditions instead.
        if (adv.getState().getValue().getOrdinal() != 21)
          icnName = getWeatherIcon(adv.getState().getEnum(), current.getSunDown().getBoolean());
        else // otherwise the icon comes from the current conditions
          icnName = getWeatherIcon(current.getState().getEnum(), current.getSunDown().getBoolean());

        if (!current.getState().getStatus().isValid())
          icnName = "unknown";

        String suffix = getIconSize() == BWeatherIconSize.x64 ? "64" : "32";
        icon = new BLabel(BImage.make("module://weather/rc/" + icnName + suffix + ".png"));
      }
      else
      {
        state = new BLabel(current.getState().valueToString(cx));
        state.setForeground(getStateBrush());

        String icnName = getWeatherIcon(current.getState().getEnum(), current.getSunDown().getBoolean());
        if (!current.getState().getStatus().isValid())
          icnName = "unknown";

        String suffix = getIconSize() == BWeatherIconSize.x64 ? "64" : "32";
        icon = new BLabel(BImage.make("module://weather/rc/" + icnName + suffix + ".png"));
      }

    // The state font is applied here so that the advisory label and the plain state label are
    // styled the same way.
    state.setFont(getStateFont());
    tempPane.add(null, state);
    }
      

    // Two columns: the icon on the left, and the stacked temperature and state text on the right.
    BGridPane main = new BGridPane(2);
    main.setColumnGap(6);

    main.add(null, icon);
    main.add(null, tempPane);
    
    main.setHalign(getHalign());
    main.setValign(getValign());
    
    setContent(main);
  
    // Registering makes later slot changes arrive in handleComponentEvent, which updates these
    // labels in place, rebuilding only when the state label is missing.
    registerForComponentEvents(current);
  }
 
  /**
   * Same as the two-argument form with sunDown false, so only daytime icon names are returned.
   */
  public static String getWeatherIcon(BEnum state)  
  {  
    return getWeatherIcon(state, false);
  }  

  /**
   * Map a weather state ordinal to the base name of its icon.
   */
  public static String getWeatherIcon(BEnum state, boolean sunDown)
  {
    int ordinal = state.getOrdinal();
    switch(ordinal)
    {
      case 0:
      case 1:
      case 4:
        return not(sunDown, "sunny" , "nightClear");

      case 2:
      case 5:
      case 6:
        return not(sunDown, "mostlySunny" , "nightPartlyCloudy");

      case 3:
      case 7:
        return not(sunDown, "partlySunny", "nightMostlyCloudy");

      case 8:
      case 9:
        return "cloudy";

      case 10:
      case 11:
      case 12:
      case 19:
      case 26:
        return "rain";

      case 13:
        return "thunder";

      case 14:
        return "freezingRain";

      case 15:
        return not(sunDown, "fog", "nightFog");

      case 16:
        return "haze";

      case 17:
        return "snow";

      case 18:
      case 23:
        return "windy";

      case 20:
        return "dust";

      case 22:
      case 24:
        return "flood";

      case 25:
      case 28:
        return "fire";

      case 27:
        return "earthquake";

      default:
        return"unknown";
    }
  }

  /**
   * Returns first when the clause is false and second when it is true; for example not(true,
   * "fog", "nightFog") gives "nightFog".
   */
  private static String not(boolean clause, String first, String second)
  {
    if (!clause)
      return first;
    else
      return second;
  }
  
  public void handleComponentEvent(BComponentEvent event)
  {
    BComponent comp = event.getSourceComponent();
   
    if (comp instanceof BCurrentConditions)
    {
      BCurrentConditions curr = (BCurrentConditions) comp;
      // Only the temperature text is changed here, with the slot's facets, matching the format
      // used by doLoadValue.
      if (event.getSlot().equals(BCurrentConditions.temp))
        temperature.setText(curr.getTemp().valueToString(curr.getSlotFacets(BCurrentConditions.temp)));
      
      // A change to either the state or the overall status can affect both the icon and the
      // summary text, so both are refreshed.
      if (event.getSlot().equals(BCurrentConditions.state) || event.getSlot().equals(BCurrentConditions.status))
      {
        String icnName = getWeatherIcon(curr.getState().getEnum(), curr.getSunDown().getBoolean());
        if (!curr.getState().getStatus().isValid())
          icnName = "unknown";

        String suffix = getIconSize() == BWeatherIconSize.x64 ? "64" : "32";       
        icon.setImage(BImage.make("module://weather/rc/" + icnName + suffix + ".png"));

        if (curr.getState().getStatus().isValid())
        {
          // No state label was built while the state was invalid, so the view is rebuilt.
          if (state == null)
          {
            loadValue(getCurrentValue(), getCurrentContext());
            return;
          }
          // While the conditions are in alarm, the weather summary is shown instead of the plain
          // state name.
          if (curr.getStatus().isAlarm())
          {
            state.setText(curr.getWeatherSummary().getValue());
          }
          else
            state.setText(curr.getState().valueToString(cx));
        }
      }

      // New text or a new image can change the label sizes, so the layout is redone.
      relayout();
    }
  }

}
