package com.tridium.obix.naming;

import javax.baja.agent.BIAgent;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixScheme is the interface for resolving the sub-schemes
 * of the ord scheme 'obix'.  The first name of an obix query
 * selects the sub-scheme which resolves the request.
 */
public interface BIObixScheme
  extends BIAgent
{

  /**
   * Return whether this scheme may be cached
   * and reused for later requests.
   */
  public boolean isCachable();

  /**
   * Resolve the specified query to an OrdTarget
   * with a base of <code>root</code>.
   */
  public OrdTarget resolve(OrdTarget root, OrdQuery query)
    throws SyntaxException, UnresolvedException;

  /**
   * Loaded through BIObixSchemeLoader, which keeps the interface class after the first call.
   */
  public static final Type TYPE = initType();

  /** Load the Type, caching the interface class in BIObixSchemeLoader. */
  static Type initType()
  {
    // On the first call the cache is empty, so the class is looked up once and then kept.
    Class c = BIObixSchemeLoader.cachedClass;
    if (c == null)
    {
      // The array class name is resolved with array false, so its component type is returned:
      // BIObixScheme itself.
      c = BIObixSchemeLoader.classFor("[Lcom.tridium.obix.naming.BIObixScheme;" , false);
      BIObixSchemeLoader.cachedClass = c;
    }
    return Sys.loadType(c);
  }
}
