package com.tridium.ccn;

import com.tridium.basicdriver.BBasicDevice;
import com.tridium.ccn.components.BCcnByteList;
import com.tridium.ccn.components.BCcnControllerEntry;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.enums.BCcnBaudRateEnum;
import com.tridium.ccn.enums.BCcnDeviceTypeEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.job.BCcnAddTablesJob;
import com.tridium.ccn.job.BCcnLearnTablesJob;
import com.tridium.ccn.messages.CcnFetchDeviceDataRequest;
import com.tridium.ccn.messages.CcnPointConfigDownloadRequest;
import com.tridium.ccn.messages.CcnPointConfigUploadRequest;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnRequestMessage;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnPointDeviceExt;
import com.tridium.ccn.tables.BCcnAHTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.CcnAlarmUtil;
import com.tridium.ccn.util.CcnRspDTUtil;
import com.tridium.ccn.util.CcnRspDevUtil;
import com.tridium.ccn.util.CcnRspTableUtil;
import com.tridium.platCcn.CcnTableDef;
import com.tridium.platCcn.CcnUnsolicitedMsg;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.loadable.BDownloadParameters;
import javax.baja.driver.loadable.BUploadParameters;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.IFuture;

/**
 * BCcnDevice represents a CCN device instance in the station database.
 * It is a connector for poll and alarm communication and all device based
 * extensions are added to it.
 *
 */
