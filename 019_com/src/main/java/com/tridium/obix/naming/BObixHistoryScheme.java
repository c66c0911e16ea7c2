/*
 * Maps the first name of the query to a feed, query, rollup or append object over the history at
 * the root. The result is returned as an ObixTarget on that root.
 */
package com.tridium.obix.naming;

import com.tridium.obix.server.BObixHistoryAppend;
import com.tridium.obix.server.BObixHistoryFeed;
import com.tridium.obix.server.BObixHistoryQuery;
import com.tridium.obix.server.BObixHistoryRollup;
import com.tridium.obix.util.BadUriErr;

import javax.baja.history.BIHistory;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixHistoryScheme resolves the feed, query, rollup and
 * append operations of a history.
 */
public class BObixHistoryScheme
  extends BObject
  implements BIObixScheme
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixHistoryScheme.class);

    public Type getType() { return TYPE; }

  public boolean isCachable() { return true; }

  public OrdTarget resolve(OrdTarget root, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // The root object must be a BIHistory; any other object fails this cast with a
    // ClassCastException before any name is checked.
    BIHistory h = (BIHistory)root.get();
    String link = ((ObixQuery)query).nameAt(0);
    
    if (link.equals("historyFeed"))
      return new ObixTarget(root, new BObixHistoryFeed(h));
    
    // Only this name is matched by prefix, so historyQuery followed by a query string still
    // matches; the whole query is passed to the query object's constructor.
    if (link.startsWith("historyQuery"))
      return new ObixTarget(root, new BObixHistoryQuery(h, query));
    
    if (link.equals("historyRollup"))
      return new ObixTarget(root, new BObixHistoryRollup(h));
    
    if (link.equals("historyAppend"))
      return new ObixTarget(root, new BObixHistoryAppend(h, query));
    
    throw new BadUriErr();
  }

}
