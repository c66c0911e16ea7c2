package javax.baja.sys;

import javax.baja.user.BUser;

/**
 * BasicContext is a plain Context: an optional base context whose
 * user, facets and language it extends, and a set of facets which
 * take precedence over those of the base.
 */
public class BasicContext
  implements Context
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a context with the given base and facets; the facets are
   * laid over those of the base.  Either may be null.
   */
  public BasicContext(Context base, BFacets facets)
  {
    this.base = base;
    // The user is taken once from the base; a later change of the base's user is not seen.
    this.user = (base == null) ? null : base.getUser();
    BFacets baseFacets = (base == null) ? null : base.getFacets();
    // The base's facets are merged here, once, so getFacets needs no walk of the base chain.
    this.facets = BFacets.make(baseFacets, facets);
  }

  /**
   * Make a context for the user in the given language (null for the
   * user's or the system's).
   */
  public BasicContext(javax.baja.user.BUser user, String language)
  {
    this.base = null;
    this.user = user;
    // No base, so the facets hold none from another context.
    this.facets = BFacets.make((BFacets)null, (BFacets)null);
    // A null language is kept as null, so getLanguage falls back to the user's, then the system's.
    this.language = language;
  }

  /**
   * Make a context with no base and the given facets.
   */
  public BasicContext(BFacets facets)
  {
    this(null, facets);
  }

  /**
   * Make an empty context.
   */
  public BasicContext()
  {
    // The casts pick the (Context, BFacets) constructor; a bare (null, null) would also match
    // (BUser, String).
    this((Context)null, (BFacets)null);
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /**
   * Get the base context, or null.
   */
  public Context getBase()
  {
    return base;
  }

  /**
   * Get the user, the base context's user, or null.
   */
  public BUser getUser()
  {
    return user;
  }

  /**
   * Get the facets; never null.
   */
  public BFacets getFacets()
  {
    return facets;
  }

  /**
   * Get the named facet, or null.
   */
  public BObject getFacet(String name)
  {
    return facets.get(name);
  }

  /**
   * Get the language of the user if set, else that of the base
   * context, else that of the system.
   */
  public String getLanguage()
  {
    // Order: this context's language, then the user's non-empty language, then the base's, then
    // the system's. An empty user language counts as unset.
    if (language != null) return language;
    if (user != null)
    {
      String lang = user.getLanguage();
      if (lang != null && lang.length() > 0) return lang;
    }
    if (base != null) return base.getLanguage();
    return Sys.getLanguage();
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer("BasicContext");
    if (user != null) s.append(" user=").append(user.getUsername());
    if (!facets.isNull()) s.append(" facets=").append(facets);
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Context base;
  /**
   * Not final: only the (user, language) constructor assigns it, and the others leave it null.
   */
  private String language;
  private final BUser user;
  private final BFacets facets;

}