public class BCcnDevice

  extends BBasicDevice {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "busNo"

  /**
   * Slot for the <code>busNo</code> property.
   * @see #getBusNo
   * @see #setBusNo
   */
  public static final Property busNo = newProperty(0, 0, BFacets.makeInt( 0, 238 ));

  /**
   * Get the <code>busNo</code> property.
   * @see #busNo
   */
  public int getBusNo() { return getInt(busNo); }

  /**
   * Set the <code>busNo</code> property.
   * @see #busNo
   */
  public void setBusNo(int v) { setInt(busNo, v, null); }

  //endregion

  //region Property "elemNo"

  /**
   * Slot for the <code>elemNo</code> property.
   * @see #getElemNo
   * @see #setElemNo
   */
  public static final Property elemNo = newProperty(0, 0, BFacets.makeInt( 0, 238 ));

  /**
   * Get the <code>elemNo</code> property.
   * @see #elemNo
   */
  public int getElemNo() { return getInt(elemNo); }

  /**
   * Set the <code>elemNo</code> property.
   * @see #elemNo
   */
  public void setElemNo(int v) { setInt(elemNo, v, null); }

  //endregion

  //region Property "deviceName"

  /**
   * Slot for the <code>deviceName</code> property.
   * @see #getDeviceName
   * @see #setDeviceName
   */
  public static final Property deviceName = newProperty(0, "CcnDevice", null);

  /**
   * Get the <code>deviceName</code> property.
   * @see #deviceName
   */
  public String getDeviceName() { return getString(deviceName); }

  /**
   * Set the <code>deviceName</code> property.
   * @see #deviceName
   */
  public void setDeviceName(String v) { setString(deviceName, v, null); }

  //endregion

  //region Property "duplicateDeviceName"

  /**
   * Slot for the <code>duplicateDeviceName</code> property.
   * @see #getDuplicateDeviceName
   * @see #setDuplicateDeviceName
   */
  public static final Property duplicateDeviceName = newProperty(4, "CcnDevice", null);

  /**
   * Get the <code>duplicateDeviceName</code> property.
   * @see #duplicateDeviceName
   */
  public String getDuplicateDeviceName() { return getString(duplicateDeviceName); }

  /**
   * Set the <code>duplicateDeviceName</code> property.
   * @see #duplicateDeviceName
   */
  public void setDuplicateDeviceName(String v) { setString(duplicateDeviceName, v, null); }

  //endregion

  //region Property "picType"

  /**
   * Slot for the <code>picType</code> property.
   * @see #getPicType
   * @see #setPicType
   */
  public static final Property picType = newProperty(65, "", null);

  /**
   * Get the <code>picType</code> property.
   * @see #picType
   */
  public String getPicType() { return getString(picType); }

  /**
   * Set the <code>picType</code> property.
   * @see #picType
   */
  public void setPicType(String v) { setString(picType, v, null); }

  //endregion

  //region Property "applicationVersion"

  /**
   * Slot for the <code>applicationVersion</code> property.
   * @see #getApplicationVersion
   * @see #setApplicationVersion
   */
  public static final Property applicationVersion = newProperty(65, "", null);

  /**
   * Get the <code>applicationVersion</code> property.
   * @see #applicationVersion
   */
  public String getApplicationVersion() { return getString(applicationVersion); }

  /**
   * Set the <code>applicationVersion</code> property.
   * @see #applicationVersion
   */
  public void setApplicationVersion(String v) { setString(applicationVersion, v, null); }

  //endregion

  //region Property "deviceStatus"

  /**
   * Slot for the <code>deviceStatus</code> property.
   * @see #getDeviceStatus
   * @see #setDeviceStatus
   */
  public static final Property deviceStatus = newProperty(1, "Off-Line", null);

  /**
   * Get the <code>deviceStatus</code> property.
   * @see #deviceStatus
   */
  public String getDeviceStatus() { return getString(deviceStatus); }

  /**
   * Set the <code>deviceStatus</code> property.
   * @see #deviceStatus
   */
  public void setDeviceStatus(String v) { setString(deviceStatus, v, null); }

  //endregion

  //region Property "deviceDescription"

  /**
   * Slot for the <code>deviceDescription</code> property.
   * @see #getDeviceDescription
   * @see #setDeviceDescription
   */
  public static final Property deviceDescription = newProperty(65, " ", null);

  /**
   * Get the <code>deviceDescription</code> property.
   * @see #deviceDescription
   */
  public String getDeviceDescription() { return getString(deviceDescription); }

  /**
   * Set the <code>deviceDescription</code> property.
   * @see #deviceDescription
   */
  public void setDeviceDescription(String v) { setString(deviceDescription, v, null); }

  //endregion

  //region Property "location"

  /**
   * Slot for the <code>location</code> property.
   * @see #getLocation
   * @see #setLocation
   */
  public static final Property location = newProperty(65, "", null);

  /**
   * Get the <code>location</code> property.
   * @see #location
   */
  public String getLocation() { return getString(location); }

  /**
   * Set the <code>location</code> property.
   * @see #location
   */
  public void setLocation(String v) { setString(location, v, null); }

  //endregion

  //region Property "partNo"

  /**
   * Slot for the <code>partNo</code> property.
   * @see #getPartNo
   * @see #setPartNo
   */
  public static final Property partNo = newProperty(65, "", null);

  /**
   * Get the <code>partNo</code> property.
   * @see #partNo
   */
  public String getPartNo() { return getString(partNo); }

  /**
   * Set the <code>partNo</code> property.
   * @see #partNo
   */
  public void setPartNo(String v) { setString(partNo, v, null); }

  //endregion

  //region Property "modelNo"

  /**
   * Slot for the <code>modelNo</code> property.
   * @see #getModelNo
   * @see #setModelNo
   */
  public static final Property modelNo = newProperty(65, "", null);

  /**
   * Get the <code>modelNo</code> property.
   * @see #modelNo
   */
  public String getModelNo() { return getString(modelNo); }

  /**
   * Set the <code>modelNo</code> property.
   * @see #modelNo
   */
  public void setModelNo(String v) { setString(modelNo, v, null); }

  //endregion

  //region Property "serialNo"

  /**
   * Slot for the <code>serialNo</code> property.
   * @see #getSerialNo
   * @see #setSerialNo
   */
  public static final Property serialNo = newProperty(65, "", null);

  /**
   * Get the <code>serialNo</code> property.
   * @see #serialNo
   */
  public String getSerialNo() { return getString(serialNo); }

  /**
   * Set the <code>serialNo</code> property.
   * @see #serialNo
   */
  public void setSerialNo(String v) { setString(serialNo, v, null); }

  //endregion

  //region Property "referenceNo"

  /**
   * Slot for the <code>referenceNo</code> property.
   * @see #getReferenceNo
   * @see #setReferenceNo
   */
  public static final Property referenceNo = newProperty(65, "", null);

  /**
   * Get the <code>referenceNo</code> property.
   * @see #referenceNo
   */
  public String getReferenceNo() { return getString(referenceNo); }

  /**
   * Set the <code>referenceNo</code> property.
   * @see #referenceNo
   */
  public void setReferenceNo(String v) { setString(referenceNo, v, null); }

  //endregion

  //region Property "platformNo"

  /**
   * Slot for the <code>platformNo</code> property.
   * @see #getPlatformNo
   * @see #setPlatformNo
   */
  public static final Property platformNo = newProperty(65, "", null);

  /**
   * Get the <code>platformNo</code> property.
   * @see #platformNo
   */
  public String getPlatformNo() { return getString(platformNo); }

  /**
   * Set the <code>platformNo</code> property.
   * @see #platformNo
   */
  public void setPlatformNo(String v) { setString(platformNo, v, null); }

  //endregion

  //region Property "osVersion"

  /**
   * Slot for the <code>osVersion</code> property.
   * @see #getOsVersion
   * @see #setOsVersion
   */
  public static final Property osVersion = newProperty(65, "", null);

  /**
   * Get the <code>osVersion</code> property.
   * @see #osVersion
   */
  public String getOsVersion() { return getString(osVersion); }

  /**
   * Set the <code>osVersion</code> property.
   * @see #osVersion
   */
  public void setOsVersion(String v) { setString(osVersion, v, null); }

  //endregion

  //region Property "deviceType"

  /**
   * Slot for the <code>deviceType</code> property.
   * @see #getDeviceType
   * @see #setDeviceType
   */
  public static final Property deviceType = newProperty(1, BCcnDeviceTypeEnum.Unknown, null);

  /**
   * Get the <code>deviceType</code> property.
   * @see #deviceType
   */
  public BCcnDeviceTypeEnum getDeviceType() { return (BCcnDeviceTypeEnum)get(deviceType); }

  /**
   * Set the <code>deviceType</code> property.
   * @see #deviceType
   */
  public void setDeviceType(BCcnDeviceTypeEnum v) { set(deviceType, v, null); }

  //endregion

  //region Property "primaryBaudRate"

  /**
   * Slot for the <code>primaryBaudRate</code> property.
   * @see #getPrimaryBaudRate
   * @see #setPrimaryBaudRate
   */
  public static final Property primaryBaudRate = newProperty(65, BCcnBaudRateEnum.Baud9600, null);

  /**
   * Get the <code>primaryBaudRate</code> property.
   * @see #primaryBaudRate
   */
  public BCcnBaudRateEnum getPrimaryBaudRate() { return (BCcnBaudRateEnum)get(primaryBaudRate); }

  /**
   * Set the <code>primaryBaudRate</code> property.
   * @see #primaryBaudRate
   */
  public void setPrimaryBaudRate(BCcnBaudRateEnum v) { set(primaryBaudRate, v, null); }

  //endregion

  //region Property "secondaryBaudRate"

  /**
   * Slot for the <code>secondaryBaudRate</code> property.
   * @see #getSecondaryBaudRate
   * @see #setSecondaryBaudRate
   */
  public static final Property secondaryBaudRate = newProperty(65, BCcnBaudRateEnum.Baud9600, null);

  /**
   * Get the <code>secondaryBaudRate</code> property.
   * @see #secondaryBaudRate
   */
  public BCcnBaudRateEnum getSecondaryBaudRate() { return (BCcnBaudRateEnum)get(secondaryBaudRate); }

  /**
   * Set the <code>secondaryBaudRate</code> property.
   * @see #secondaryBaudRate
   */
  public void setSecondaryBaudRate(BCcnBaudRateEnum v) { set(secondaryBaudRate, v, null); }

  //endregion

  //region Property "maxTableNumber"

  /**
   * Slot for the <code>maxTableNumber</code> property.
   * @see #getMaxTableNumber
   * @see #setMaxTableNumber
   */
  public static final Property maxTableNumber = newProperty(64, 0, BFacets.make("min", BInteger.make(0)));

  /**
   * Get the <code>maxTableNumber</code> property.
   * @see #maxTableNumber
   */
  public int getMaxTableNumber() { return getInt(maxTableNumber); }

  /**
   * Set the <code>maxTableNumber</code> property.
   * @see #maxTableNumber
   */
  public void setMaxTableNumber(int v) { setInt(maxTableNumber, v, null); }

  //endregion

  //region Property "tableLearnCount"

  /**
   * Slot for the <code>tableLearnCount</code> property.
   * @see #getTableLearnCount
   * @see #setTableLearnCount
   */
  public static final Property tableLearnCount = newProperty(1, 0, null);

  /**
   * Get the <code>tableLearnCount</code> property.
   * @see #tableLearnCount
   */
  public int getTableLearnCount() { return getInt(tableLearnCount); }

  /**
   * Set the <code>tableLearnCount</code> property.
   * @see #tableLearnCount
   */
  public void setTableLearnCount(int v) { setInt(tableLearnCount, v, null); }

  //endregion

  //region Property "learnStatus"

  /**
   * Slot for the <code>learnStatus</code> property.
   * @see #getLearnStatus
   * @see #setLearnStatus
   */
  public static final Property learnStatus = newProperty(1, "Idle", null);

  /**
   * Get the <code>learnStatus</code> property.
   * @see #learnStatus
   */
  public String getLearnStatus() { return getString(learnStatus); }

  /**
   * Set the <code>learnStatus</code> property.
   * @see #learnStatus
   */
  public void setLearnStatus(String v) { setString(learnStatus, v, null); }

  //endregion

  //region Property "tableCreateCount"

  /**
   * Slot for the <code>tableCreateCount</code> property.
   * @see #getTableCreateCount
   * @see #setTableCreateCount
   */
  public static final Property tableCreateCount = newProperty(1, 0, null);

  /**
   * Get the <code>tableCreateCount</code> property.
   * @see #tableCreateCount
   */
  public int getTableCreateCount() { return getInt(tableCreateCount); }

  /**
   * Set the <code>tableCreateCount</code> property.
   * @see #tableCreateCount
   */
  public void setTableCreateCount(int v) { setInt(tableCreateCount, v, null); }

  //endregion

  //region Property "deviceTime"

  /**
   * Slot for the <code>deviceTime</code> property.
   * @see #getDeviceTime
   * @see #setDeviceTime
   */
  public static final Property deviceTime = newProperty(65, BAbsTime.make(), null);

  /**
   * Get the <code>deviceTime</code> property.
   * @see #deviceTime
   */
  public BAbsTime getDeviceTime() { return (BAbsTime)get(deviceTime); }

  /**
   * Set the <code>deviceTime</code> property.
   * @see #deviceTime
   */
  public void setDeviceTime(BAbsTime v) { set(deviceTime, v, null); }

  //endregion

  //region Property "devicePingStatus"

  /**
   * Slot for the <code>devicePingStatus</code> property.
   * @see #getDevicePingStatus
   * @see #setDevicePingStatus
   */
  public static final Property devicePingStatus = newProperty(65, "", null);

  /**
   * Get the <code>devicePingStatus</code> property.
   * @see #devicePingStatus
   */
  public String getDevicePingStatus() { return getString(devicePingStatus); }

  /**
   * Set the <code>devicePingStatus</code> property.
   * @see #devicePingStatus
   */
  public void setDevicePingStatus(String v) { setString(devicePingStatus, v, null); }

  //endregion

  //region Property "overWriteEnabled"

  /**
   * Slot for the <code>overWriteEnabled</code> property.
   * @see #getOverWriteEnabled
   * @see #setOverWriteEnabled
   */
  public static final Property overWriteEnabled = newProperty(0, false, null);

  /**
   * Get the <code>overWriteEnabled</code> property.
   * @see #overWriteEnabled
   */
  public boolean getOverWriteEnabled() { return getBoolean(overWriteEnabled); }

  /**
   * Set the <code>overWriteEnabled</code> property.
   * @see #overWriteEnabled
   */
  public void setOverWriteEnabled(boolean v) { setBoolean(overWriteEnabled, v, null); }

  //endregion

  //region Property "lrnUsrCfgPic10"

  /**
   * Slot for the <code>lrnUsrCfgPic10</code> property.
   * @see #getLrnUsrCfgPic10
   * @see #setLrnUsrCfgPic10
   */
  public static final Property lrnUsrCfgPic10 = newProperty(4, true, null);

  /**
   * Get the <code>lrnUsrCfgPic10</code> property.
   * @see #lrnUsrCfgPic10
   */
  public boolean getLrnUsrCfgPic10() { return getBoolean(lrnUsrCfgPic10); }

  /**
   * Set the <code>lrnUsrCfgPic10</code> property.
   * @see #lrnUsrCfgPic10
   */
  public void setLrnUsrCfgPic10(boolean v) { setBoolean(lrnUsrCfgPic10, v, null); }

  //endregion

  //region Property "lrnStaDspPic11"

  /**
   * Slot for the <code>lrnStaDspPic11</code> property.
   * @see #getLrnStaDspPic11
   * @see #setLrnStaDspPic11
   */
  public static final Property lrnStaDspPic11 = newProperty(4, true, null);

  /**
   * Get the <code>lrnStaDspPic11</code> property.
   * @see #lrnStaDspPic11
   */
  public boolean getLrnStaDspPic11() { return getBoolean(lrnStaDspPic11); }

  /**
   * Set the <code>lrnStaDspPic11</code> property.
   * @see #lrnStaDspPic11
   */
  public void setLrnStaDspPic11(boolean v) { setBoolean(lrnStaDspPic11, v, null); }

  //endregion

  //region Property "lrnMaintPic12"

  /**
   * Slot for the <code>lrnMaintPic12</code> property.
   * @see #getLrnMaintPic12
   * @see #setLrnMaintPic12
   */
  public static final Property lrnMaintPic12 = newProperty(4, true, null);

  /**
   * Get the <code>lrnMaintPic12</code> property.
   * @see #lrnMaintPic12
   */
  public boolean getLrnMaintPic12() { return getBoolean(lrnMaintPic12); }

  /**
   * Set the <code>lrnMaintPic12</code> property.
   * @see #lrnMaintPic12
   */
  public void setLrnMaintPic12(boolean v) { setBoolean(lrnMaintPic12, v, null); }

  //endregion

  //region Property "lrnSvcCfgPic13"

  /**
   * Slot for the <code>lrnSvcCfgPic13</code> property.
   * @see #getLrnSvcCfgPic13
   * @see #setLrnSvcCfgPic13
   */
  public static final Property lrnSvcCfgPic13 = newProperty(4, true, null);

  /**
   * Get the <code>lrnSvcCfgPic13</code> property.
   * @see #lrnSvcCfgPic13
   */
  public boolean getLrnSvcCfgPic13() { return getBoolean(lrnSvcCfgPic13); }

  /**
   * Set the <code>lrnSvcCfgPic13</code> property.
   * @see #lrnSvcCfgPic13
   */
  public void setLrnSvcCfgPic13(boolean v) { setBoolean(lrnSvcCfgPic13, v, null); }

  //endregion

  //region Property "lrnUsrCfgPoc14"

  /**
   * Slot for the <code>lrnUsrCfgPoc14</code> property.
   * @see #getLrnUsrCfgPoc14
   * @see #setLrnUsrCfgPoc14
   */
  public static final Property lrnUsrCfgPoc14 = newProperty(4, true, null);

  /**
   * Get the <code>lrnUsrCfgPoc14</code> property.
   * @see #lrnUsrCfgPoc14
   */
  public boolean getLrnUsrCfgPoc14() { return getBoolean(lrnUsrCfgPoc14); }

  /**
   * Set the <code>lrnUsrCfgPoc14</code> property.
   * @see #lrnUsrCfgPoc14
   */
  public void setLrnUsrCfgPoc14(boolean v) { setBoolean(lrnUsrCfgPoc14, v, null); }

  //endregion

  //region Property "lrnMaintPoc15"

  /**
   * Slot for the <code>lrnMaintPoc15</code> property.
   * @see #getLrnMaintPoc15
   * @see #setLrnMaintPoc15
   */
  public static final Property lrnMaintPoc15 = newProperty(4, true, null);

  /**
   * Get the <code>lrnMaintPoc15</code> property.
   * @see #lrnMaintPoc15
   */
  public boolean getLrnMaintPoc15() { return getBoolean(lrnMaintPoc15); }

  /**
   * Set the <code>lrnMaintPoc15</code> property.
   * @see #lrnMaintPoc15
   */
  public void setLrnMaintPoc15(boolean v) { setBoolean(lrnMaintPoc15, v, null); }

  //endregion

  //region Property "lrnSvcCfgPoc16"

  /**
   * Slot for the <code>lrnSvcCfgPoc16</code> property.
   * @see #getLrnSvcCfgPoc16
   * @see #setLrnSvcCfgPoc16
   */
  public static final Property lrnSvcCfgPoc16 = newProperty(4, true, null);

  /**
   * Get the <code>lrnSvcCfgPoc16</code> property.
   * @see #lrnSvcCfgPoc16
   */
  public boolean getLrnSvcCfgPoc16() { return getBoolean(lrnSvcCfgPoc16); }

  /**
   * Set the <code>lrnSvcCfgPoc16</code> property.
   * @see #lrnSvcCfgPoc16
   */
  public void setLrnSvcCfgPoc16(boolean v) { setBoolean(lrnSvcCfgPoc16, v, null); }

  //endregion

  //region Property "lrnSetPtsPic17"

  /**
   * Slot for the <code>lrnSetPtsPic17</code> property.
   * @see #getLrnSetPtsPic17
   * @see #setLrnSetPtsPic17
   */
  public static final Property lrnSetPtsPic17 = newProperty(4, true, null);

  /**
   * Get the <code>lrnSetPtsPic17</code> property.
   * @see #lrnSetPtsPic17
   */
  public boolean getLrnSetPtsPic17() { return getBoolean(lrnSetPtsPic17); }

  /**
   * Set the <code>lrnSetPtsPic17</code> property.
   * @see #lrnSetPtsPic17
   */
  public void setLrnSetPtsPic17(boolean v) { setBoolean(lrnSetPtsPic17, v, null); }

  //endregion

  //region Property "lrnSetPtsPoc18"

  /**
   * Slot for the <code>lrnSetPtsPoc18</code> property.
   * @see #getLrnSetPtsPoc18
   * @see #setLrnSetPtsPoc18
   */
  public static final Property lrnSetPtsPoc18 = newProperty(4, true, null);

  /**
   * Get the <code>lrnSetPtsPoc18</code> property.
   * @see #lrnSetPtsPoc18
   */
  public boolean getLrnSetPtsPoc18() { return getBoolean(lrnSetPtsPoc18); }

  /**
   * Set the <code>lrnSetPtsPoc18</code> property.
   * @see #lrnSetPtsPoc18
   */
  public void setLrnSetPtsPoc18(boolean v) { setBoolean(lrnSetPtsPoc18, v, null); }

  //endregion

  //region Property "lrnAlmHstPic43"

  /**
   * Slot for the <code>lrnAlmHstPic43</code> property.
   * @see #getLrnAlmHstPic43
   * @see #setLrnAlmHstPic43
   */
  public static final Property lrnAlmHstPic43 = newProperty(4, true, null);

  /**
   * Get the <code>lrnAlmHstPic43</code> property.
   * @see #lrnAlmHstPic43
   */
  public boolean getLrnAlmHstPic43() { return getBoolean(lrnAlmHstPic43); }

  /**
   * Set the <code>lrnAlmHstPic43</code> property.
   * @see #lrnAlmHstPic43
   */
  public void setLrnAlmHstPic43(boolean v) { setBoolean(lrnAlmHstPic43, v, null); }

  //endregion

  //region Property "lrnTimSchDTT614"

  /**
   * Slot for the <code>lrnTimSchDTT614</code> property.
   * @see #getLrnTimSchDTT614
   * @see #setLrnTimSchDTT614
   */
  public static final Property lrnTimSchDTT614 = newProperty(4, true, null);

  /**
   * Get the <code>lrnTimSchDTT614</code> property.
   * @see #lrnTimSchDTT614
   */
  public boolean getLrnTimSchDTT614() { return getBoolean(lrnTimSchDTT614); }

  /**
   * Set the <code>lrnTimSchDTT614</code> property.
   * @see #lrnTimSchDTT614
   */
  public void setLrnTimSchDTT614(boolean v) { setBoolean(lrnTimSchDTT614, v, null); }

  //endregion

  //region Property "lrnStaDspTT500"

  /**
   * Slot for the <code>lrnStaDspTT500</code> property.
   * @see #getLrnStaDspTT500
   * @see #setLrnStaDspTT500
   */
  public static final Property lrnStaDspTT500 = newProperty(4, true, null);

  /**
   * Get the <code>lrnStaDspTT500</code> property.
   * @see #lrnStaDspTT500
   */
  public boolean getLrnStaDspTT500() { return getBoolean(lrnStaDspTT500); }

  /**
   * Set the <code>lrnStaDspTT500</code> property.
   * @see #lrnStaDspTT500
   */
  public void setLrnStaDspTT500(boolean v) { setBoolean(lrnStaDspTT500, v, null); }

  //endregion

  //region Property "lrnTimSchTT503"

  /**
   * Slot for the <code>lrnTimSchTT503</code> property.
   * @see #getLrnTimSchTT503
   * @see #setLrnTimSchTT503
   */
  public static final Property lrnTimSchTT503 = newProperty(4, true, null);

  /**
   * Get the <code>lrnTimSchTT503</code> property.
   * @see #lrnTimSchTT503
   */
  public boolean getLrnTimSchTT503() { return getBoolean(lrnTimSchTT503); }

  /**
   * Set the <code>lrnTimSchTT503</code> property.
   * @see #lrnTimSchTT503
   */
  public void setLrnTimSchTT503(boolean v) { setBoolean(lrnTimSchTT503, v, null); }

  //endregion

  //region Property "lrnSetPtsTT504"

  /**
   * Slot for the <code>lrnSetPtsTT504</code> property.
   * @see #getLrnSetPtsTT504
   * @see #setLrnSetPtsTT504
   */
  public static final Property lrnSetPtsTT504 = newProperty(4, true, null);

  /**
   * Get the <code>lrnSetPtsTT504</code> property.
   * @see #lrnSetPtsTT504
   */
  public boolean getLrnSetPtsTT504() { return getBoolean(lrnSetPtsTT504); }

  /**
   * Set the <code>lrnSetPtsTT504</code> property.
   * @see #lrnSetPtsTT504
   */
  public void setLrnSetPtsTT504(boolean v) { setBoolean(lrnSetPtsTT504, v, null); }

  //endregion

  //region Property "lrnHolSchTT505"

  /**
   * Slot for the <code>lrnHolSchTT505</code> property.
   * @see #getLrnHolSchTT505
   * @see #setLrnHolSchTT505
   */
  public static final Property lrnHolSchTT505 = newProperty(4, true, null);

  /**
   * Get the <code>lrnHolSchTT505</code> property.
   * @see #lrnHolSchTT505
   */
  public boolean getLrnHolSchTT505() { return getBoolean(lrnHolSchTT505); }

  /**
   * Set the <code>lrnHolSchTT505</code> property.
   * @see #lrnHolSchTT505
   */
  public void setLrnHolSchTT505(boolean v) { setBoolean(lrnHolSchTT505, v, null); }

  //endregion

  //region Property "isEnhancedVersion"

  /**
   * Slot for the <code>isEnhancedVersion</code> property.
   * @see #getIsEnhancedVersion
   * @see #setIsEnhancedVersion
   */
  public static final Property isEnhancedVersion = newProperty(1, false, null);

  /**
   * Get the <code>isEnhancedVersion</code> property.
   * @see #isEnhancedVersion
   */
  public boolean getIsEnhancedVersion() { return getBoolean(isEnhancedVersion); }

  /**
   * Set the <code>isEnhancedVersion</code> property.
   * @see #isEnhancedVersion
   */
  public void setIsEnhancedVersion(boolean v) { setBoolean(isEnhancedVersion, v, null); }

  //endregion

  //region Property "statusDisplay"

  /**
   * Slot for the <code>statusDisplay</code> property.
   * @see #getStatusDisplay
   * @see #setStatusDisplay
   */
  public static final Property statusDisplay = newProperty(0, true, null);

  /**
   * Get the <code>statusDisplay</code> property.
   * @see #statusDisplay
   */
  public boolean getStatusDisplay() { return getBoolean(statusDisplay); }

  /**
   * Set the <code>statusDisplay</code> property.
   * @see #statusDisplay
   */
  public void setStatusDisplay(boolean v) { setBoolean(statusDisplay, v, null); }

  //endregion

  //region Property "userConfiguration"

  /**
   * Slot for the <code>userConfiguration</code> property.
   * @see #getUserConfiguration
   * @see #setUserConfiguration
   */
  public static final Property userConfiguration = newProperty(0, true, null);

  /**
   * Get the <code>userConfiguration</code> property.
   * @see #userConfiguration
   */
  public boolean getUserConfiguration() { return getBoolean(userConfiguration); }

  /**
   * Set the <code>userConfiguration</code> property.
   * @see #userConfiguration
   */
  public void setUserConfiguration(boolean v) { setBoolean(userConfiguration, v, null); }

  //endregion

  //region Property "maintenance"

  /**
   * Slot for the <code>maintenance</code> property.
   * @see #getMaintenance
   * @see #setMaintenance
   */
  public static final Property maintenance = newProperty(0, true, null);

  /**
   * Get the <code>maintenance</code> property.
   * @see #maintenance
   */
  public boolean getMaintenance() { return getBoolean(maintenance); }

  /**
   * Set the <code>maintenance</code> property.
   * @see #maintenance
   */
  public void setMaintenance(boolean v) { setBoolean(maintenance, v, null); }

  //endregion

  //region Property "serviceConfiguration"

  /**
   * Slot for the <code>serviceConfiguration</code> property.
   * @see #getServiceConfiguration
   * @see #setServiceConfiguration
   */
  public static final Property serviceConfiguration = newProperty(0, true, null);

  /**
   * Get the <code>serviceConfiguration</code> property.
   * @see #serviceConfiguration
   */
  public boolean getServiceConfiguration() { return getBoolean(serviceConfiguration); }

  /**
   * Set the <code>serviceConfiguration</code> property.
   * @see #serviceConfiguration
   */
  public void setServiceConfiguration(boolean v) { setBoolean(serviceConfiguration, v, null); }

  //endregion

  //region Property "setPoints"

  /**
   * Slot for the <code>setPoints</code> property.
   * @see #getSetPoints
   * @see #setSetPoints
   */
  public static final Property setPoints = newProperty(0, true, null);

  /**
   * Get the <code>setPoints</code> property.
   * @see #setPoints
   */
  public boolean getSetPoints() { return getBoolean(setPoints); }

  /**
   * Set the <code>setPoints</code> property.
   * @see #setPoints
   */
  public void setSetPoints(boolean v) { setBoolean(setPoints, v, null); }

  //endregion

  //region Property "timeSchedules"

  /**
   * Slot for the <code>timeSchedules</code> property.
   * @see #getTimeSchedules
   * @see #setTimeSchedules
   */
  public static final Property timeSchedules = newProperty(0, true, null);

  /**
   * Get the <code>timeSchedules</code> property.
   * @see #timeSchedules
   */
  public boolean getTimeSchedules() { return getBoolean(timeSchedules); }

  /**
   * Set the <code>timeSchedules</code> property.
   * @see #timeSchedules
   */
  public void setTimeSchedules(boolean v) { setBoolean(timeSchedules, v, null); }

  //endregion

  //region Property "alarmHistory"

  /**
   * Slot for the <code>alarmHistory</code> property.
   * @see #getAlarmHistory
   * @see #setAlarmHistory
   */
  public static final Property alarmHistory = newProperty(0, true, null);

  /**
   * Get the <code>alarmHistory</code> property.
   * @see #alarmHistory
   */
  public boolean getAlarmHistory() { return getBoolean(alarmHistory); }

  /**
   * Set the <code>alarmHistory</code> property.
   * @see #alarmHistory
   */
  public void setAlarmHistory(boolean v) { setBoolean(alarmHistory, v, null); }

  //endregion

  //region Property "holiday"

  /**
   * Slot for the <code>holiday</code> property.
   * @see #getHoliday
   * @see #setHoliday
   */
  public static final Property holiday = newProperty(0, true, null);

  /**
   * Get the <code>holiday</code> property.
   * @see #holiday
   */
  public boolean getHoliday() { return getBoolean(holiday); }

  /**
   * Set the <code>holiday</code> property.
   * @see #holiday
   */
  public void setHoliday(boolean v) { setBoolean(holiday, v, null); }

  //endregion

  //region Property "learnedTables"

  /**
   * Slot for the <code>learnedTables</code> property.
   * @see #getLearnedTables
   * @see #setLearnedTables
   */
  public static final Property learnedTables = newProperty(7, new BFolder(), null);

  /**
   * Get the <code>learnedTables</code> property.
   * @see #learnedTables
   */
  public BFolder getLearnedTables() { return (BFolder)get(learnedTables); }

  /**
   * Set the <code>learnedTables</code> property.
   * @see #learnedTables
   */
  public void setLearnedTables(BFolder v) { set(learnedTables, v, null); }

  //endregion

  //region Property "points"

  /**
   * Slot for the <code>points</code> property.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BCcnPointDeviceExt(), null);

  /**
   * Get the <code>points</code> property.
   * @see #points
   */
  public BCcnPointDeviceExt getPoints() { return (BCcnPointDeviceExt)get(points); }

  /**
   * Set the <code>points</code> property.
   * @see #points
   */
  public void setPoints(BCcnPointDeviceExt v) { set(points, v, null); }

  //endregion

  //region Property "pollProxyExtCount"

  /**
   * Slot for the <code>pollProxyExtCount</code> property.
   * @see #getPollProxyExtCount
   * @see #setPollProxyExtCount
   */
  public static final Property pollProxyExtCount = newProperty(4, 0, null);

  /**
   * Get the <code>pollProxyExtCount</code> property.
   * @see #pollProxyExtCount
   */
  public int getPollProxyExtCount() { return getInt(pollProxyExtCount); }

  /**
   * Set the <code>pollProxyExtCount</code> property.
   * @see #pollProxyExtCount
   */
  public void setPollProxyExtCount(int v) { setInt(pollProxyExtCount, v, null); }

  //endregion

  //region Property "tableAccessRights"

  /**
   * Slot for the <code>tableAccessRights</code> property.
   * @see #getTableAccessRights
   * @see #setTableAccessRights
   */
  public static final Property tableAccessRights = newProperty(4, new BCcnByteList(), null);

  /**
   * Get the <code>tableAccessRights</code> property.
   * @see #tableAccessRights
   */
  public BCcnByteList getTableAccessRights() { return (BCcnByteList)get(tableAccessRights); }

  /**
   * Set the <code>tableAccessRights</code> property.
   * @see #tableAccessRights
   */
  public void setTableAccessRights(BCcnByteList v) { set(tableAccessRights, v, null); }

  //endregion

  //region Action "submitTableDiscoveryJob"

  /**
   * Slot for the <code>submitTableDiscoveryJob</code> action.
   * @see #submitTableDiscoveryJob()
   */
  public static final Action submitTableDiscoveryJob = newAction(4, null);

  /**
   * Invoke the <code>submitTableDiscoveryJob</code> action.
   * @see #submitTableDiscoveryJob
   */
  public BOrd submitTableDiscoveryJob() { return (BOrd)invoke(submitTableDiscoveryJob, null, null); }

  //endregion

  //region Action "submitAddTablesJob"

  /**
   * Slot for the <code>submitAddTablesJob</code> action.
   * @see #submitAddTablesJob(BCcnTableList parameter)
   */
  public static final Action submitAddTablesJob = newAction(4, new BCcnTableList(), null);

  /**
   * Invoke the <code>submitAddTablesJob</code> action.
   * @see #submitAddTablesJob
   */
  public BOrd submitAddTablesJob(BCcnTableList parameter) { return (BOrd)invoke(submitAddTablesJob, parameter, null); }

  //endregion

  //region Action "fetch"

  /**
   * Slot for the <code>fetch</code> action.
   * @see #fetch()
   */
  public static final Action fetch = newAction(0, null);

  /**
   * Invoke the <code>fetch</code> action.
   * @see #fetch
   */
  public void fetch() { invoke(fetch, null, null); }

  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCcnDevice.class);

  //endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isDeviceFID() {
    boolean fid = false;
    // Only these two PIC types count as FID. The comparison ignores case but does not trim, so
    // surrounding spaces make the check false.
    if (getPicType().equalsIgnoreCase("203UC") || getPicType().equalsIgnoreCase("201X")) {
      fid = true;
    }
    return fid;
  }

  /**
   * Get the device network that this device is contained by.
   *
   * @return the device network that this device is contained by
   */
  public final BCcnNetwork getCcnNetwork() {
    return (BCcnNetwork) getNetwork();
  }


  // Cache reference to device folder
  BCcnDeviceFolder devFolder;

  /**
   * Get the device folder containing this device (if any)
   */
  public BCcnDeviceFolder getDeviceFolder() {
    // Walks up the parents to the nearest device folder and caches the result. Returns null when
    // the device is not inside a folder, and in that case the walk is repeated on the next call.
    if (devFolder == null) {
      BComplex parent = getParent();

      while (parent != null) {
        if (parent instanceof BCcnDeviceFolder) {
          devFolder = (BCcnDeviceFolder) parent;
          break;
        }
        parent = parent.getParent();
      } // end while
    }

    return devFolder;
  }

  // Cache reference to carrier network
  BCcnNetwork objNetwork;

  /**
   * Gets the CCN network this device is a child of.
   * <p>Calling this method will search the navigation tree looking for
   * the CCN network this device is a child of.
   *
   * @return The CCN network this device is a child of.  Returns null if no
   *         network could be found.
   */
  public BCcnNetwork getCarrierNetwork() {
    // Same upward search as for the folder, stopping at the first BCcnNetwork ancestor. Returns
    // null when none is found.
    if (objNetwork == null) {
      BComplex parent = getParent();

      while (parent != null) {
        if (parent instanceof BCcnNetwork) {
          objNetwork = (BCcnNetwork) parent;
          break;
        }
        parent = parent.getParent();
      } // end while
    }

    return objNetwork;
  }

  /**
   * @return BCcnNetwork.TYPE
   */
  @Override
  public Type getNetworkType() {
    return BCcnNetwork.TYPE;
  }

  ////////////////////////////////////////////////////////////
  // Action Handlers
  ////////////////////////////////////////////////////////////


  /**
   * Handles the submitTableDiscoveryJob() action.
   */
  public BOrd doSubmitTableDiscoveryJob() {
    // Both actions return the ord of the submitted job, so callers can track its progress.
    BCcnLearnTablesJob job = new BCcnLearnTablesJob(this);
    return job.submit(null);
  }

  /**
   * Handles the submitAddTablesJob() action.
   */
  public BOrd doSubmitAddTablesJob(BCcnTableList tlist) {
    BCcnAddTablesJob job = new BCcnAddTablesJob(this, tlist);
    return job.submit(null);
  }


  @Override
  public boolean isParentLegal(BComponent parent) throws LocalizableRuntimeException {
    // Throws instead of returning false, so a drop onto any other parent shows the localized
    // CcnDevice.Drop message.
    if (parent instanceof BCcnNetwork || parent instanceof BCcnDeviceFolder) {
      return true;
    } else {
      // throw drag and drop limitation exception
      throw new LocalizableRuntimeException("ccn", "CcnDevice.Drop");
    }
  } // end isParentLegal


  @Override
  public boolean isChildLegal(BComponent kid) throws LocalizableRuntimeException {
    // Devices cannot be nested inside a device. All other children are accepted.
    if (kid instanceof BCcnDevice) {
      throw new LocalizableRuntimeException("ccn", "CcnDevice.ChildDrop");
    }
    return true;
  }

  @Override
  public void started() throws Exception {
    super.started();

    // 203UC/201X devices get their table group slots adjusted
    if (isDeviceFID()) {
      // Runs before reviewLicense, so the license flags are applied after the FID slot adjustment.
      loadTableGroupsForFID();
    }

    // Apply license restrictions to the learn flags.
    reviewLicense();
  }

  /**
   * Sets flags on the table group slots not used by FID devices.
   */
  public void loadTableGroupsForFID() {
    // Applies flag value 4, the same value the lrn* slots are given in their definitions, to the
    // groups FID devices do not use.
    setFlags(getSlot("userConfiguration"), 4);
    setFlags(getSlot("maintenance"), 4);
    setFlags(getSlot("serviceConfiguration"), 4);
    setFlags(getSlot("alarmHistory"), 4);
  }

  public void stopped() throws Exception {
    super.stopped();
  }

  public void changed(Property property, Context context) {
    super.changed(property, context);
    // Property changes made while the component is not running, such as during load, are ignored.
    // This keeps loading from pinging the device or mirroring flags.
    if (!isRunning()) {
      return;
    }

    // The user-facing group flags are mirrored into per-table learn flags. FID devices use the
    // TT5xx flags, and other devices use the PIC/POC flags.
    if (property.getName().equalsIgnoreCase("statusDisplay")) {
      if (!isDeviceFID()) {
        setLrnStaDspPic11(((BBoolean) get("statusDisplay")).getBoolean());
      } else {
        setLrnStaDspTT500(((BBoolean) get("statusDisplay")).getBoolean());
      }
    }

    if (property.getName().equalsIgnoreCase("userConfiguration")) {
      setLrnUsrCfgPic10(((BBoolean) get("userConfiguration")).getBoolean());
      setLrnUsrCfgPoc14(((BBoolean) get("userConfiguration")).getBoolean());
    }

    // The name comparison is case-insensitive, so "Maintenance" matches the slot "maintenance".
    if (property.getName().equalsIgnoreCase("Maintenance")) {
      setLrnMaintPic12(((BBoolean) get("maintenance")).getBoolean());
      setLrnMaintPoc15(((BBoolean) get("maintenance")).getBoolean());
    }

    if (property.getName().equalsIgnoreCase("setPoints")) {
      if (!isDeviceFID()) {
        setLrnSetPtsPic17(((BBoolean) get("setPoints")).getBoolean());
        setLrnSetPtsPoc18(((BBoolean) get("setPoints")).getBoolean());
      } else {
        setLrnSetPtsTT504(((BBoolean) get("setPoints")).getBoolean());
      }
    }

    if (property.getName().equalsIgnoreCase("timeSchedules")) {
      if (!isDeviceFID()) {
        setLrnTimSchDTT614(((BBoolean) get("timeSchedules")).getBoolean());
      } else {
        setLrnTimSchTT503(((BBoolean) get("timeSchedules")).getBoolean());
      }
    }

    if (property.getName().equalsIgnoreCase("serviceConfiguration")) {
      setLrnSvcCfgPic13(((BBoolean) get("serviceConfiguration")).getBoolean());
      setLrnSvcCfgPoc16(((BBoolean) get("serviceConfiguration")).getBoolean());
    }


    if (property.getName().equalsIgnoreCase("alarmHistory")) {
      setLrnAlmHstPic43(((BBoolean) get("alarmHistory")).getBoolean());
    }

    // Only this if links to the following else-if branches. The earlier group checks are
    // independent ifs, so a property name can match one of them and still fall through here.
    if (property.getName().equalsIgnoreCase("holiday")) {
      setLrnHolSchTT505(((BBoolean) get("holiday")).getBoolean());
    }
    else if (property.getName().equalsIgnoreCase("lrnUsrCfgPic10")
        || property.getName().equalsIgnoreCase("lrnMaintPic12")
        || property.getName().equalsIgnoreCase("lrnSvcCfgPic13")
        || property.getName().equalsIgnoreCase("lrnUsrCfgPoc14")
        || property.getName().equalsIgnoreCase("lrnMaintPoc15")
        || property.getName().equalsIgnoreCase("lrnSvcCfgPoc16")
      ) {
      // these guys can only be true if full license
      if (((BBoolean) get(property)).getBoolean()) {                   // user trying to set to true
        // Setting one of these flags to true without the enhanced version throws from changed().
        // Setting a flag to false is always allowed.
        if (getIsEnhancedVersion() == false) {
          throw new CcnRuntimeException(6488275,
            getSummaryString()
              + "Sorry, station not licensed to set "
              + property.getName()
              + " to true.");
        }
      }
    }
    else if (property.getName().equalsIgnoreCase("busNo") || property.getName().equalsIgnoreCase("elemNo")) {
      // ping again after an address change
      doPing();
    }
  }

  /**
   * Pings this device by reading its time or date block.
   */
  public IFuture postPing() {
    // The ping runs synchronously on the calling thread, and no future is returned.
    doPing();
    return null;
  }

  /**
   * Runs the upload directly; any failure is passed on to the caller.
   */
  protected IFuture postUpload(BUploadParameters uploadParameters, Context cx) {
    // Errors from doUpload, including the not-ready exceptions, are passed on to the caller. The
    // method always returns a null future.
    try {
      doUpload(uploadParameters, cx);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return null;
  }

  /**
   * Runs the download directly; any failure is passed on to the caller.
   */
  protected IFuture postDownload(BDownloadParameters downloadParameters, Context cx) {
    // Errors from doDownload are passed on in the same way, and the method always returns
    // null.
    try {
      doDownload(downloadParameters, cx);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return null;
  }

  /**
   * Submits a point configuration upload request for this device
   * once readyUploadDownload() reports that the device is ready.
   */
  public void doUpload(BUploadParameters uploadParameters, Context cx) throws Exception {

    // A result of 0 submits the request asynchronously and returns before the transfer completes.
    // Every other result throws.
    switch (readyUploadDownload()) {
      case 0: {
        CcnPointConfigUploadRequest ccnPointConfigUploadRequest = new CcnPointConfigUploadRequest(this);
        getCcnNetwork().getCcnComm().ccnAsyncRequest().submitRequest(ccnPointConfigUploadRequest);
        break;
      }
      case 1: // no response, cannot upload
        throw (new LocalizableRuntimeException("ccn", "CcnUpload.error1"));
      case 2: // pic type mismatch
        throw (new LocalizableRuntimeException("ccn", "CcnUpload.error2"));
      default: // fatal
        throw (new LocalizableRuntimeException("ccn", "CcnUpload.error3"));
    }

  } // end doUpload


  /*
   *   download function
   */

  public void doDownload(BDownloadParameters downloadParameters, Context cx) throws Exception {

    // Readiness is checked with a blocking block 6 read before any tables are collected.
    switch (readyUploadDownload()) {
      case 0: {

        // array of table objects to download
        vTable = new Vector();
        // The table vector is rebuilt on each download, so tables removed since the last download
        // are not sent.
        getExistingTableArray(this, vTable);
        BCcnTable[] tables = new BCcnTable[vTable.size()];
        vTable.copyInto(tables);

        CcnPointConfigDownloadRequest ccnPointConfigDownloadRequest = new CcnPointConfigDownloadRequest(tables, this);

        // submit the download request to the network
        getCcnNetwork().getCcnComm().ccnAsyncRequest().submitRequest(ccnPointConfigDownloadRequest);
        break;
      }
      case 1:
        throw (new LocalizableRuntimeException("ccn", "CcnDownload.error1"));
      case 2:
        // pic type mismatch
        throw (new LocalizableRuntimeException("ccn", "CcnDownload.error1"));
      default: // fatal
        throw (new LocalizableRuntimeException("ccn", "CcnDownload.error1"));
    }

  } // end doDownload


  /**
   * Actually does the work to ping the device.
   */
  public void doPing() {

    String pingResultInfo = "swept under rug";

    try {
      // While discovery runs, no ping is sent and neither the ping state nor deviceStatus is
      // changed. Only the ping status text is updated.
      if (getCcnNetwork().isDiscoveryInProgress()) {
        pingResultInfo = "skipped, discovery in progress";
      } else
      // if not enabled, not started, or invalid bus/elem numbers
      if (amIOutOfService()) {
        pingResultInfo = "skipped, device is out of service";
        pingFail(pingResultInfo);
        setDeviceStatus("Off-Line");
      } else {
        // send the message
        CcnRequestMessage ping = getPingMessage();
        CcnResponseMessage pong = getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(ping);

        if (pong != null) {
          // 6 is the acknowledge response command
          if (pong.getResponseBuffer().getResponseCommand() == 6) {
            // pingOk and the status updates happen before the response is parsed, so a parse
            // failure does not undo the on-line state.
            pingOk();
            setStatus(BStatus.ok);
            setDeviceStatus("On-Line");
            try {
              processPingResponse(pong);
              pingResultInfo = "succeeded and parsed " + descPingType() + " from ping message";
            } catch (CcnException ccne) {
              pingResultInfo = "succeeded but could not parse " +
                               descPingType() + " because:" +
                               ccne.toString();
            }
          } else {
            // A negative acknowledgement still proves the controller is reachable, so pingOk is
            // called. BStatus and deviceStatus are left unchanged in this case.
            pingOk(); // its ok, controller responded
            try {
              pingResultInfo = "received " + descPingType() + " response but with NAK "
                               + CcnRspTableUtil.parseRejectStatus(pong);
            } catch (CcnException ccne) {
              pingResultInfo = "received " + descPingType() + " response but with command " + pong.getResponseCommand();
            }
          }
        } else {
          // A null response is the only case here that marks the device as failed and off-line.
          pingResultInfo = "error, no response to ping " + descPingType() + " request";
          // mark as not reachable
          pingFail(pingResultInfo);
          setDeviceStatus("Off-Line");
        }
      }
    } catch (Throwable t) {
      // Catching Throwable ensures that any failure still ends with a ping status text being
      // written in the finally block.
      pingResultInfo = "could not complete last ping: " + t;
    } finally {
      setDevicePingStatus(pingResultInfo);
    }
  }

  /**
   * Actually does the work to fetch the device.
   */
  public void doFetch() {
    // Submitted asynchronously, so this returns before the device data arrives.
    CcnFetchDeviceDataRequest ccnFetchDeviceDataRequest = new CcnFetchDeviceDataRequest(this, this.getCcnNetwork());

    // submit the request to the network
    this.getCcnNetwork().getCcnComm().ccnAsyncRequest().submitRequest(ccnFetchDeviceDataRequest);


  } // end doFetch


  /**
   * Review the installed license of the network.
   * This method changes some boolean properties based on the
   * presence or absence of a full license.
   */
  private final void reviewLicense() {

    // Without a full network license, the six user, maintenance and service configuration learn
    // flags are forced off. isEnhancedVersion records the result, and changed() checks it when
    // these flags are set.
    boolean shrinked = !getCcnNetwork().getIsFullyLicensed();

    if (shrinked) {
      setLrnUsrCfgPic10(false);
      setLrnMaintPic12(false);
      setLrnSvcCfgPic13(false);
      setLrnUsrCfgPoc14(false);
      setLrnMaintPoc15(false);
      setLrnSvcCfgPoc16(false);

    }
    setIsEnhancedVersion(!shrinked);

  }


  /**
   * Checks whether the controller matches this device's pic type and
   * application version and is ready for an upload or download.
   *
   * @return 0 if ready, 1 if the controller did not respond,
   *         2 on a mismatch or error
   */
  public int readyUploadDownload() {

    // The slot default is "", not null, so this branch is only taken when the value has been set
    // to null explicitly.
    if (getApplicationVersion() == null) {
      ccnNetworkLog.trace("Requested download for " + this + " cannot be performed... it's applicationVersion()==null");
      return 2;
    }

    // Reads block 6 of table type 32 at this device's element and bus address. The byte casts keep
    // the low 8 bits, so 238 is sent as the same bit pattern even though it is -18 as a Java byte.
    CcnTableDef ccnTabDef = new CcnTableDef((byte) this.getElemNo(),
      (byte) this.getBusNo(),
      (null),
      (short) 32,
      (byte) 1,
      (byte) 6,
      (byte) 0,
      (byte) 0);

    CcnReadTableRequest doFetchBlock6 = new CcnReadTableRequest(ccnTabDef);
    CcnResponseMessage sysVarRespMsg = getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(doFetchBlock6);


    // A null response means the controller did not answer, which callers report as "no response".
    if (sysVarRespMsg == null)
      return 1;

    // Any response command other than 6, the acknowledge command, counts as not ready.
    if (sysVarRespMsg.getResponseCommand() != 6)
      return 2;

    try {
      // For 203UC and 201X controllers, a matching PIC type reported by the controller is enough.
      // Their application version is never compared.
      if (CcnRspDevUtil.getPICType(sysVarRespMsg).equalsIgnoreCase("203UC") ||
          CcnRspDevUtil.getPICType(sysVarRespMsg).equalsIgnoreCase("201X")) {
        return 0;
      }

      // Both values are trimmed before comparing, so padding in the stored or reported strings
      // does not cause a mismatch. Either the PIC type or the application version differing
      // returns 2.
      if (!getPicType().trim().equals(CcnRspDevUtil.getPICType(sysVarRespMsg).trim()) ||
          !getApplicationVersion().trim().equals(CcnRspDevUtil.getPICApplSwVerNum(sysVarRespMsg).trim())) {
        return 2;
      }
      return 0;
    } catch (CcnException ccne) {
      ccnNetworkLog.error("<readyUploadDownload, fetchBlock6: ERROR: " + ccne);
    }


    // Reached only when parsing the block 6 response threw a CcnException.
    return 2;

  } // end readyUploadDownload


  public String getSummaryString() {
    // The type followed by the component name in backquotes, used as the prefix of license error
    // messages.
    StringBuffer sb = new StringBuffer().append(getType()).append('`').append(getName()).append('`');
    return sb.toString();
  }

  public boolean areYouOutOfService() {
    return amIOutOfService();
  }


  //******************************************************************
  // HELPER METHODS (private)
  //******************************************************************


  /**
   * Returns true if this device seems to be out of service because:
   * <p>
   * 1) the device is disabled.
   * 2) the network is disabled.
   * 3) the network communication is not started.
   * 4) the bus or elem numbers are wrong (bus 0-238, elem 1-238)
   */
  private final boolean amIOutOfService() {
    boolean networkStarted = getCcnNetwork().getComm().isCommStarted();
    boolean networkEnabled = getCcnNetwork().getEnabled();
    boolean deviceEnabled = getEnabled();
    // Element numbers are valid from 1 to 238 and bus numbers from 0 to 238. The slot facets allow
    // elemNo 0, so a new device left at its default elemNo 0 is always treated as out of service.
    boolean validElemNo = getElemNo() > 0 && getElemNo() < 239;
    boolean validBusNo = getBusNo() >= 0 && getBusNo() < 239;
    // Out of service unless the device, the network and its comm are all on and both addresses are
    // in range. For example, an enabled device with elemNo 0 is still out of service.
    return !((deviceEnabled && networkStarted && networkEnabled) && (validElemNo && validBusNo));
  }

  private final CcnRequestMessage getPingMessage() {

    Object o = null;
    // init sets this to true, so pings read the time block unless the flag is changed.
    if (pingForTimeAsOpposedToDate) {
      o = getPingTimeMessage();
    } else {
      o = getPingDateMessage();
    }
    return (CcnRequestMessage) o;

  } // end getPingMessage

  private final CcnRequestMessage getPingTimeMessage() {
    return getDateTimeMessage(CcnRspDTUtil.TIME_BLOCK);
  }

  private final CcnRequestMessage getPingDateMessage() {
    return getDateTimeMessage(CcnRspDTUtil.DATE_BLOCK);
  }

  private final String descPingType() {
    return pingForTimeAsOpposedToDate ? "time" : "date";
  }

  private final CcnRequestMessage getDateTimeMessage(int dateOrTime) {
    // Builds a read of table type 33 at this device's address. The block number selects either the
    // time or the date block from CcnRspDTUtil.
    CcnTableDef ccnTabDef = new CcnTableDef((byte) getElemNo(),
      (byte) getBusNo(),
      null,
      (short) 33,
      (byte) 1,
      (byte) dateOrTime,
      (byte) 0,
      (byte) 0);
    return new CcnReadTableRequest(ccnTabDef);

  } // end getDateTimeMessage


  private final void processPingResponse(CcnResponseMessage pong) throws CcnException {

    // update device time
    setDeviceTime(getDeviceTime());

  } // end processPingResponse


  /**
   * Returns true if the input restricted table entry's points can be
   * licensed for this (lite/full) edition of the network and device.
   */
  public boolean isDsCcnTableEntryLicensed(BCcnTableEntry cte) {
    // With the enhanced version every table type is licensed, and the restriction check is
    // skipped.
    return getIsEnhancedVersion() ? true : !isTableTypeRestricted(cte.getTableType(), cte.getTableTypeString());
  }


  /**
   * Returns true if the input table type and name string are indeed
   * table types that are not included in the lite driver.
   */
  private final boolean isTableTypeRestricted(int tableType, String tableTypeString) {

    boolean restricted = false;

    // In the lite edition, types 0x10, 0x12, 0x13, 0x15 and 0x16 are restricted. Type 0x14 is
    // restricted unless its name is exactly "Time_Schedules". For example, type 0x11 or a 0x14
    // named "Time_Schedules" is allowed.
    if (tableType == 0x10 ||
      tableType == 0x12 ||
      tableType == 0x13 ||
      (tableType == 0x14 && !tableTypeString.equals("Time_Schedules")) ||
      tableType == 0x15 ||
      tableType == 0x16) {
      restricted = true;
    }
    return restricted;

  } // end isTableTypeRestricted


  // Flag used to abort a table learn
  private boolean abort;

  public boolean isAbort() {
    return abort;
  }

  public void setAbort(boolean abort) {
    this.abort = abort;
  }

  /**
   * Collects the existing tables below the given component, keeping
   * only PIC/POC tables of types 16 to 24 and alarm history table 0x43 instance 1.
   */
  public void getExistingTableArray(BComponent bcomp, Vector tVect) {

    BComponent[] tables = bcomp.getChildComponents();
    for (int i = 0; i < tables.length; i++) {
      if (tables[i] instanceof BCcnTable) {
        BCcnTable table = (BCcnTable) tables[i];

        if ((table instanceof BCcnPicTable) || (table instanceof BCcnPocTable)) {
          String theTable;

          // Only PIC and POC tables of types 16 to 24 are collected. PIC and POC tables of other
          // types are not added.
          if (table.getTableType() >= 16 && table.getTableType() <= 24) {
            tVect.addElement(table);
          } else if (table instanceof BCcnPicTable) {
            theTable = "CcnPicTable";
          } else {
            theTable = "CcnPocTable";
          }

        } else if (table instanceof BCcnAHTable) {
          // Of the alarm history tables, only type 0x43 instance 1 is collected.
          if (table.getTableType() == 0x43 && table.getTableInstance() == 1) {
            tVect.addElement(table);
          }
        } else {
          // Table kinds other than PIC, POC and alarm history are always collected.
          tVect.addElement(table);
        }
      }
      // Every child component is searched, whether or not it is a table.
      getExistingTableArray(tables[i], tVect);
    }
  }


  /**
   * Posted when unsolicited message is received.
   *
   * @param msg The unsolicited message received.
   * @throws CcnException the ccn exception
   */
  public void unsolicitedAlarmReceived(CcnUnsolicitedMsg msg)
    throws CcnException {
    // The summary and the value are formatted in the network's metric or imperial display setting.
    BString alarmText = BString.make(CcnAlarmUtil.getAlarmConsoleSummary(
      msg, ((BCcnNetwork) getNetwork()).getDisplayMetric()));

    BString alarmType = BString.make(CcnAlarmUtil.getTypeDesc(msg) + " - " +
      CcnAlarmUtil.getSourceDesc(msg));

    BString alarmValue = BString.make(String.valueOf(CcnAlarmUtil.getFormattedValue(msg, false,
      ((BCcnNetwork) getNetwork()).getDisplayMetric())));

    addAlarm(alarmText, alarmType, alarmValue);
  }


  /**
   * Retrieves the alarm service and routes the alarm to it.
   *
   * @param alarmText  the formatted alarm message from the device
   * @param alarmType  the alarm type and source description
   * @param alarmValue the string representation of the point in alarm.
   */

  public void addAlarm(BString alarmText, BString alarmType, BString alarmValue) {
    try {
      // The alarm service is looked up on first use and then reused. Any failure while routing,
      // including a missing service, is logged rather than thrown.
      if (alarmServ == null) {
        alarmServ = (BAlarmService) Sys.getService(BAlarmService.TYPE);
      }

      // The three strings are stored as alarm data facets under the keys alarmText, alarmType and
      // alarmValue.
      BFacets f = BFacets.make(ccnHashMap(alarmText, alarmType, alarmValue));
      BAlarmRecord record = new javax.baja.alarm.BAlarmRecord();
      // The alarm source is this device's alarm source nav ord, and the alarm class comes from the
      // same alarm source info.
      record.setSource(BOrdList.make(getAlarmSourceInfo().getNavOrd()));
      record.setAlarmClass(getAlarmSourceInfo().getAlarmClass());
      record.setAlarmData(f);
      alarmServ.routeAlarm(record);

    } catch (Exception e) {
      ccnNetworkLog.error("Exception on add Alarm ::: " + e.toString());
    }

  }

  /**
   * add the alarmtext, alarmtype, alarmvalue to a hashmap object
   *
   * @return HashMap
   */

  private final HashMap ccnHashMap(BString alarmText, BString alarmType, BString alarmValue) {

    HashMap m = new HashMap();
    m.put("alarmText", alarmText);
    m.put("alarmType", alarmType);
    m.put("alarmValue", alarmValue);
    return m;

  }


  /**
   * Is the device currently faulted??
   *
   * @return True if the device is not faulted, down, or disabled.
   */
  public boolean isDeviceStatusOk() {
    if (isDown() || isDisabled() || isFatalFault() || isFault()) {
      return false;
    }
    return true;
  }

  /**
   * @see javax.baja.sys.BValue#getIcon
   */
  public BIcon getIcon() {
    return icon;
  }

  BIcon icon;

/*+ ------------ BEGIN ALTERNATE BAJA CODE --------------- +*/
// Override methods from base class as needed here.
// Do not remove these comments - they enable Baja Source Syncing.
/*+ ------------ END ALTERNATE BAJA CODE ----------------- +*/

  private boolean hasHadAtLeastOneRealPing;
  private boolean unsuccessfulPingFlag;
  private long lastUnsuccessfulPingTicks;

  /**
   * The maximum successful ping interval; defaults to 120 seconds.
   */
  private long maxSuccessfulPingInterval;

  /**
   * Selects whether a ping reads the time block (true) or the date block (false).
   */
  private boolean pingForTimeAsOpposedToDate;

  /**
   * Registered table groups.
   */
  private Hashtable registeredTableGroups;


  /**
   * Tables of this device.
   */
  public Vector tablesVector;

  private Vector registeredObjects;


  /**
   * Polled table extensions.
   */
  public BCcnTable[] pollTableExts;

  /**
   * All registered table exts
   */
  public BCcnTable[] allTableExts;

  /**
   * Vector of the polled table extensions.
   */
  public Vector vPollTableExts;

  /**
   * Vector for all registered Table exts.
   */
  public Vector vAllTableExts;


  BCcnControllerEntry entry;

  private Vector vTable;

  /**
   * Copies the address, name and type from a discovered controller entry. duplicateDeviceName
   * starts out equal to deviceName.
   */
  public BCcnDevice(BCcnControllerEntry controller) {
    init();
    entry = controller;
    // set basic device params
    setBusNo(entry.getBusNo());
    setElemNo(entry.getElemNo());
    setDeviceName(entry.getDevName());
    setDuplicateDeviceName(entry.getDevName());
    setDeviceType(BCcnDeviceTypeEnum.make(entry.getDevType()));
  }

  public BCcnDevice() {
    // init strategy
    init();
  }


  private void init() {
    // Each instance builds its own icon from the module image.
    icon = BIcon.make(BOrd.make("local:|module://ccn/com/tridium/ccn/images/CcnDevice.gif"));
    hasHadAtLeastOneRealPing = false;
    this.unsuccessfulPingFlag = false;
    this.lastUnsuccessfulPingTicks = 0;
    // 1000 ms * 60 * 2 = 120000 ms.
    this.maxSuccessfulPingInterval = (1000 * 60 * 2); // 2 minutes
    this.pingForTimeAsOpposedToDate = true;
    abort = false;
    registeredTableGroups = new Hashtable();
    tablesVector = new Vector(0);
    registeredObjects = new Vector(2);
    pollTableExts = new BCcnTable[0];
    allTableExts = new BCcnTable[0];
    vPollTableExts = new Vector(0);
    vAllTableExts = new Vector(0);
    devFolder = null;
    objNetwork = null;
    ccnNetworkLog = Log.getLog("CCNNetworkLog");
    alarmServ = null;
  }

  /**
   * Log with which we trace by.
   */
  Log ccnNetworkLog;

  private BAlarmService alarmServ;

}
