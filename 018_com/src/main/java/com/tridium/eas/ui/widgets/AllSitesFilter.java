/*
 * A Filter whose top level is the session's groups of kind 'P', loaded on first request and cached
 * until a caller asks for an update.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Site;

import javax.baja.util.Lexicon;

public class AllSitesFilter extends Filter {
  public AllSitesFilter(EasSession session, Lexicon lex) {
    super(session, "All Sites", lex);
  }

  public Object[] getTopLevel(boolean update) {
    if (sites == null || update) sites = Group.getGroups('P', getSession());
    return sites;
  }

  public boolean isTopLevelObject(Object obj) {
    return obj instanceof Site;
  }

  private Group[] sites;
}
