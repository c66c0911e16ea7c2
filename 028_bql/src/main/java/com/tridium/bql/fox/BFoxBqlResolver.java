package com.tridium.bql.fox;

import com.tridium.bql.BIBqlResolver;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.data.BDataChannel;

import javax.baja.bql.BqlQuery;
import javax.baja.bql.RemoteQueryable;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxBqlResolver forwards the query to the remote Fox host
 * for processing.
 */
public class BFoxBqlResolver
  extends BSingleton
  implements BIBqlResolver
{
  /**
   * One shared instance; the class keeps no state, so every caller can use it.
   */
  public static final BFoxBqlResolver INSTANCE = new BFoxBqlResolver();

  /**
   * Casts the session to BFoxSession, so this resolver must only be registered for Fox sessions;
   * any other session type throws ClassCastException.
   */
  public OrdTarget resolve(final BISession session, final OrdTarget ordTarget, final BqlQuery query)
  {
    // get the session
    final BFoxSession fs = (BFoxSession)session;

    // get the target object and the session relative ord of the query on it
    final BObject obj = ordTarget.get();
    BOrd ord = BOrd.make(ordTarget.getOrd(), query).normalize().relativizeToSession();

    // for a nav node, build the query ord from its nav ord
    if (obj instanceof BINavNode)
    {
      // A nav node's nav ord replaces the target ord, so the query runs against the node's
      // navigation path rather than whatever ord located it.
      ord = BOrd.make(((BINavNode)obj).getNavOrd(), query).normalize().relativizeToSession();
    }

    // walk the base targets looking for something that can run the query remotely
    for(OrdTarget t = ordTarget; t != null; t=t.getBaseOrdTarget())
    {
      // Walks outward from the target toward the session, so the nearest RemoteQueryable wins over
      // any further up the chain.
      final BObject r = t.get();

      // if we have arrived at the session, then we can't continue anymore
      if(r == session)
        break;

      // test if the BObject is a RemoteQueryable
      if (r instanceof RemoteQueryable)
        return new OrdTarget(ordTarget, ((RemoteQueryable)r).bqlQuery(ord));

      // if the BObject provides access to a space that should be resolved, do it
      if (r instanceof BISpaceNode)
      {
        // A space node may still have no space; the null check lets the walk continue to the next
        // base target.
        final BSpace s = ((BISpaceNode)r).getSpace();

        // if this is remotely queryable, then try to return a better ord
        if (s != null && s instanceof RemoteQueryable)
          return new OrdTarget(ordTarget, ((RemoteQueryable)s).bqlQuery(ord));
      }
    }

    // otherwise just proxy to the data channel
    final BDataChannel dc = (BDataChannel)fs.getConnection().getChannels().get("data");

    // Checked exceptions from the data channel are wrapped in BajaRuntimeException, and runtime
    // exceptions pass through unchanged, so callers only ever see unchecked exceptions.
    try
    {
      // return the result
      return new OrdTarget(ordTarget, dc.resolve(ord));
    }
    catch (final RuntimeException re) { throw re; }
    catch (final Exception e) { throw new BajaRuntimeException(e); }
  }

  ////////////////////////////////////////////////////////////////
  // Boilerplate
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFoxBqlResolver.class);
}
