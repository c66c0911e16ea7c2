package com.tridium.ddfVideo.ui;

import com.tridium.ddf.ui.DdfMgrUtil;
import com.tridium.ddf.ui.device.BDdfDeviceManager;
import com.tridium.ddf.ui.device.DdfDeviceModel;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * DdfVideoNestedDeviceModel.
 * Only used to invoke our custom nested device column.
 */
public class DdfVideoNestedDeviceModel
  extends DdfDeviceModel
{

  /**
   * If the column class is a DeviceExtsColumn then we will replace it by our custom VideoNestedDeviceExtsColumn class.
   * @return The columns for this table.
   * @see DeviceExtsColumn
   * @see VideoNestedDeviceExtsColumn
   */
  @Override
  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] columns = super.makeColumns();
    for( int i = 0; i < columns.length; i++ )
    {
      // Every DeviceExtsColumn is replaced in place, so the column order and count stay the same
      // as the base model's.
      if( columns[i] instanceof DeviceExtsColumn )
      {
        // The column takes its icons from the default database instance, so every row shows the
        // same extension set.
        BComponent db = DdfMgrUtil.getDatabaseInstanceDefault( mgr );
        columns[i] = new VideoNestedDeviceExtsColumn( (BDevice)db );
      }
    }
    return columns;
  }

  public DdfVideoNestedDeviceModel( BDdfDeviceManager mgr )
  {
    super( mgr );
    // The manager is kept here so makeColumns can reach it. The super constructor may call
    // makeColumns before this assignment runs, so mgr could still be null at that point.
    this.mgr = mgr;
  }

  BDdfDeviceManager mgr;

}
