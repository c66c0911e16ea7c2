package auto;

import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.UiEnv;

import java.util.HashMap;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.OptionsManager;

/**
 * The widget application the shells mount in.  The desktop shell provides one when it runs;
 * the tests, which run the toolkit without it, install this one, whose options live for the run.
 * It lives in the package "auto", as the core tests' own components do: a class there may use
 * its base class's type.
 */
public class UiApp
  extends BNiagaraWidgetApplication
  implements OptionsManager
{
  public OptionsManager getOptionsManager() { return this; }

  public BOptions load(TypeInfo type) { return load(type.getTypeSpec().getResolvedType()); }
  public BOptions load(Type type) { return load(type.toString(), type); }
  /**
   * One instance per name for the whole run, made on its first load. It is synchronized so that
   * two callers never make two instances.
   */
  public synchronized BOptions load(String name, Type type)
  {
    BOptions opts = options.get(name);
    if (opts == null) options.put(name, opts = (BOptions)type.getInstance());
    return opts;
  }
  /**
   * Saving does nothing; options live only in memory.
   */
  public void save(BOptions opts) {}
  public void saveAll() {}

  private final HashMap<String, BOptions> options = new HashMap<>();

  public static void install()
  {
    synchronized (UiEnv.appLock)
    {
      // Installs only when no application is set, so an earlier one is kept. The start happens
      // under the lock.
      if (UiEnv.app == null)
      {
        UiEnv.app = new UiApp();
        UiEnv.app.start();
      }
    }
  }
}
