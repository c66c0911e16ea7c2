package com.tridium.bql;

import javax.baja.bql.BqlQuery;
import javax.baja.naming.BISession;
import javax.baja.naming.OrdTarget;
import javax.baja.agent.BIAgent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIBqlResolver resolves a BQL query whose target lies inside a session, registered as an
 * agent on the session's type (for example the resolver that forwards to a remote host).
 */
public interface BIBqlResolver
  extends BIAgent
{
  /**
   * Called with the session that holds target; returns the target that the query resolves to
   * there.
   */
  public OrdTarget resolve(BISession session, OrdTarget target, BqlQuery query);

  public static final Type TYPE = Sys.loadType(BIBqlResolver.class);
}
