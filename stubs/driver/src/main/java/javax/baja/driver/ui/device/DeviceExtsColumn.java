// Stands in for a part this project does not ship (javax.baja.driver.ui.device).
package javax.baja.driver.ui.device;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableCellRenderer;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * DeviceExtsColumn shows the extensions of each device row as icons (those of
 * the device given, the kind the manager makes); double clicking an icon
 * goes to that extension of the row's device.
 */
public class DeviceExtsColumn
  extends MgrColumn
{
  public DeviceExtsColumn(BDevice device)
  {
    this(device, 0);
  }

  /** unseen: the column starts hidden. */
  public DeviceExtsColumn(BDevice device, boolean unseen)
  {
    this(device, unseen ? UNSEEN : 0);
  }

  public DeviceExtsColumn(BDevice device, int flags)
  {
    super("Exts", flags);
    BDeviceExt[] exts = device.getDeviceExts();
    names = new String[exts.length];
    icons = new BImage[exts.length];
    for (int i = 0; i < exts.length; ++i)
    {
      names[i] = exts[i].getName();
      icons[i] = BImage.make(exts[i].getIcon());
    }
  }

  public Object get(Object row) { return row; }

  public String toDisplayString(Object row, Object value, javax.baja.sys.Context cx)
  {
    return row instanceof BIDeviceFolder ? "" : String.join(" ", names);
  }

  /** The name of the extension under x (from the cell's left edge), or null. */
  public String extAt(double x)
  {
    int i = ((int)x - 4) / 20;
    return i >= 0 && i < names.length ? names[i] : null;
  }

  /** Go to the extension clicked in the row's device. */
  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
  {
    BComponent c = table.getComponentAt(row);
    double left = 0;
    for (int i = 0; i < col; ++i) left += table.getColumnWidth(i);
    String ext = extAt(event.getX() - left);
    BWbShell shell = table.getManager().getWbShell();
    if (c instanceof BIDeviceFolder || ext == null || shell == null || c.getNavOrd() == null) return;
    shell.hyperlink(BOrd.make(c.getNavOrd().toString() + "/" + ext));
  }

  public TableCellRenderer getCellRenderer() { return renderer; }

  final String[] names;
  final BImage[] icons;
  final TableCellRenderer renderer = new ComponentTableCellRenderer()
  {
    public double getPreferredCellWidth(TableCellRenderer.Cell cell) { return 8 + icons.length * 20; }

    public void paintCell(Graphics g, TableCellRenderer.Cell cell)
    {
      paintCellBackground(g, cell);
      if (cell.value instanceof BIDeviceFolder) return;
      for (int i = 0; i < icons.length; ++i)
        if (icons[i] != null) g.drawImage(icons[i], 4 + i * 20, (cell.height - 16.0) / 2);
    }

    protected BComponentTable getComponentTable() { return getManager().getModel().getTable(); }
  };
}
