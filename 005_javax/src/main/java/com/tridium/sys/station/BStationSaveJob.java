package com.tridium.sys.station;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationSaveJob is a job that saves the station.
 */
public class BStationSaveJob
  extends BSimpleJob
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Accessor for the type.
   */
  public Type getType() { return TYPE; }

  /**
   * The default {@link Type}.
   */
  public static final Type TYPE = Sys.loadType(BStationSaveJob.class);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Save the station synchronously.
   */
  public void run(Context cx)
    throws Exception
  {           
    // Runs the save on this job's own thread, so the job finishes only when the save does.
    Station.saveSync(this);
  
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("save.png");
  
  /**
   * Get the icon associated with this object instance.
   */
  public BIcon getIcon() { return icon; }

}
