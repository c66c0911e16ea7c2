/*
 * Defines what a context exposes: a base context, the user, facets and language. Four shared
 * constants mark special operations; each overrides equals to identity, so a context matches only
 * that exact instance, and encrypt also carries the facet encodingMode=encrypt. NULL is simply
 * null, for callers passing no context.
 */
package javax.baja.sys;

import javax.baja.user.BUser;

/**
  * Context is an object used to provide contextual information
  * when encoding/decoding or executing an action on a component.
  *
  */
public interface Context
{  
  Context getBase();
  BUser  getUser();
  BFacets getFacets();
  BObject getFacet(String name);
  String getLanguage();

  public static final Context decoding = 
    new BasicContext()
    {
      public final boolean equals(Object obj) { return this == obj; }
      public final String toString() { return "Context.decoding"; }
    };
    
  public static final Context copying =
    new BasicContext()
    {
      public final boolean equals(Object obj) { return this == obj; }
      public final String toString() { return "Context.copying"; }
    };
    
  public static final Context commit =
    new BasicContext()
    {
      public final boolean equals(Object obj) { return this == obj; }
      public final String toString() { return "Context.commit"; }
    };

  public static final Context encrypt =
    new BasicContext(BFacets.make("encodingMode", "encrypt"))
    {
      public final boolean equals(Object obj) { return this == obj; }
      public final String toString() { return "Context.encrypt"; }
    };

  public static final Context NULL = null;
    
}
