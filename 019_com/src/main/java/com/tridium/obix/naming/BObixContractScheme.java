/*
 * Builds a fresh instance of the type named by the query's second name and returns it as the
 * target object.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.WrapperException;
import com.tridium.util.AbstractStubGen;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BObixContractScheme resolves an instance of the type
 * named by the second name of the query.
 */
public class BObixContractScheme
  extends BObject
  implements BIObixScheme
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixContractScheme.class);

    public Type getType() { return TYPE; }

  public boolean isCachable() { return true; }

  public OrdTarget resolve(OrdTarget root, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BTypeSpec ts;
    // The second name must decode as a type spec; any decode failure becomes a BadUriErr carrying
    // the exception text.
    try { ts = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(((ObixQuery)query).nameAt(1)); }
    catch(Exception e) { throw new BadUriErr(e.toString()); }
    
    try 
    { 
      BObject obj;
      Type t = ts.getResolvedType();
      if (t.isAbstract())
      {
        // abstract types are instantiated through a generated concrete stub
        Class c = AbstractStubGen.getConcreteClass(t.getTypeClass());
        // newInstance needs an accessible no-argument constructor on the stub class; any failure
        // here or in getInstance is rethrown wrapped in a WrapperException.
        obj = (BObject)c.newInstance();
      }
      else
      {
        obj = t.getInstance();
      }
      // Each request builds a new object, so callers never share the instance they get.
      return new ObixTarget(root, obj);
    }
    catch(Exception e) { throw new WrapperException(e); }
  }

}
