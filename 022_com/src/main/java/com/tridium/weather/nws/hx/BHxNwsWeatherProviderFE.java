package com.tridium.weather.nws.hx;

import com.tridium.weather.nws.BNwsWeatherProvider;
import com.tridium.weather.nws.NwsStationList;

import java.io.IOException;
import java.util.Arrays;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Hx field editor for choosing an NWS weather station by state and location.
 */
public class BHxNwsWeatherProviderFE extends BHxFieldEditor
{
  public void write(HxOp hxOp) throws Exception
  {
    // get current property value
    BNwsWeatherProvider provider = (BNwsWeatherProvider) hxOp.get();

    // Build the Nws Station list
    NwsStationList nwslist = new NwsStationList();

    // get current station
    NwsStationList.Station station = nwslist.getStation(provider.getStationId());

    HtmlWriter out = hxOp.getHtmlWriter();

    // Open a span tag for all station information, so we can update accordingly
    out.w("<span style='white-space:nowrap;'>");

    // Build state list
    String[] states = nwslist.getStates();
    // Sorting in place means the first option, and the fallback state below, follow
    // case-insensitive order rather than the list's own order.
    Arrays.sort(states, String.CASE_INSENSITIVE_ORDER);

    // Changing the state fires updateLocations, which rewrites only the location select inside the
    // locationDiv span written below.
    out.w("<select onChange='").w(updateLocations.getInvokeCode(hxOp)).w("' id='").w(hxOp.scope("state")).w("' name='").w(hxOp.scope("state")).w("'");

    // A read-only op still renders the selects but disables them, so the browser does not submit
    // them and save sees no form values.
    if (!hxOp.canWrite()) out.w(" disabled='disabled'");
    out.w(">");

    // Defaults to the first state in sorted order when the current station is unknown, so the
    // location list still shows that state's locations; an empty state list would throw here.
    String state = states[0];
    // Draw the states
    for(int i=0; i<states.length; ++i)
    {
      final String label = states[i];
      // Only the station's own state is marked selected; with no current station none is, and the
      // browser shows the first option.
      if((station != null) && station.state.equals(label))
      {
        out.w("<option selected='selected' value='").safe(label).w("'>").safe(label).w("</option>");
        state = label;
      }
      else
      {
        out.w("<option value='").safe(label).w("'>").safe(label).w("</option>");
      }
    }
    out.w("</select>");

    // Add spacing
    out.w("&nbsp;&nbsp;");

    // build location list in a span tag
    out.w("<span id='").w(hxOp.scope("locationDiv")).w("'>");
    // Passes the station name so the matching location is preselected; null preselects nothing.
    drawLocationSelect(state, station !=null ? station.name : null, hxOp);
    out.w("</span>");

    // Close span tag
    out.w("</span>");
  }


////////////////////////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////////////////////////

  @Override
  public BObject save(HxOp hxOp) throws Exception
  {
    BNwsWeatherProvider provider = (BNwsWeatherProvider) hxOp.get();
    //  get current state
    final String state = hxOp.getFormValue("state");

    // get current location
    final String location = hxOp.getFormValue("location");

    // Missing or blank state or location (for example disabled selects) leaves the provider
    // unchanged rather than writing an empty station id.
    if((state == null) || state.equals("") || (location == null) || location.equals(""))
    {
      return provider;
    }
    // Do not override current value if no changes made.

    BString station = BString.make(new NwsStationList().getStationId(location, state));

    // if value changed
    if(!station.equals(provider.getStationId()))
    {
      // modify stationId property
      provider.set(BNwsWeatherProvider.stationId, station, hxOp);
    }

    // The same provider instance is always returned; any change is applied to it in place through
    // set with this op as context.
    return provider;
  }


////////////////////////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////////////////////////

  /**
   * Location select.
   */
  private final void drawLocationSelect(String currentState, String currentName, HxOp hxOp)
                        throws IOException
  {
    HtmlWriter out = hxOp.getHtmlWriter();

    // Build location list
    NwsStationList nwslist = new NwsStationList();

    // Builds the option list for one state; the same method serves the first render and the update
    // command's replacement markup.
    String[] locations = nwslist.getLocations(currentState);
    Arrays.sort(locations, String.CASE_INSENSITIVE_ORDER);

    // Build select
    out.w("<select id='").w(hxOp.scope("location")).w("' name='").w(hxOp.scope("location")).w("'");

    if (!hxOp.canWrite()) out.w(" disabled='disabled'");
    out.w(">");

    for(int i=0; i<locations.length; ++i)
    {
      // Exact, case-sensitive match on the name; a null currentName never matches, so no option is
      // selected.
      if(locations[i].equals(currentName))
      {
        out.w("<option selected='selected' value='").safe(locations[i]).w("'>").safe(locations[i]).w("</option>");
      }
      else
      {
        out.w("<option value='").safe(locations[i]).w("'>").safe(locations[i]).w("</option>");
      }
    }
    out.w("</select>");
  }



////////////////////////////////////////////////////////////////////////////////////
// Convenience and commands
////////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }



////////////////////////////////////////////////////////////////////////////////
// Command Implementation
////////////////////////////////////////////////////////////////////////////////

  /**
   * Command implementation.
   */
  private class UpdateLocationsCommand extends Command
  {
    public UpdateLocationsCommand(BHxView hx)
    {
      super(hx);
    }

    /**
     * This method is called when the HxEvent is triggered
     * from the HTML.  It writes javascript to the HtmlWriter
     * that replaces the location select for the chosen state.
     *
     * @param hxOp the current operation
     * @exception Exception if an error occurs during processing
     */
    public void handle(HxOp hxOp) throws Exception
    {
      HtmlWriter out = hxOp.getHtmlWriter();

      // get current state
      final String newState = hxOp.getFormValue("state");

      // get and recreate locationDiv
      out.w("var locationDiv").w(" = document.getElementById('").w(hxOp.scope("locationDiv")).w("');");

      // The select markup goes straight into a double-quoted JavaScript string, so it must contain
      // no unescaped double quotes or newlines; the writer uses single quotes for attributes for
      // this reason.
      out.w("locationDiv").w(".innerHTML=\"");
      // Null name means a state change always starts with no location preselected.
      BHxNwsWeatherProviderFE.this.drawLocationSelect(newState, null, hxOp);
      out.w("\";");
    }
  }

////////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////////////

  public static final BHxNwsWeatherProviderFE INSTANCE = new BHxNwsWeatherProviderFE();
  public static final Type TYPE = Sys.loadType(BHxNwsWeatherProviderFE.class);

////////////////////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////////////////////

  private UpdateLocationsCommand updateLocations;

  protected BHxNwsWeatherProviderFE()
  {
    // The command is registered at construction so write can emit its invoke code; INSTANCE is
    // built before TYPE is assigned.
    this.registerEvent(updateLocations = new UpdateLocationsCommand(this));
  }
}
