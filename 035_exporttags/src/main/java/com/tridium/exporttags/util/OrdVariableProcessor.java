/*
 * Resolves the variables in an ORD by asking each registered handler, in registration order,
 * whether it knows each variable name. The facets of every handler that accepts are merged into
 * one set, which is then substituted into the ORD. Any variable still left after substitution
 * makes process throw ExportTagException with key unprocessedOrdVars, so an ORD that process
 * returns has no variables.
 */
package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.nre.util.Array;

/**
 *
 * Substitutes Ord variables using the registered handlers.
 *
 */
public final class OrdVariableProcessor {

  public final void add(IVarHandler handler) {
    procArray.add(handler);
  }

  public final BOrd process(BOrd in) throws Exception {
    // A null ORD, or one with no variables, is returned unchanged without consulting any handler.
    if(in.isNull() == true) {
      return in;
    }
    String[] ordVars = in.getVariables();
    if(ordVars.length == 0) {
      return in;
    }

    IVarHandler[] procs = (IVarHandler[])procArray.trim();

    BFacets rslt = BFacets.DEFAULT;

    for( int i = 0; i < ordVars.length; i++ ) {
      for( int j = 0; j < procs.length; j++ ) {
        // get is called right after a successful accept, because Replace returns the value chosen
        // by its last accept. Every accepting handler contributes, not just the first.
        if(procs[j].accept(ordVars[i]) == true) {
          //-- Add the variable to the facets list for substitution
          rslt = BFacets.make(rslt, procs[j].get());
        }
      }
    }

    // rslt is still the DEFAULT instance only if no handler accepted, and in that case
    // substitution is skipped.
    if(rslt != BFacets.DEFAULT) {
      //-- Do the variable substitution
      in = in.substitute(rslt);
    }

    ordVars = in.getVariables();

    if(ordVars.length > 0) {
      //-- Complain if there are unresolved variables in the returned Ord
      throw new ExportTagException("unprocessedOrdVars", in.toString());
    }
    //-- return the processed Ord
    return in;
  }

  /**
   * Returns the component type of the named array class, rethrowing ClassNotFoundException as
   * NoClassDefFoundError.
   */
  static Class loadClass(String typeSpecName, boolean array) {
    try {
      Class cls = Class.forName(typeSpecName);
      if(!array)
        cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e) {
      String msg = e.getMessage();
      NoClassDefFoundError err = new NoClassDefFoundError(msg);
      throw err;
    }
  }

  private final void init() {
    procArray = new Array(varHandlerArrayClass);
  }

  public OrdVariableProcessor(IVarHandler[] procs) {
    super();

    init();

    for( int i = 0; i < procs.length; i++ ) {
      add(procs[i]);
    }
  }

  public OrdVariableProcessor(IVarHandler proc) {
    super();

    init();

    add(proc);
  }

  public OrdVariableProcessor() {
    super();

    init();
  }

  private Array procArray;

  public interface IVarHandler {
    public boolean accept(String val);

    public BFacets get();
  }

  /**
   * A handler that maps names to values by position in two parallel arrays. accept matches val
   * exactly against keys and remembers keys[i] and vals[i], and get returns them as a one-entry
   * facets set; for example, Replace("x", "y") accepts x and yields x=y.
   */
  public static final class Replace implements IVarHandler {

    public final boolean accept(String val) {
      if(val == null) {
        return false;
      }
      for( int i = 0; i < keys.length; i++ ) {
        if(val.equals(keys[i])) {
          selKey = keys[i];
          selVal = vals[i];
          return true;
        }
      }
      return false;
    }

    public final BFacets get() {
      return BFacets.make(selKey, selVal);
    }

    private final void init() {
      selKey = "";
      selVal = "";
    }

    public Replace(String[] keys, String[] vals) {
      super();

      init();

      this.keys = keys;
      this.vals = vals;
    }

    public Replace(String key, String val) {
      super();

      init();

      keys = new String[] { key };
      vals = new String[] { val };
    }

    private String selKey;
    private String selVal;
    private String[] keys;
    private String[] vals;
  }

  static Class varHandlerArrayClass;
  static {
    // IVarHandler.class, obtained from its array descriptor, so that procArray.trim returns an
    // IVarHandler[].
    varHandlerArrayClass = loadClass("[Lcom.tridium.exporttags.util.OrdVariableProcessor$IVarHandler;", false);
  }
}
