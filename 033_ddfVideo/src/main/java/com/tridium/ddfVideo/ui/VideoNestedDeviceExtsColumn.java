/*
 * Builds a device-extensions column that draws one 16-pixel icon per extension in a fixed 20-pixel
 * slot, and turns a double-click on a slot into a hyperlink to that extension. The icon and name
 * arrays are filled once in the constructor from the device passed in, so every non-folder row
 * shows the same icons and links to the same-named child of the clicked row's component. Folder
 * rows get the grid background, no icons, and ignore double-clicks.
 */
package com.tridium.ddfVideo.ui;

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

/**
 * VideoNestedDeviceExtsColumn presents the DeviceExt icons, and launches the
 * DeviceExt view when the icon is double-clicked.
 */
public class VideoNestedDeviceExtsColumn
  extends DeviceExtsColumn
{
  public VideoNestedDeviceExtsColumn( BDevice device )
  {
    this( device, 0 );
  }

  public VideoNestedDeviceExtsColumn( BDevice device, int size )
  {
    super( device, size );

    renderer = new CellRenderer();

    // Extensions are read only once, here, so later changes to the device's extensions are not
    // reflected in this column.
    BDeviceExt[] exts = device.getDeviceExts();

    icons = new BImage[exts.length];
    names = new String[exts.length];
    for( int i = 0; i < exts.length; i++ )
    {
      BDeviceExt ext = exts[i];
      icons[i] = BImage.make( ext.getIcon() );
      // An extension whose icon cannot be made falls back to defaultIcon, so every slot paints an
      // image.
      if( icons[i] == null || icons[i].isNull() ) icons[i] = defaultIcon;
      names[i] = ext.getName();
    }
    // The width is a 4-pixel margin on each side plus 20 per icon, so three extensions give 4 + 60
    // + 4 = 68.
    prefWidth = 4 + icons.length * 20 + 4;
  }

  public Object get( Object o )
  {
    // The row component itself is the cell value, which lets the renderer test it for
    // BIDeviceFolder.
    return (BComponent)o;
  }

  public TableCellRenderer getCellRenderer()
  {
    return renderer;
  }

  static final BImage defaultIcon = BImage.make( "module://icons/x16/object.png" );

  TableCellRenderer renderer;
  BImage[] icons;
  String[] names;
  double prefWidth;

  class CellRenderer extends ComponentTableCellRenderer
  {
    public BBrush getBackground( TableCellRenderer.Cell cell )
    {
      if( cell.value instanceof BIDeviceFolder ) return Theme.table().getGridBrush();
      return super.getBackground( cell );
    }

    public double getPreferredCellWidth( Cell cell )
    {
      return column.prefWidth;
    }

    public void paintCell( Graphics g, Cell cell )
    {
      paintCellBackground( g, cell );
      if( cell.value instanceof BIDeviceFolder ) return;

      // we just draw the icons for each deviceExt nested inside this device
      for( int i = 0; i < column.icons.length; i++ )
        g.drawImage( column.icons[i], 4 + 20 * i, ( cell.height - 16 ) / 2 );
    }

    protected BComponentTable getComponentTable()
    {
      return column.getManager().getModel().getTable();
    }

    /**
     * The renderer reads icons and prefWidth through this outer instance.
     */
    final VideoNestedDeviceExtsColumn column = VideoNestedDeviceExtsColumn.this;
  }

  public void videoCellDoubleClicked( BMgrTable table, BMouseEvent event,
                                      int row, int col )
  {
    RectGeom r = table.getCellBounds( row, col );
    BComponent comp = table.getComponentAt( row );
    if( comp instanceof BIDeviceFolder ) return;

    // index of the clicked icon, from the x offset within the cell
    int idx = ( (int)( event.getX() - r.x ) - 4 ) / 20;
    // A click 47 pixels into the cell gives (47 - 4) / 20 = 2, the third icon; indexes outside
    // names open nothing.
    if( idx < 0 || idx >= names.length ) return;

    BWbShell shell = table.getManager().getWbShell();
    if( shell == null ) return;

    StringBuffer ord = new StringBuffer();
    // The extension name is appended as a child path segment to the row component's nav ord.
    ord.append( comp.getNavOrd().toString() ).append( '/' ).append( names[idx] );
    shell.hyperlink( new HyperlinkInfo( BOrd.make( ord.toString() ), event ) );
  }

}
