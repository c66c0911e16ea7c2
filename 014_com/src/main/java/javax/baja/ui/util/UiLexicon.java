package javax.baja.ui.util;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * The lexicon of the widget toolkit module "bajaui".
 */
public class UiLexicon
  extends Lexicon
{

  /**
   * The bajaui lexicon in the current language.
   */
  public static UiLexicon bajaui()
  {
    return bajaui;
  }

  public static final UiLexicon bajaui = new UiLexicon(Lexicon.module("bajaui"), Sys.getLanguage());

  /**
   * The lexicon of the module in the current language.
   */
  public UiLexicon(BModule module)
  {
    this(module, Sys.getLanguage());
  }

  public UiLexicon(BModule module, String language)
  {
    super(module, language);
  }

  /**
   * The lexicon of the module which defines the class, in the current language.
   */
  public UiLexicon(Class cls)
  {
    this(moduleOf(cls), Sys.getLanguage());
  }

  /**
   * A menu whose text is the lexicon's text for the key.
   */
  public javax.baja.ui.BMenu buildMenu(String key)
  {
    return new javax.baja.ui.BMenu(getText(key));
  }

  private static BModule moduleOf(Class cls)
  {
    BModule module = Sys.getModuleForClass(cls);
    // Fails at once rather than build a lexicon on a null module.
    if (module == null) throw new IllegalArgumentException("No module for " + cls.getName());
    return module;
  }
}
