/*
 * Saves the alarm database whenever the station saves, using the alarm service it was built with.
 */
package javax.baja.alarm;

import com.tridium.sys.station.Station;

final class AlarmServiceSaveListener
  implements Station.SaveListener
{

  AlarmServiceSaveListener(BAlarmService service)
  {
    this.service = service;
  }

  public final void stationSave()
  {
    try
    {
      service.getAlarmDb().save();
    }
    catch (Exception e)
    {
      // Caught and logged here, so a failed alarm database save never propagates out of this
      // listener.
      BAlarmDatabase.log.error("Alarm database save failed.", e);
    }
  }

  public final void stationSaveOk()
  {
  }

  public final void stationSaveFail(String errMsg)
  {
  }

  public final String toString()
  {
    return "AlarmService " + service.getNavOrd();
  }

  private final BAlarmService service;
}
