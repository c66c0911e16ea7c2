/*
 * Maps weather descriptions onto a fixed set of 29 sky and hazard states, with ordinals 0 through
 * 28. Callers get a singleton either by ordinal or from free text. make(String) first accepts an
 * exact enum tag. Otherwise it lowercases the text and scans it for keywords in a fixed order,
 * returning the first state whose keywords appear. Because the first match wins, moving a check
 * changes the result for text that holds keywords of two states. Each int code must equal the
 * ordinal passed to its singleton, since make(int) and the range look states up by these numbers.
 */
package javax.baja.weather;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeatherState is an enum with tags that represent the various sky conditions
 * that are included in a weather report. In general, these conditions are descriptions
 * of the weather as it relates to, level of sunshine, clouds, rain, snow, or severity.
 *
 */
public final class BWeatherState
    extends BFrozenEnum
{
  /**
   * Private, so the only instances are the static singletons below; the ordinal given here becomes
   * the tag's position in the enum range.
   */
  private BWeatherState(int ordinal) { super(ordinal); }

  /**
   * The primary factory method for extracting a BWeatherState
   * singleton from the BWeatherState enum range by tag ordinal.
   */
  public static final BWeatherState make(int ordinal)
  {
    // Any singleton's range covers every tag, so clear is used here only as a handle to that
    // range; the ordinal is expected to be one of the codes 0 to 28.
    return (BWeatherState)clear.getRange().get(ordinal, false);
  }

  /**
   * The primary factory method for extracting a BWeatherState
   * singleton from the BWeatherState enum range by string tag.
   * A string that is not a tag is matched by keywords; null, empty
   * or unmatched strings give unknown.
   */
  public static final BWeatherState make(String tag)
  {
    // Exact tags take priority over keyword matching and are tested before lowercasing, so a tag
    // must be spelled exactly to be found here.
    if (clear.getRange().isTag(tag)) { return (BWeatherState)clear.getRange().get(tag); }
    
    // Null or empty text cannot hold a keyword, so it maps straight to unknown before toLowerCase
    // would be called on it.
    if (tag == null || tag.length() == 0) return unknown;
    
    //keywords are matched case-insensitively
    tag = tag.toLowerCase();

    // Checks run top to bottom and the first hit returns, so order decides mixed text: "Clear then
    // Rain" returns clear because clear is tested before rain.
    if (contains(tag, "clear")) return clear;
    
    if (contains(tag, "fair")) return fair;

    // Inside the sunny group the qualifier picks the variant: "Partly Sunny" lowercases to "partly
    // sunny", matches "sunny" and then "partly", and gives partlySunny; plain "Sunny" or "Hot"
    // falls through to sunny.
    if (contains(tag, "sunny") || contains(tag, "hot")) 
    {
      if (contains(tag, "partly") || contains(tag, "p sunny")) return partlySunny;
      else if (contains(tag, "mostly") || contains(tag, "m sunny")) return mostlySunny;
      else return sunny;
    }

    if (contains(tag, "tornado") || contains(tag, "funnel") || contains(tag, "water spout")) return tornado;
    
    // Cloud words are tested before snow, rain and overcast, so "Mostly Cloudy with Snow" yields
    // mostlyCloudy and "Overcast Clouds" yields cloudy rather than overcast.
    if (contains(tag, "cloud") || contains(tag, "obscured"))
    {
      // "increas" matches text such as "increasing clouds", which is treated as partlyCloudy.
      if (contains(tag, "partly") || contains(tag, "p cloudy") || contains(tag, "increas")) return partlyCloudy;
      else if (contains(tag, "mostly") || contains(tag, "m cloudy")) return mostlyCloudy;
      else if (contains(tag, "few")) return aFewClouds;
      else return cloudy;
    }

    // Snow is tested before the rain group, so "Rain and Snow" returns snow.
    if (contains(tag, "snow") || contains(tag, "flurr") || contains(tag, "winter")) return snow;

    //be careful - tstorm also contains the word storm, so it is checked before rain
    if (contains(tag, "thunderstorm")|| contains(tag, "tstorm") || contains(tag, "tstm")) return thunderstorms;
    
    if (contains(tag, "volcano") || contains(tag, "volcanic")) return volcano;
    
    if (contains(tag, "dust") || contains(tag, "sand") || contains(tag, "ashfall")) return dust;

    if (contains(tag, "hurricane") || contains(tag, "typhoon") || contains(tag, "tropical storm")) return hurricane;
    
    // Matching is by substring, not whole word, so these letters match anywhere in the text; this
    // test runs before the rain group.
    if (contains(tag, "wintry") || contains(tag, "sleet") || contains(tag, "hail") || contains(tag, "ice"))
      return freezingRain;

    // "storm" is the last keyword in this group and catches storm text not already claimed by the
    // thunderstorm and hurricane checks. Qualifiers are then tried as freezing, light, heavy in
    // that order, so "Light Freezing Rain" gives freezingRain.
    if (contains(tag, "rain") || contains(tag, "showers") || contains(tag, "drizzl") || contains(tag, "storm"))
    {
      if (contains(tag, "freezing")) return freezingRain;
      
      if (contains(tag, "light")) return lightRain;
      
      if (contains(tag, "heavy")) return heavyRain;
      
      return rain;
    }

    if (contains(tag, "overcast")) return overcast;

    if (contains(tag, "fog")) return fog;

    if (contains(tag, "haz") || contains(tag, "smoke") || contains(tag, "air quality")) return haze;

    if (contains(tag, "wind") || contains(tag, "breez") || contains(tag, "gust") || contains(tag, "blustery"))
      return windy;

    if (contains(tag, "mist")) return misty;

    if (contains(tag, "tsunami")) return tsunami;

    if (contains(tag, "fire") || contains(tag, "red flag")) return fire;
    
    if (contains(tag, "flood") || contains(tag, "high surf")) return flood;

    if (contains(tag, "earthquake")) return earthquake;
      
    
    return unknown;//only if nothing else came close
  }//make()

  //whether the regular string that represents a state contains a given state keyword
  private static final boolean contains(String state, String keyword)
  {
    // Case-sensitive substring test via indexOf. make lowercases the text first and every keyword
    // is written in lowercase, so the two must stay consistent.
    boolean result = false;
    
    if (state.indexOf(keyword) != -1) result = true;
    
    return result;
  }

  /**
   * Codes representing each weather state.
   */
  public static final int CLEAR = 0;
  public static final int SUNNY = 1;
  public static final int MOSTLY_SUNNY = 2;
  public static final int PARTLY_SUNNY = 3;
  public static final int FAIR = 4;
  public static final int A_FEW_CLOUDS = 5;
  public static final int PARTLY_CLOUDY = 6;
  public static final int MOSTLY_CLOUDY = 7;
  public static final int CLOUDY = 8;
  public static final int OVERCAST = 9;
  public static final int LIGHT_RAIN = 10;
  public static final int RAIN = 11;
  public static final int HEAVY_RAIN = 12;
  public static final int THUNDERSTORMS = 13;
  public static final int FREEZING_RAIN = 14;
  public static final int FOG = 15;
  public static final int HAZE = 16;
  public static final int SNOW = 17;
  public static final int WINDY = 18;
  public static final int MISTY = 19;
  public static final int DUST = 20;
  /**
   * Ordinal 21 is what make(String) returns for null, empty or unmatched text. The codes after it
   * continue past unknown, so a new state needs the next free code, 29, and a matching singleton.
   */
  public static final int UNKNOWN = 21;
  public static final int TSUNAMI = 22;
  public static final int TORNADO = 23;
  public static final int FLOOD = 24;
  public static final int FIRE = 25;
  public static final int HURRICANE = 26;
  public static final int EARTHQUAKE = 27;
  public static final int VOLCANO = 28;
  
  /**
   * Each singleton is built with its own code, which binds tag and ordinal; clear also serves as
   * the handle make uses to reach the range.
   */
  public static final BWeatherState clear = new BWeatherState(CLEAR);
  public static final BWeatherState sunny = new BWeatherState(SUNNY);
  public static final BWeatherState mostlySunny = new BWeatherState(MOSTLY_SUNNY);
  public static final BWeatherState partlySunny = new BWeatherState(PARTLY_SUNNY);
  public static final BWeatherState fair = new BWeatherState(FAIR);
  public static final BWeatherState aFewClouds = new BWeatherState(A_FEW_CLOUDS);
  public static final BWeatherState partlyCloudy = new BWeatherState(PARTLY_CLOUDY);
  public static final BWeatherState mostlyCloudy = new BWeatherState(MOSTLY_CLOUDY);
  public static final BWeatherState cloudy = new BWeatherState(CLOUDY);
  public static final BWeatherState overcast = new BWeatherState(OVERCAST);
  public static final BWeatherState lightRain = new BWeatherState(LIGHT_RAIN);
  public static final BWeatherState rain = new BWeatherState(RAIN);
  public static final BWeatherState heavyRain = new BWeatherState(HEAVY_RAIN);
  public static final BWeatherState thunderstorms = new BWeatherState(THUNDERSTORMS);
  public static final BWeatherState freezingRain = new BWeatherState(FREEZING_RAIN);
  public static final BWeatherState fog = new BWeatherState(FOG);
  public static final BWeatherState haze = new BWeatherState(HAZE);
  public static final BWeatherState snow = new BWeatherState(SNOW);
  public static final BWeatherState windy = new BWeatherState(WINDY);
  public static final BWeatherState misty = new BWeatherState(MISTY);
  public static final BWeatherState dust = new BWeatherState(DUST);
  public static final BWeatherState unknown = new BWeatherState(UNKNOWN);
  public static final BWeatherState tsunami = new BWeatherState(TSUNAMI);
  public static final BWeatherState tornado = new BWeatherState(TORNADO);
  public static final BWeatherState flood = new BWeatherState(FLOOD);
  public static final BWeatherState fire = new BWeatherState(FIRE);
  public static final BWeatherState hurricane = new BWeatherState(HURRICANE);
  public static final BWeatherState earthquake = new BWeatherState(EARTHQUAKE);
  public static final BWeatherState volcano = new BWeatherState(VOLCANO);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
    
    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWeatherState.class);
    /**
     * The default state is clear, ordinal 0.
     */
    public static final BWeatherState DEFAULT = clear;

}//BWeatherState
