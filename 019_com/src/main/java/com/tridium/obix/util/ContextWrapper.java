/*
 * Presents a Context that passes language, user and base lookups to a wrapped context, while
 * overlay facets, once added, take the place of the wrapped context's facets.
 */
package com.tridium.obix.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * Wraps a Context, optionally overlaying additional facets.
 */
public class ContextWrapper implements Context
{
  private Context cx;
  private BFacets facets;

  public ContextWrapper(Context cx)
  {
    this.cx = cx;
  }

  public void addFacets(BFacets facets)
  {
    // Each call merges onto the current getFacets result, so overlays build up across calls; null
    // drops every overlay and restores the wrapped facets.
    if (facets == null)
      this.facets = null;
    else
      this.facets = BFacets.make(getFacets(), facets);
  }

  public Context getBase() { return cx; }
  public BObject getFacet(String s) { return getFacets().getFacet(s); }
  public BFacets getFacets()
  {
    if (facets != null) return facets;
    return cx.getFacets();
  }
  public String getLanguage() { return cx.getLanguage(); }
  public BUser getUser() { return cx.getUser(); }
}
