/*
 * Device table model for oBIX clients: it lists BObixClient and BObixClientFolder components and
 * offers BObixClient and BR2ObixClient as the types for new rows. Its columns show name, path,
 * lobby, credentials, enabled state, type, device extensions, state and fault cause.
 */
package com.tridium.obix.driver.ui;

import com.tridium.obix.driver.BR2ObixClient;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixClientFolder;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixClientModel extends DeviceModel
{

  public ObixClientModel(BObixClientManager manager)
  {
    super(manager);
  }

  ////////////////////////////////////////////////////////////////
  // DeviceModel
  ////////////////////////////////////////////////////////////////
  public Type[] getIncludeTypes()
  {
    // Folders are included along with clients, so the table can list both.
    return new Type[] { BObixClient.TYPE, BObixClientFolder.TYPE };
  }

  public MgrTypeInfo[] getNewTypes()
  {
    // Only the two client types can be created here; folders are not offered as a new type.
    return new MgrTypeInfo[] {
             MgrTypeInfo.make(BObixClient.TYPE),
             MgrTypeInfo.make(BR2ObixClient.TYPE),
             };
  }
  
  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] mine = new MgrColumn[] {
      new MgrColumn.Name(),     
      new MgrColumn.Path(2),
      new MgrColumn.Prop(BObixClient.lobby, 1),
      new MgrColumn.Prop(BObixClient.authUser, 3),
      new MgrColumn.Prop(BObixClient.authPass, 3),
      new MgrColumn.Prop(BDevice.enabled, 1),
      new MgrColumn.Type(2),
      new DeviceExtsColumn(new BObixClient(), true),
      new MgrColumn.Prop(BObixClient.state),
      new MgrColumn.Prop(BDevice.faultCause),
    };
    
    return mine;
  }
}
