package javax.baja.workbench.view;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * BWbViewBinding binds a view placed in a px page to the object its ord
 * resolves to: each time the target changes the view is loaded with it.
 */
public class BWbViewBinding
  extends BBinding
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbViewBinding.class);

  public BWbViewBinding() {}

  /**
   * Load the view with the target of the binding.
   */
  public void targetChanged()
  {
    BWidget w = getWidget();
    BObject value = get();
    // Only a view can be loaded, and a null value is skipped, leaving the view on what it last
    // loaded.
    if (w instanceof BWbView && value != null)
      ((BWbView)w).loadValue(value, getTarget());
  }
}
