package com.tridium.platCcn;

import com.tridium.platform.BPlatformService;

import javax.baja.log.Log;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Platform Service providing CCN connectivity.
 * <p>
 * CCN data can be accessed in three ways:
 * <ol>
 * <li> Table-based - reading, writing and renaming CCN tables.
 * <li> Variable-based - reading, writing and auto-ing single variables.
 * <li> Object-based - reading object data.
 * </ol>
 */
public abstract class BCcnPlatformService
  extends BPlatformService
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  @Override
  public String getLicenseFeature()
  {
    // The same feature name is used by subclasses when they check the license before starting the
    // driver.
    return "ccnl";
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }


  /**
   * Every platform subclass reports the abstract base type, so lookups by service type find
   * whichever subclass is installed.
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{ BCcnPlatformService.TYPE };
  }

  /**
   * Open the communications port; this will cause initialization
   * of the lower level communication driver.
   */
  public abstract void openDriverComm(CcnCommProps props);

  /**
   * Changes the transmission parameters of the driver.
   */
  public abstract int changeExtendedParams(boolean alarmAck, boolean bcastAck, short responseTimeout, byte receiveAddress, byte receiveBus, int baudRate);

  /**
   * Influences the debugging of this communication layer.
   */
  public abstract void setLowLevelDebug(boolean debug, int level);

  /**
   * Changes the name of a CCN table.
   */
  public abstract CcnResponseBuffer changeTableName(CcnTableDef td);

  /**
   * Reads a CCN table as described by the Table Definition.
   */
  public abstract CcnResponseBuffer readTable(CcnTableDef td);

  /**
   * Writes a CCN table; similar to <code>readTable</code>.
   */
  public abstract CcnResponseBuffer writeTable(CcnTableDef td, byte[] outData);

  /**
   * Reads a variable over CCN.
   */
  public abstract CcnResponseBuffer readVariable(CcnVariableDef vd);

  /**
   * Write a variable over CCN.
   */
  public abstract CcnResponseBuffer writeVariable(CcnVariableDef vd, float writeValue);

  /**
   * Auto a variable over CCN.
   */
  public abstract CcnResponseBuffer autoVariable(CcnVariableDef vd);

  /**
   * Reads a CCN Object Data 'point'.
   */
  public abstract CcnResponseBuffer readObjectData(CcnObjectDef od);

  /**
   * Must have driver initialized prior to sending a byte array.
   */
  public abstract CcnResponseBuffer sendByteArray(byte[] bytes);

  /**
   * Closes the driver.
   */
  public abstract void closeDriver();

  /**
   * Only one listener is held; a later registration replaces the earlier one, and passing null
   * stops delivery.
   */
  public void registerUnsolMsgListener(CcnUnsolMsgListener listener)
  {
    this.listener = listener;
  }

  /**
   * Called by platform subclasses when the driver reports an unsolicited message; the message is
   * dropped when no listener is registered.
   */
  public void unsolicitedMessageReceived(CcnUnsolicitedMsg msg)
  {
    if (listener != null)
    {
      listener.unsolicitedMessageReceived(msg);
    }
  }

  /**
   * The description comes from the module lexicon, so it is set once when the service is
   * constructed.
   */
  public BCcnPlatformService()
  {
    setPlatformServiceDescription(getLexicon().getText("CcnPlatformService.description"));
  }

  private CcnUnsolMsgListener listener;

  public static final Type TYPE = Sys.loadType(BCcnPlatformService.class);

  private static final BIcon icon = BIcon.std("connections.png");

  /**
   * Shared by all subclasses for native load and driver errors.
   */
  public static Log log = Log.getLog("platccn");
}
