package javax.baja.workbench.mgr.folder;

import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrModel;

/**
 * FolderModel is the model of a manager whose rows may sit in folders:
 * folders of the folder type are rows too, and with "all descendants"
 * the rows are taken from the whole tree below the target.
 */
public abstract class FolderModel
  extends MgrModel
{
  public FolderModel(BAbstractManager manager)
  {
    super(manager);
  }

  /**
   * The type of the folders rows are grouped in.
   */
  public Type getFolderType() { return BFolder.TYPE; }

  /**
   * The include types and the folder type.
   */
  public Type[] getIncludeTypes()
  {
    Type[] base = super.getIncludeTypes();
    Type folder = getFolderType();
    // Compared by identity; when the folder type is already included, base is returned as is, so
    // it never appears twice.
    for(int i=0; i<base.length; ++i)
      if (base[i] == folder) return base;
    // For example, with no new types the base is {BComponent}, and the result is {BComponent,
    // folder type}.
    Type[] r = new Type[base.length+1];
    System.arraycopy(base, 0, r, 0, base.length);
    r[base.length] = folder;
    return r;
  }

  /**
   * True when the rows are all descendants of the target rather than
   * its children.
   */
  public boolean isAllDescendants()
  {
    // Only a FolderController has the toggle; any other controller means children only.
    if (!(getManager().getController() instanceof FolderController)) return false;
    return ((FolderController)getManager().getController()).allDescendants.isSelected();
  }
}
