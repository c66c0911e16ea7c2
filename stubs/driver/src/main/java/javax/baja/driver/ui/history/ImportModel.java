// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

/**
 * ImportModel is the model of a history import manager: its rows are the
 * extension's imports.
 */
public class ImportModel
  extends ArchiveModel
{
  public ImportModel(BHistoryImportManager manager)
  {
    super(manager);
  }

  protected Type getDescriptorType(BHistoryDeviceExt ext) { return ext.getImportDescriptorType(); }

  /**
   * ConfigColumn edits one property (name) of the imports' configOverrides:
   * the value the local history's configuration takes.
   */
  public static class ConfigColumn
    extends MgrColumn
  {
    public ConfigColumn(String name, String displayName, int flags, BValue defaultValue)
    {
      super(displayName, flags);
      this.name = name;
      this.defaultValue = defaultValue;
    }

    public Object get(Object row)
    {
      if (!(row instanceof BHistoryImport)) return null;
      BValue v = ((BHistoryImport)row).getConfigOverrides().get(name);
      return v == null ? defaultValue : v;
    }

    public BValue load(MgrEditRow row)
    {
      Object v = get(row.getTarget());
      return v == null ? defaultValue : (BValue)v;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();
      if (!(target instanceof BHistoryImport)) return;
      BComponent overrides = ((BHistoryImport)target).getConfigOverrides();
      if (overrides.get(name) == null) overrides.add(name, value.newCopy(), 0, cx);
      else overrides.set(name, value.newCopy(), cx);
    }

    final String name;
    final BValue defaultValue;
  }
}
