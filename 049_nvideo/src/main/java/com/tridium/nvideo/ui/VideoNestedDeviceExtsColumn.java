/*
 * Draws a row of device-extension icons in a device table cell and turns a double-click on an icon
 * into navigation to that extension. The constructor reads icons and names once from the given
 * device, and the renderer and the click handler index those same arrays by position. Each slot is
 * 20 pixels wide and follows a 4 pixel margin. Folder rows get the grid background, no icons and
 * no navigation.
 */
package com.tridium.nvideo.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableCellRenderer;
import javax.baja.workbench.mgr.BMgrTable;

public class VideoNestedDeviceExtsColumn
  extends DeviceExtsColumn
{
  public VideoNestedDeviceExtsColumn(BDevice device)
  {
    this(device, 0);
  }

  public VideoNestedDeviceExtsColumn(BDevice device, int options)
  {
    super(device, options);
    initRenderer();

    // Icons and names are captured only here, from this device, so later changes to its exts do
    // not show.
    BDeviceExt[] exts = device.getDeviceExts();

    this.icons = new BImage[exts.length];
    this.names = new String[exts.length];

    for (int i = 0; i < exts.length; i++)
    {
      BDeviceExt ext = exts[i];

      this.icons[i] = BImage.make(ext.getIcon());

      // An ext without a usable icon falls back to the shared object icon, so its slot still
      // draws.
      if (this.icons[i] == null || this.icons[i].isNull())
        this.icons[i] = defaultIcon;

      this.names[i] = ext.getName();
    }

    // 4px margin on each side, 20px per icon
    this.prefWidth = 4 + this.icons.length * 20 + 4;
  }

  public Object get(Object o)
  {
    return (BComponent) o;
  }

  public void videoCellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
  {
    RectGeom rect = table.getCellBounds(row, col);
    BComponent comp = (BComponent)table.getComponentAt(row);
    // Folders show no icons, so a click on them does nothing.
    if(comp instanceof BIDeviceFolder) return;

    // Maps the click's x offset within the cell to an ext slot: an offset of 47 gives (47 - 4) /
    // 20 = 2, the third ext. Integer division truncates toward zero, so offsets 0 to 23 all give
    // 0.
    int index = ((int) (event.getX() - rect.x) - 4) / 20;

    if (index >= 0 && index < this.names.length)
    {
      BWbShell shell = (BWbShell) table.getManager().getWbShell();
      if (shell != null)
      {
        // Appends the ext name captured at construction to the clicked row's nav ord, so the link
        // relies on that row's device having an ext with the same name.
        BOrd ord = BOrd.make( comp.getNavOrd().toString() + '/' + this.names[index] );
        shell.hyperlink(new HyperlinkInfo(ord, event));
      }
    }
  }

  public TableCellRenderer getCellRenderer()
  {
    return this.renderer;
  }

  private final void initRenderer()
  {
    this.renderer = new CellRenderer();
  }

  TableCellRenderer renderer;
  final static BImage defaultIcon = BImage.make("module://icons/x16/object.png");
  BImage[] icons;
  String[] names;
  double prefWidth;

  class CellRenderer
    extends ComponentTableCellRenderer
  {
    public BBrush getBackground(TableCellRenderer.Cell cell)
    {
      if (cell.value instanceof BIDeviceFolder)
        return Theme.table().getGridBrush();
      else
        return super.getBackground(cell);
    }

    public double getPreferredCellWidth(TableCellRenderer.Cell cell)
    {
      return prefWidth;
    }

    public void paintCell(Graphics g, TableCellRenderer.Cell cell)
    {
      paintCellBackground(g, cell);

      if (cell.value instanceof BIDeviceFolder)
        return;

      for (int i = 0; i < icons.length; i++)
        g.drawImage(icons[i], 4 + i * 20, (cell.height - 16.0) / 2);
    }

    protected BComponentTable getComponentTable()
    {
      return owner.getManager().getModel().getTable();
    }

    final VideoNestedDeviceExtsColumn owner = VideoNestedDeviceExtsColumn.this;
  }
}
