package javax.baja.workbench.fieldeditor;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;

/**
 * BWbFieldEditorBinding binds a field editor placed in a px page to the
 * value its ord resolves to: each time the target changes the editor is
 * loaded with it (unless the user is editing it).
 */
public class BWbFieldEditorBinding
  extends BBinding
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditorBinding.class);

  public BWbFieldEditorBinding() {}

  /**
   * Load the editor with the target of the binding.
   */
  public void targetChanged()
  {
    BWidget w = getWidget();
    BObject value = get();
    if (w instanceof BWbEditor && value != null && !((BWbEditor)w).isModified())
      ((BWbEditor)w).loadValue(value, getTarget());
  }
}
