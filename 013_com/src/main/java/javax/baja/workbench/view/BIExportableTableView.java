package javax.baja.workbench.view;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;

/**
 * BIExportableTableView is a view whose content is a table that the
 * table exporters can write out.
 */
public interface BIExportableTableView
  extends BInterface
{
  /** The table the view shows. */
  public BTable getExportTable();

  /**
   * The type a view declares so that its table is offered to the table exporters.
   */
  public static final Type TYPE = Sys.loadType(BIExportableTableView.class);
}
