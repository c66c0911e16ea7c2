/*
 * Renders a table with one row per device in a Niagara network, and resolves a station name to its
 * SpyStation page. Each row links to the station and to the sub-pages that SpyStation registers.
 * The cells reuse the static summary helpers that SpyStation also calls, so both views show
 * identical text.
 */
package com.tridium.nd.spy;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.ServerWorker;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.driver.BDevice;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyStations
  extends SpyDir
{

  public final BNiagaraNetwork network;

  public Spy find(String name)
  {
    // Builds a new SpyStation on every lookup rather than keeping one.
    BNiagaraStation station = (BNiagaraStation)network.getStation(name);
    return new SpyStation(station);
  }
  
  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true);
    
    BDevice[] devices = network.getDevices();
    
    out.w("<tr>");
    
    out.thTitle("Station");
    out.thTitle("Status");
    out.thTitle("Client");
    out.thTitle("Server");
    out.thTitle("Points Client");
    out.thTitle("Niagara Virtuals Client");
    out.thTitle("Points/Virtuals Server");
    out.thTitle("Health");
    
    out.w("</tr>");
    
    for (int i=0; i<devices.length; ++i)
    {
      // Every device on the network is cast to BNiagaraStation, so a device of any other type
      // makes this cast throw ClassCastException.
      BNiagaraStation s = (BNiagaraStation)devices[i];
      // The station name serves as the relative href, and the cells append the child names
      // registered by SpyStation, e.g. "S1/client".
      String href = s.getName();
      
      out.w("<tr>");
      
      out.td("<a href='" + href + "'>" + s.getName() + "</a>");
      out.td(s.getStatus());
      out.td("<a href='" + href + "/client'>" + s.getClientConnection().getState() + "</a>");
      out.td("<a href='" + href + "/server'>" + s.getServerConnection().getState() + "</a>");
      out.td("<a href='" + href + "/pointsClient'>" + SpyStations.toPointsClient(s.getPoints()) + "</a>");
      out.td("<a href='" + href + "/niagaraVirtuals'>" + SpyStations.toNiagaraVirtuals(s.getVirtual()) + "</a>");
      out.td("<a href='" + href + "/pointsServer'>" + SpyStations.toPointsServer(s.getPoints()) + "</a>");
      out.td(s.getHealth());

      out.w("</tr>");
    }
    
    out.endTable();
  }
  
  public static String toPointsClient(BNiagaraPointDeviceExt points)
  {
    // Counts the array returned by getPoints; three proxy points yield "ProxyPoints: 3".
    return "ProxyPoints: " + points.getPoints().length;
  }
  
  public static String toNiagaraVirtuals(BNiagaraVirtualGateway virtuals)
  {
    return "Niagara Virtual Components: " + virtuals.getNiagaraVirtualComponents().length;
  }
  
  public static String toPointsServer(BNiagaraPointDeviceExt points)
  {
    String temp;
    
    ServerWorker serverWorker = points.serverWorker;
    // With no serverWorker the text is "Subscriptions: inactive"; otherwise it carries the
    // worker's count, e.g. "Subscriptions: 5".
    if (serverWorker == null) temp = "inactive";
    else  temp = "" + serverWorker.getSubscriptionCount();
 
    return "Subscriptions: " + temp;
  }
  
  public SpyStations(BNiagaraNetwork network)
  {
    this.network = network;
  }
}
