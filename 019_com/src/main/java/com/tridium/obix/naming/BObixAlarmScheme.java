/*
 * Resolves the names alarmFeed and alarmQuery against an alarm service or an alarm class at the
 * root. The matching feed or query object is wrapped in an ObixTarget based on that root.
 */
package com.tridium.obix.naming;

import com.tridium.obix.server.BAlarmServiceFeed;
import com.tridium.obix.server.BAlarmServiceQuery;
import com.tridium.obix.util.BadUriErr;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixAlarmScheme resolves the alarm feed and alarm query
 * of an alarm service or alarm class.
 */
public class BObixAlarmScheme
  extends BObject
  implements BIObixScheme
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixAlarmScheme.class);

    public Type getType() { return TYPE; }

  public boolean isCachable() { return true; }

  public OrdTarget resolve(OrdTarget root, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // This is the same first name BObixOrdScheme used to pick this scheme, taken with nothing
    // stripped, so it must equal alarmFeed or alarmQuery exactly.
    String name = ((ObixQuery)query).nameAt(0);
    
    BObject obj = root.get();
    
    // A service is checked before an alarm class; both branches build the same feed and query
    // types and differ only in their source.
    if (obj instanceof BAlarmService)
    {
      BAlarmService service = (BAlarmService) obj;
      if (name.equals("alarmFeed"))
        return new ObixTarget(root, new BAlarmServiceFeed(service));
        
      if (name.equals("alarmQuery"))
        return new ObixTarget(root, new BAlarmServiceQuery(service));
    }
    
    if (obj instanceof BAlarmClass)
    {
      BAlarmClass aclass = (BAlarmClass) obj;
      if (name.equals("alarmFeed"))
        return new ObixTarget(root, new BAlarmServiceFeed(aclass));
        
      if (name.equals("alarmQuery"))
        return new ObixTarget(root, new BAlarmServiceQuery(aclass));
    }
    
    // Reached for any other name, or when the root object is neither an alarm service nor an alarm
    // class.
    throw new BadUriErr();
  }

}
