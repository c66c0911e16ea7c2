package com.tridium.nd;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraFoxService
    extends BFoxService
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFoxService.class);

  public BFoxServerConnection makeServerConnection(FoxSession fs, FoxMessage hello)
    throws Exception
  {
    Log log = BNiagaraNetwork.log;
    try
    {
      String stationName = hello.getString("station.name", null);
      if (stationName == null)
      {
        // no station name in the hello, use the default connection
        return super.makeServerConnection(fs, hello);
      }

      // find the existing station
      BNiagaraNetwork network = (BNiagaraNetwork)getParent();
      // Throws NotRunningException if the network is not running. The catch below logs it and
      // rethrows. The cast assumes this service is a child of a BNiagaraNetwork.
      BNiagaraStation station = (BNiagaraStation)network.getStation(stationName);

      // if not found, then create a station under Niagara Network
      if (station == null)
      {
        log.message("Creating station for connection \"" + stationName + '"');
        station = new BNiagaraStation();
        // The new station is added disabled, so it is not used until someone reviews the settings
        // copied from the hello and enables it.
        station.setEnabled(false);
        network.add(stationName, station);

        // pull in connection info for this remote station
        initStationFromHello(station, hello);
      }

      // return server side connection for this station
      return station.getServerConnection();
    }
    catch(Exception e)
    {
      log.error("makeServerConnection", e); throw e;
    }
  }

  private final void initStationFromHello(BNiagaraStation station, FoxMessage hello)
  {
    // carefully pull out key remote info from hello;
    // user can adjust settings after config if needed
    try
    {
      String hostName = hello.getString("hostName");
      // A hello without a port or foxs flag gets 1911 and plain fox. A missing hostName throws, is
      // logged, and leaves the station with its default address.
      int port = hello.getInt("foxServerPort", 1911);
      boolean useFoxs = hello.getBoolean("foxServerUseFoxs", false);

      // update station connection info
      station.setAddress(BOrd.make("ip:" + hostName));
      station.getClientConnection().setPort(port);
      station.getClientConnection().setUseFoxs(useFoxs);
    }
    catch(Throwable e) { BNiagaraNetwork.log.error("initStationFromHello", e); }
  }

}
