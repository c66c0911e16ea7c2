package javax.baja.ui.options;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Type;

/**
 * OptionsManager keeps one instance of each named BOptions and saves
 * them for the next session.  The widget application gives the one in
 * use (BWidgetApplication.getOptionsManager).
 */
public interface OptionsManager
{
  /**
   * Load the options of the type.
   */
  public BOptions load(TypeInfo type);

  /**
   * Load the options of the type, named by the type.
   */
  public BOptions load(Type type);

  /**
   * Load the options of the name: those loaded already, else those
   * saved, else a new instance of the type.
   */
  public BOptions load(String name, Type type);

  /**
   * Save the options.
   */
  public void save(BOptions options);

  /**
   * Save every loaded options.
   */
  public void saveAll();
}
