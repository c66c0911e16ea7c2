package com.tridium.nrio;

import com.tridium.nrio.components.BNrio34SecStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.points.BNrio34PriSecPoints;

import javax.baja.sys.BBlob;
import javax.baja.sys.BComplex;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Secondary half of an io34 board, with identity, version and output-defaults state taken from the
 * parent module.
 */
public class BNrio34SecModule
    extends BNrio16Module
{

  //region Properties

  public static final Property deviceType = newProperty(
      1, BNrioDeviceTypeEnum.io34sec, null);

  public static final Property points = newProperty(
      0, new BNrio34PriSecPoints(),
      null);

  public static final Property ioStatus = newProperty(0, new BNrio34SecStatus(), null);

  //endregion Properties

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio34SecModule.class);

  //endregion Type

  //region Constructors

  /**
   * Constructor
   */
  public BNrio34SecModule()
  {
    super();
  }

  //endregion Constructors

  //region Parent and Child Management

  public BNrio34Module getParentModule()
  {
    BComplex parent = getParent();

    return parent instanceof BNrio34Module ? (BNrio34Module)parent : null;
  }

  //endregion Parent and Child Management

  //region Misc

  public void started()
      throws Exception
  {
    super.started();
    // Copies the UID from the parent BNrio34Module, so a secondary module started outside one
    // fails here on the null parent.
    setUid(BBlob.make(getParentModule().getUid().copyBytes()));
    setAvailableVersion(getParentModule().getAvailableVersion());
    set(deviceType, BNrioDeviceTypeEnum.io34sec, noCheck);
  }

  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    if (isRunning())
    {
      // force the device type back to io34sec unless the change came from this class
      if (prop.equals(BNrio34SecModule.deviceType)
          && (context == null || !context.equals(noCheck)))
      {
        if (!getDeviceType().equals(BNrioDeviceTypeEnum.io34sec))
        {
          set(deviceType, BNrioDeviceTypeEnum.io34sec, noCheck);
        }
      }
    }
  }

  /**
   * Shared marker context; changed() ignores deviceType writes made with it, so resetting the type
   * does not trigger itself again.
   */
  private static Context noCheck = new BasicContext();

  //endregion Misc

  //region Operational overrides
  public void readBuildInfo()
  {
    // no op
  }

  public void doPing()
  {
    // no op
  }

  public void doSetAddressAndPing()
  {
    // no op
  }

  public void doEnablePolling()
  {
    // no op
  }

  public void doDisablePolling()
  {
    // no op
  }

  /**
   * A ping failure here is pushed to the parent as a sibling failure, so both halves of the 34
   * board go offline together.
   */
  public void pingFail(String cause)
  {
    super.pingFail(cause);
    getParentModule().siblingPingFail(cause);
    doDisablePolling();
  }

  /**
   * Uses the base pingFail rather than this class's override, which would report back to the
   * parent and loop between the two modules.
   */
  public void siblingPingFail(String cause)
  {
    super.pingFail(cause);
    doDisablePolling();
  }

  /**
   * Calls the base implementation because this class's own doEnablePolling does nothing; only the
   * parent turns polling for this module on or off.
   */
  public void siblingEnablePolling()
  {
    super.doEnablePolling();
  }

  public void siblingDisablePolling()
  {
    super.doDisablePolling();
  }

  public boolean isWriteOutputDefaultsInProgress()
  {
    return getParentModule().isWriteOutputDefaultsInProgress();
  }

  public void doWriteOutputDefaultInfo()
  {
    return;
  }

  public int sendOutputConfig()
  {
    return 0;
  }
  //endregion Operational overrides
}
