package javax.baja.workbench.fieldeditor;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * BWbFieldEditorBinding binds a field editor to a property: the editor
 * loads the property's value when the target changes, and saving the
 * binding sets the property to the editor's value. The user's
 * unsaved edits are not overwritten.
 */
public class BWbFieldEditorBinding
  extends BBinding
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditorBinding.class);

  public void targetChanged()
  {
    BWidget w = getWidget();
    BObject value = get();
    // A modified editor is not reloaded, so the user's unsaved edits survive. A null value leaves
    // the editor as it is. The target is passed as the context.
    if (w instanceof BWbFieldEditor && value != null && !((BWbFieldEditor)w).isModified())
      ((BWbFieldEditor)w).loadValue(value, getTarget());
  }

  public void save(Context cx)
    throws Exception
  {
    BWidget w = getWidget();
    OrdTarget target = getTarget();
    if (!(w instanceof BWbFieldEditor) || target == null) return;
    BObject v = ((BWbFieldEditor)w).saveValue(cx);
    Property[] path = target.getPropertyPathInComponent();
    // Nothing is set when the editor gives null, or when the target is not reached through a
    // property path.
    if (v == null || path == null || path.length == 0) return;
    BComplex owner = target.getComponent();
    // The walk reaches the owner of the last property: for the path [a, b, c], c is set on the
    // component's a.b.
    for (int i=0; i<path.length-1; ++i) owner = (BComplex)owner.get(path[i]);
    owner.set(path[path.length-1], (BValue)v, cx);
  }
}
