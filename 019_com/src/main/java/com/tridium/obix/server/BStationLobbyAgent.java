package com.tridium.obix.server;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationLobbyAgent maps to the &lt;config&gt; lobby
 * and provides access to the root of the station database.
 */
public class BStationLobbyAgent
  extends BShortcutLobbyAgent
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BStationLobbyAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BStationLobbyAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BShortcutLobbyAgent
////////////////////////////////////////////////////////////////

  public String getLobbyName() { return LOBBY_NAME; }
  /**
   * The root of the station database is the component this lobby represents.
   */
  public BComponent getComponent() { return Sys.getStation(); }  
  
  /**
   * Unlike the base mapping, the name is decoded first, so the name may already carry its own
   * scheme.
   */
  protected String toOrdString(String name, Context cx)
  {
    // decode the name
    name = decode(name); 
    
    // make the ord as station relative
    return new StringBuffer("station:|").append(name).toString();
  }
  
  /** Decode the slot path. */
  String decode(String name)
  {
    // multiple ords
    if (name.indexOf('|') >= 0)
    {
      // each part needs decoded
      String[] ords = parseOrds(name);
      // Each part is decoded separately, e.g. "/a|h:1" becomes "slot:/a|h:1".
      for(int i=ords.length; --i>=0;)
        ords[i] = decodeSlotPath(ords[i]);
      
      // merge into single ord
      return mergeOrds(ords);
    }
    else
    {
      // single handler
      return decodeSlotPath(name);
    }
  }
  
  /** Decode a basic ord.
    */
  String decodeSlotPath(String name)
  {
    // simple known conditions
    if (name.equals("") || name.equals("/"))
      return "slot:/";
    
    // if there isn't a colon anywhere then it must be a
    // simple slot path so add in "slot:" scheme
    if (name.indexOf(':') < 0) 
      name = new StringBuffer("slot:").append(name).toString();
    
    // drop a trailing slash from slot paths
    if (name.indexOf("slot:") >= 0 && name.endsWith("/"))
      name = name.substring(0, name.length()-1);
    
    // A name that already holds a colon keeps its scheme as given, e.g. "h:1" stays "h:1".
    return name;
    
  }
  
  /**
   * Assumes at least one element; an empty array throws ArrayIndexOutOfBoundsException.
   */
  String mergeOrds(String[] ords)
  {
    StringBuffer s = new StringBuffer(ords[0]);
    for(int i=1, len=ords.length; i<len; ++i)
      s.append('|').append(ords[i]);
    return s.toString();
  }
  
  /**
   * Empty segments between bars are kept, but a trailing empty segment is dropped, so "a|" gives
   * ["a"].
   */
  String[] parseOrds(String s)
  {
    Vector acc = new Vector();
    int i = s.indexOf('|');
    while(i >= 0)
    {
      acc.addElement(s.substring(0,i));
      ++i;
      s = s.substring(i);
      i = s.indexOf('|');
    }
    // A name made only of bars, such as "|", parses to [""], which decodeSlotPath turns into
    // "slot:/".
    if (s != null && s.length() > 0) acc.addElement(s);
      
    String[] res = new String[acc.size()];    
    acc.copyInto(res);
    return res;
  }

  /**
   * This field is public and not final, so any code can reassign it.
   */
  public static String LOBBY_NAME = "config";
}
