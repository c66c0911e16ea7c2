package javax.baja.util;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.log.Log;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * Lexicon holds the localized text of one module in one language.
 * <p>
 * A module keeps its default text in the entry "module.lexicon" of
 * its jar, as properties (key=value, UTF-8).  Lexicons for other
 * languages are declared by the registry (the lexicons element of a
 * module.xml, see LexiconInfo) and override the default text key by
 * key.
 */
public class Lexicon
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get the lexicon of the named module in the current language.
   */
  public static Lexicon make(String moduleName)
  {
    // A null context means the current language of Sys.
    return make(module(moduleName), (Context)null);
  }

  /**
   * Get the lexicon of the named module in the language of the
   * context, or the current language if the context is null.
   */
  public static Lexicon make(String moduleName, Context cx)
  {
    return make(module(moduleName), cx);
  }

  /**
   * Get the lexicon of the module in the current language.
   */
  public static Lexicon make(BModule module)
  {
    return make(module, (Context)null);
  }

  /**
   * Get the lexicon of the module in the language of the
   * context, or the current language if the context is null.
   * Lexicons are cached by the module.
   */
  public static Lexicon make(BModule module, Context cx)
  {
    String language = null;
    // A context may give no language; Sys.getLanguage() is then the fallback.
    if (cx != null) language = cx.getLanguage();
    if (language == null) language = Sys.getLanguage();
    // The module caches one lexicon per language, so repeated calls do not reread the jar.
    return module.getLexicon(language);
  }

  /**
   * Get the lexicon of the module which defines the class.
   */
  public static Lexicon make(Class cls)
  {
    BModule module = Sys.getModuleForClass(cls);
    // A class that was not loaded from a module has no lexicon.
    if (module == null) throw new IllegalArgumentException("No module for " + cls.getName());
    return make(module, (Context)null);
  }

  /**
   * Load the lexicon of the module for the language.  This reads
   * the files each time; use the other factories, which cache.
   */
  public static Lexicon make(BModule module, String language)
  {
    // Builds a new lexicon and reads the jar on every call; the other factories go through the
    // module's cache.
    return new Lexicon(module, language);
  }

  /**
   * Get the lexicon of the named module in the language of the
   * locale.
   */
  public static Lexicon make(String moduleName, java.util.Locale locale)
  {
    // A null locale gives a null language, which make(String, String) turns into the current
    // language.
    return make(moduleName, locale == null ? null : locale.getLanguage());
  }

  /**
   * Get the lexicon of the named module in the language, or the
   * current language if it is null.
   */
  public static Lexicon make(String moduleName, String language)
  {
    // An empty language counts as unset, the same as null.
    if (language == null || language.length() == 0) language = Sys.getLanguage();
    return module(moduleName).getLexicon(language);
  }

  /**
   * Get the module with the specified name.
   */
  public static BModule module(String moduleName)
  {
    return Sys.loadModule(moduleName);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the text for the key, or null if not defined.
   */
  public String get(String key)
  {
    return props.getProperty(key);
  }

  /**
   * Get the text for the key, or def if not defined.
   */
  public String get(String key, String def)
  {
    String text = get(key);
    return text == null ? def : text;
  }

  /**
   * Get the text for the key, or the key itself if not defined.
   */
  public String getText(String key)
  {
    // Falling back to the key means missing text shows up as its key, not as null.
    return get(key, key);
  }

  /**
   * Get the text for the key formatted with the arguments
   * (java.text.MessageFormat), or the key itself if not defined.
   */
  public String getText(String key, Object[] args)
  {
    String text = get(key);
    // A missing key returns the key itself without formatting it, so args are ignored.
    if (text == null) return key;
    // MessageFormat treats single quotes as quoting: the text "{0} items" with args {3} gives "3
    // items", and a literal apostrophe must be written as "''".
    return MessageFormat.format(text, args);
  }

  /**
   * getText(key) with the HTML special characters escaped, to
   * write into a page.
   */
  public String getHtmlSafe(String key)
  {
    return htmlSafe(getText(key));
  }

  /**
   * getText(key, args) with the HTML special characters escaped
   * (those of the arguments too).
   */
  public String getHtmlSafeText(String key, Object[] args)
  {
    return htmlSafe(getText(key, args));
  }

  private static String htmlSafe(String text)
  {
    try
    {
      return com.tridium.encode.HtmlEncoder.encode(text);
    }
    catch (java.io.IOException e)
    {
      // Rethrown unchecked so callers of the getHtmlSafe methods need not handle IOException.
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Get the keys defined.
   */
  public String[] list()
  {
    // The keys are copied and sorted, so changing the array does not change the lexicon.
    String[] keys = props.keySet().toArray(new String[props.size()]);
    SortUtil.sort(keys);
    return keys;
  }

  public String toString()
  {
    return "Lexicon " + module.getModuleName() + " [" + language + "]";
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  private void load()
  {
    String moduleName = module.getModuleName();

    // default text from the module itself
    load(moduleName, DEFAULT_RESOURCE);

    // language lexicons declared in the registry
    LexiconInfo[] infos;
    try
    {
      // If the registry cannot answer, the lexicon keeps only the module's default text.
      infos = Sys.getRegistry().getLexicons(moduleName, language);
    }
    catch(Exception e)
    {
      log.trace("No registry lexicons for " + moduleName, e);
      return;
    }
    // Properties.load replaces keys it has already seen, so each later file overrides earlier ones
    // key by key, and the default text loaded first has the lowest priority.
    for(int i=0; i<infos.length; ++i)
      load(infos[i].getContainerModuleName(), infos[i].getResourcePath());
  }

  private void load(String containerModule, String path)
  {
    // Zip entry names carry no leading '/', so "/x.lexicon" is looked up as "x.lexicon".
    if (path.startsWith("/")) path = path.substring(1);
    try
    {
      NModule container = Nre.moduleManager.loadModule(containerModule);
      ZipFile zip = container.getZipFile();
      // A container module without a jar, or without the entry, adds no text and logs nothing.
      if (zip == null) return;
      ZipEntry entry = zip.getEntry(path);
      if (entry == null) return;
      InputStream in = zip.getInputStream(entry);
      try
      {
        // The reader is UTF-8; Properties.load given a bare stream would read ISO-8859-1.
        props.load(new InputStreamReader(in, "UTF-8"));
      }
      finally
      {
        in.close();
      }
    }
    catch(Exception e)
    {
      // A failed file is logged, not thrown; the text already loaded is kept.
      log.error("Cannot load lexicon " + containerModule + ":" + path, e);
    }
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected Lexicon(BModule module, String language)
  {
    this.module = module;
    this.language = language;
    // props must exist before load() fills it.
    this.props = new Properties();
    // a lexicon of no module (one made of others) has no text of its own
    if (module != null) load();
  }

  /** Entry of a module jar which holds its default text */
  public static final String DEFAULT_RESOURCE = "module.lexicon";

  static final Log log = Log.getLog("sys.lexicon");

  public final BModule module;
  public final String language;
  private final Properties props;
}
