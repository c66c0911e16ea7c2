package javax.baja.util;

import java.text.MessageFormat;

import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * LexiconText is a specialized text object which for a specific
 * key are resolved based on Sys.getLanguage().  Typically instances
 * of LexiconText are constructed as static objects.
 *
 */
public class LexiconText
{

  /**
   * Make a LexiconText object which resolves using either
   * the module of the specified type or if none is match
   * the key string as the display name.
   */
  public static LexiconText make(Type type, String key)
  {
    return make(type.getModule(), key);
  }

  /**
   * Make a LexiconText object which resolves using the
   * specified module or if none is match the key string
   * as the display name.
   */
  public static LexiconText make(BModule module, String key)
  {
    return new LexiconText(module, key);
  }

  /**
   * Make a LexiconText object which resolves using the
   * specified module or if none is match the key string
   * as the display name.
   */
  public static LexiconText make(String moduleName, String key)
  {
    return make(Lexicon.module(moduleName), key);
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  /**
   * Resolve the text using the specified module and key.
   * If the current language does not match the cached language,
   * then the default text is updated based on the Lexicon.
   */
  public String get(Context context, String def)
  {
    // A null context uses a per-instance cache keyed by Sys.getLanguage(); any non-null context
    // bypasses the cache and resolves on every call.
    if (context == null)
    {
      // defaultLang starts as a sentinel, so the first null-context call always resolves; later
      // calls resolve again only when the system language changes.
      if (!defaultLang.equals(Sys.getLanguage()))
      {
        defaultLang = Sys.getLanguage();
        // A null lookup result is cached too, so a missing key keeps returning def until the
        // language changes.
        defaultContext = Lexicon.make(module, context).get(key);
      }

      return defaultContext == null ? def : defaultContext;
    }
    else
    {
      String text = Lexicon.make(module, context).get(key);
      return text == null ? def : text;
    }
  }

  /**
   * Get the text associated with the key
   */
  public String getText(Context context)
  {
    // The key doubles as the fallback text when the lexicon has no entry.
    return get(context, key);
  }

  /**
   * Get the text associated with the key and format
   * it with the specified arguments
   */
  public String getText(Context context, Object[] args)
  {
    String text = get(context, null);
    // Returns the raw key rather than formatting it, so a missing entry never reaches
    // MessageFormat with the args.
    if (text == null) return key;
    // MessageFormat treats single quotes and braces in the lexicon text as syntax, so a text like
    // "it's {0}" loses the quote.
    return MessageFormat.format(text, args);
  }

////////////////////////////////////////////////////////////////
// Constructors and Fields
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Set so the first comparison with Sys.getLanguage() fails and forces an initial lookup.
    defaultLang = "???";
  }

  /** Protected constructor */
  protected LexiconText(BModule module, String key) { initFields(); this.module = module; this.key = key; }

  public final BModule module;        // module used to resolve lexicon text
  public final String key;            // key into lexicon

  private String defaultLang;         // language the cached text was resolved for
  private String defaultContext;      // cached text for the default context

}
