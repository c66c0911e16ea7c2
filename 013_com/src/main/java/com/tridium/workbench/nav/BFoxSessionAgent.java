/*
 * Writes a fox session's port, foxs flag and optional station name as XML attributes, and rebuilds
 * a session for a given host from those attributes. Both methods must use the same attribute names
 * for a pickled session to round-trip.
 */
package com.tridium.workbench.nav;

import com.tridium.fox.sys.BFoxSession;

import java.util.Properties;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * FoxSessionAgent is a BSessionAgent implementation
 * for fox and foxs sessions.
 *
 */
public class BFoxSessionAgent
  extends BSessionAgent
{
  public Type getType() { return TYPE; }
  
  public void pickle(BISession session, XElem xelem)
  {
    BFoxSession foxSess = (BFoxSession)session;
    xelem.addAttr("port", foxSess.getPort()+"");
    xelem.addAttr("useFoxs", foxSess.getUseFoxs() ? "true" : "false");
    // A null station name is left out, so unpickle reads it back as null.
    if (foxSess.getStationName()!=null)
      xelem.addAttr("stationName", foxSess.getStationName());
  }
  
  public BISession unpickle(BHost host, XElem xelem)
  {
    Properties props = new Properties();
    String stationName = xelem.get("stationName", null);
    boolean useFoxs = xelem.getb("useFoxs", false);
    // With no port attribute, the default follows the foxs flag: 4911 when useFoxs is true, 1911
    // otherwise.
    int defaultPort = useFoxs ? 4911 : 1911;
    int port = xelem.geti("port", defaultPort);
    return BFoxSession.make(stationName, host, port, useFoxs);
  }
  
  public static final BFoxSessionAgent INSTANCE = new BFoxSessionAgent();
  public static final Type TYPE = Sys.loadType(BFoxSessionAgent.class);
}
