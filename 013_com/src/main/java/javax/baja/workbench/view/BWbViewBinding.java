package javax.baja.workbench.view;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * BWbViewBinding binds a workbench view to the object its ord
 * resolves to: the view loads its target whenever the target changes.
 */
public class BWbViewBinding
  extends BBinding
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbViewBinding.class);

  public void targetChanged()
  {
    BWidget w = getWidget();
    if (w instanceof BWbView) ((BWbView)w).loadValue(get(), getTarget());
  }
}
