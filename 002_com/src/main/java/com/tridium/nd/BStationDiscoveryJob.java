/*
 * Job that finds stations by a Fox multicast rollcall on the network's Fox server. Each station
 * found, except the local one, is added to the job as a child BLearnStation. The network must be
 * given to the constructor; run rejects an instance built without one.
 */
package com.tridium.nd;

import com.tridium.fox.session.MulticastServer;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.fox.sys.Learn;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationDiscoveryJob
 */
public class BStationDiscoveryJob
  extends BSimpleJob
  implements MulticastServer.RollcallCallback
{
  public Type getType() { return TYPE; }

  /**
   * No argument constructor.
   */
  public BStationDiscoveryJob() {}

  /**
   * Constructor with network instance.
   */
  public BStationDiscoveryJob(BNiagaraNetwork network)
  {
    this.network = network;
  }

////////////////////////////////////////////////////////////////
// Doit
////////////////////////////////////////////////////////////////

  public void run(Context cx) throws Exception
  {
    if (network == null)
      throw new IllegalStateException("Must submit thru NetworkNetwork.submitStationDiscoveryJob()");

    // removeAll clears the previous run's results so the children always reflect this rollcall
    // only.
    log().start("Station discovery");


    // clear out current
    removeAll();

    // rollcall for stations
    String mystation = Sys.getStation().getStationName();

    MulticastServer mcastServer = network.getFoxService().getFoxServer().getMulticastServer();

    // Waits 5000 ms for replies. The job is passed as the rollcall callback, so completed can
    // report progress while the rollcall runs.
    BLearnStation[] stations = Learn.learn(mcastServer, 5000L, this);
    
      for(int i=0; i<stations.length; ++i)
      {
          BLearnStation station = stations[i];
          // A station whose name matches the local one, ignoring case, is logged but not added.
          if ( station.getStationName().equalsIgnoreCase(mystation) )
              log().success("Myself: "+station);
          else
          {
              log().success("Found: "+station);
              // Children are named by their index in the result array, so skipping the local
              // station leaves a gap: with the local station at index 1, the children are s0 and
              // s2.
              add("s"+i, station, 1);
          }
      }

    // This count includes the local station when it answered.
    log().success("Discovered " + stations.length + " stations");
  }
  
  public void completed(int progress)
  {
    progress(progress);
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  public static BIcon icon = BIcon.std("find.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStationDiscoveryJob.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BNiagaraNetwork network;
}
