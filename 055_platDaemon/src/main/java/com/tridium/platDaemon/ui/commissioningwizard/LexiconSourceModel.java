package com.tridium.platDaemon.ui.commissioningwizard;

import javax.baja.nre.util.Array;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Sys;

/**
 * LexiconSourceModel is a language the commissioning wizard can install: the locale and the
 * modules of this runtime that hold lexicons of it.
 */
public class LexiconSourceModel
{
  /**
   * Collects, without duplicates, the modules of this runtime that hold a lexicon of the locale. A
   * lexicon whose module the registry cannot find is skipped. An unknown locale gives an empty
   * list.
   */
  public LexiconSourceModel(String locale)
  {
    this.locale = locale;
    lexModules = new Array(ModuleInfo.class);
    LexiconInfo[] lexicons = Sys.getRegistry().getLexicons();
    for (int i=0; i<lexicons.length; ++i)
    {
      if (!locale.equals(lexicons[i].getLanguage())) continue;
      ModuleInfo m = Sys.getRegistry().getModule(lexicons[i].getContainerModuleName());
      if (m != null && !lexModules.contains(m)) lexModules.add(m);
    }
  }

  /**
   * Equality and hash use the locale only, so two models of one language count as the same entry
   * whatever modules they found.
   */
  public boolean equals(Object o) { return o instanceof LexiconSourceModel && ((LexiconSourceModel)o).locale.equals(locale); }

  public int hashCode() { return locale.hashCode(); }

  public String toString() { return locale; }

  public final String locale;
  public final Array lexModules;
}
