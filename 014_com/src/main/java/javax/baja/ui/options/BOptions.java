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
   * Get the manager in use: the widget application's; outside one (in
   * a station) options are the types' defaults and are not kept.
   */
  public static OptionsManager getOptionsManager()
  {
    javax.baja.ui.BWidgetApplication app = javax.baja.ui.BWidget.getApplication();
    // Without a widget application the defaults manager is used: every load makes a new instance
    // of the type and ignores the name, and save does nothing, so changes are lost between loads.
    return app != null ? app.getOptionsManager() : defaults;
  }

  private static final OptionsManager defaults = new OptionsManager()
  {
    // The type info is resolved to its Type and then loaded the same way as load(Type).
    public BOptions load(javax.baja.registry.TypeInfo type) { return load(type.getTypeSpec().getResolvedType()); }
    public BOptions load(Type type) { return (BOptions)type.getInstance(); }
    // The name is ignored, so every name of one type gets the same defaults.
    public BOptions load(String name, Type type) { return load(type); }
    public void save(BOptions options) {}
    public void saveAll() {}
  };
}
