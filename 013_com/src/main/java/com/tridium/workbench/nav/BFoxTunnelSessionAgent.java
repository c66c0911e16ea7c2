/*
 * Pickles and unpickles fox sessions that reach their station through tunnel authorities. Port,
 * station name and foxs flag are stored as attributes as for plain fox sessions, plus a count and
 * one numbered attribute per tunnel authority. unpickle reads the count back, rebuilds the array
 * and passes it with the other values to BFoxSession.make.
 */
package com.tridium.workbench.nav;

import com.tridium.fox.sys.BFoxSession;

import java.util.Properties;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.xml.XElem;

/**
 * FoxTunnelSessionAgent is a BSessionAgent implementation
 * for foxTunnel sessions.
 *
 */
public class BFoxTunnelSessionAgent
  extends BSessionAgent
{
  public Type getType() { return TYPE; }
  
  public void pickle(BISession session, XElem xelem)
  {
    BFoxSession foxSess = (BFoxSession)session;
    xelem.addAttr("port", foxSess.getPort()+"");
    if (foxSess.getStationName()!=null)
      xelem.addAttr("stationName", foxSess.getStationName());
    xelem.addAttr("useFoxs", foxSess.getUseFoxs() ? "true" : "false");
    String[] tunnelAuthorities = foxSess.getTunnelAuthorities();
    // A null authority array is written as tunnelLen 0 with no numbered attributes; two
    // authorities give tunnelLen 2, tunnelAuthority0 and tunnelAuthority1.
    int length = 0;
    if (tunnelAuthorities != null) length = tunnelAuthorities.length;
    xelem.addAttr("tunnelLen", length+"");
    for(int i = 0; i < length; i++)
      xelem.addAttr("tunnelAuthority"+i,tunnelAuthorities[i]);
  }
  
  public BISession unpickle(BHost host, XElem xelem)
  {
    Properties props = new Properties();
    String stationName = xelem.get("stationName", null);
    boolean useFoxs = xelem.getb("useFoxs", false);
    // As for plain fox sessions, a missing port defaults to 4911 with foxs and 1911 without.
    int defaultPort = useFoxs ? 4911 : 1911;
    int port = xelem.geti("port", defaultPort);
    String[] tunnelAuthorities = null;
    int len = xelem.geti("tunnelLen", 0);
    // With a count of zero or no count attribute the array stays null rather than empty, matching
    // what pickle writes for a null array; a missing numbered attribute becomes a null entry.
    if (len > 0)
    {
      tunnelAuthorities = new String[len];
      for(int i = 0; i < len; i++)
      {
        String name = "tunnelAuthority"+i;
        String ta = xelem.get(name,null);
        tunnelAuthorities[i] = ta;
      }
    }
    return BFoxSession.make(stationName, host, port, useFoxs,tunnelAuthorities);
  }
    
  public static final BFoxTunnelSessionAgent INSTANCE = new BFoxTunnelSessionAgent();
  public static final Type TYPE = Sys.loadType(BFoxTunnelSessionAgent.class);

  static UiLexicon lex = new UiLexicon(TYPE.getModule());
  static String[] defaultTunnelAuthorities = null;
}
