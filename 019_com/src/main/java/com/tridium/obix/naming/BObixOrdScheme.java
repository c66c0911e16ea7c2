/*
 * Implements the obix ord scheme as one shared instance. parse splits the body into path names,
 * and resolve uses the first name to look up a registry entry that decodes to a sub-scheme type,
 * then delegates to that sub-scheme. Cachable sub-schemes are kept in a static table keyed by that
 * entry.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.ObixUtils;

import java.util.Hashtable;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BObixOrdScheme is the 'obix' ord scheme; it dispatches
 * a query to the sub-scheme registered for its first name.
 */
public class BObixOrdScheme
  extends BOrdScheme
{ 
  public static final BObixOrdScheme INSTANCE = new BObixOrdScheme();

    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixOrdScheme.class);

    public Type getType() { return TYPE; }

  public OrdQuery parse(String body)
  {
    String[] path = ObixUtils.toPathArray(body);
    return new ObixQuery(body, path);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    ObixQuery q = (ObixQuery)query;
    ObixTarget root = new ObixTarget(base, null);
    
    String body = q.getBody();
    // An empty body or a lone slash resolves to the base's own object, because ObixTarget falls
    // back to its base when given null.
    if (body.equals("/") || body.equals(""))
      return root;

    String name = q.nameAt(0);
    
    int query0 = name.indexOf("?");
    // Everything from the first question mark on is dropped for the lookup only, so historyQuery?x
    // looks up obix.scheme.historyQuery, while the sub-scheme still sees the full name.
    if (query0 >= 0) name = name.substring(0, query0); 

    BIObixScheme scheme = getScheme(Sys.getRegistry().getDef("obix.scheme." + name));
    try
    {
      return scheme.resolve(root, q);
    }
    catch(UnresolvedException e)
    {
      // An unresolved error from a sub-scheme is replaced by one naming the whole body; other
      // exceptions pass through.
      throw new UnresolvedException("Cannot resolve " + q.getBody());
    }
  }

  protected BIObixScheme getScheme(String key)
    throws SyntaxException
  {
    try
    {
      // if already loaded and cached, then use it
      if (schemes != null)
      {
        BIObixScheme scheme = (BIObixScheme)schemes.get(key);
        if (scheme != null) return scheme;
      }
      
      // attempt to load type
      BTypeSpec spec = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(key); 
      BIObixScheme s = (BIObixScheme)spec.getInstance();
      
      // if cachable, stuff in my cache for next time around
      if (s.isCachable())
        synchronized(BObixOrdScheme.class)
        {
          if (schemes == null) schemes = new Hashtable();
          schemes.put(key, s);
        }
      
      return s;
    }
    catch(Exception e)
    {
      // Any failure in lookup, decoding or instantiation is reported as a syntax error naming the
      // key, including a value that is not a BIObixScheme.
      throw new SyntaxException("Invalid subscheme: " + key, e);
    }
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BObixOrdScheme()
  {
    super("obix");
  }
  
  protected static Hashtable schemes;

}
