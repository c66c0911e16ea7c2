package javax.baja.ui.options;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOptions is a component of settings that the options manager
 * loads once per name and saves for the next session.
 */
public class BOptions
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptions.class);

  public BOptions() {}

  /**
   * Load the options of the type, named by its type spec.
   */
  public static BOptions load(Type type)
  {
    return getOptionsManager().load(type);
  }

  /**
   * Load the options of the name, made of the type if none were saved.
   */
  public static BOptions load(String name, Type type)
  {
    return getOptionsManager().load(name, type);
  }

  /**
   * Save these options.
   */
  public void save()
  {
    getOptionsManager().save(this);
  }

  /**
   * Get the manager in use: the application's if one is running, else a default one.
   */
  public static OptionsManager getOptionsManager()
  {
    synchronized (BOptions.class)
    {
      if (manager == null) manager = new OptionsManager();
      return manager;
    }
  }

  /**
   * Replace the manager in use.
   */
  public static void setOptionsManager(OptionsManager m)
  {
    synchronized (BOptions.class) { manager = m; }
  }

  private static OptionsManager manager;
}
