package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadDeviceRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BNodeTypeEnum;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.xml.XElem;

/*
   SubDevice: represents a device (AKS,AKV,AKPACK)
   example:   
   <DEVICE
      deviceid="1"
      name="Group 1 Section 1"
      type="AKST1"         AKV1,AKS4,AKD41=AKD
      filename="AKSS.htm"  AKVStat.htm,AKST.htm,AKSPS.htm
      model="AK-ST/2 TEMP"
      stat="Error"
      alarm="0"
      night="1"
      defrost="0"
      cleaning="0"
      shutdown="0"
      >
   <VAL
    alarm="120" units_index="0" value="120" format="%4.0f"/>
   
 */
public class BAk255SubDevice 
   extends 
      BStatusPollableComponent 
{
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the deviceName property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceName
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceName
   */
  public static final Property deviceName = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the deviceId property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceId
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceId
   */
  public static final Property deviceId = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the rackId property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getRackId
   * @see com.tridium.ak255.components.BAk255SubDevice#setRackId
   */
  public static final Property rackId = newProperty(Flags.READONLY | Flags.HIDDEN,0,null);

  
  /**
   * Slot for the numSuctionGroups property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getNumSuctionGroups
   * @see com.tridium.ak255.components.BAk255SubDevice#setNumSuctionGroups
   */
  public static final Property numSuctionGroups = newProperty(Flags.READONLY | Flags.HIDDEN,0,null);

  
  /**
   * Slot for the deviceType property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceType
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceType
   */
  public static final Property deviceType = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the nodeType property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getNodeType
   * @see com.tridium.ak255.components.BAk255SubDevice#setNodeType
   */
  public static final Property nodeType = newProperty(Flags.READONLY,0,null);
  
  /**
   * Slot for the nodeTypeEnum property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getNodeTypeEnum
   * @see com.tridium.ak255.components.BAk255SubDevice#setNodeTypeEnum
   */
  public static final Property nodeTypeEnum = newProperty(Flags.READONLY,BNodeTypeEnum.emptyNode,null);
  /*** ADDR ***/
  
  /**
   * Slot for the deviceAddr property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceAddr
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceAddr
   */
  public static final Property deviceAddr = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the deviceNode property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceNode
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceNode
   */
  public static final Property deviceNode = newProperty(Flags.READONLY,0,null);

  
  /**
   * Slot for the deviceModule property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceModule
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceModule
   */
  public static final Property deviceModule = newProperty(Flags.READONLY,0,null);

  
  /**
   * Slot for the devicePoint property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDevicePoint
   * @see com.tridium.ak255.components.BAk255SubDevice#setDevicePoint
   */
  public static final Property devicePoint = newProperty(Flags.READONLY,0,null);

  
  /**
   * Slot for the deviceMulti property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceMulti
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceMulti
   */
  public static final Property deviceMulti = newProperty(Flags.READONLY,0,null);

  
  /**
   * Slot for the deviceSection property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceSection
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceSection
   */
  public static final Property deviceSection = newProperty(Flags.READONLY,0,null);

  
  /**
   * Slot for the fileName property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getFileName
   * @see com.tridium.ak255.components.BAk255SubDevice#setFileName
   */
  public static final Property fileName = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the model property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getModel
   * @see com.tridium.ak255.components.BAk255SubDevice#setModel
   */
  public static final Property model = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the booleanValue property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getBooleanValue
   * @see com.tridium.ak255.components.BAk255SubDevice#setBooleanValue
   */
  public static final Property booleanValue = newProperty(Flags.READONLY,new BStatusBoolean(),null);

  
  /**
   * Slot for the numericValue property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getNumericValue
   * @see com.tridium.ak255.components.BAk255SubDevice#setNumericValue
   */
  public static final Property numericValue = newProperty(Flags.READONLY,new BStatusNumeric(),null);

  
  /**
   * Slot for the numericValueUnits property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getNumericValueUnits
   * @see com.tridium.ak255.components.BAk255SubDevice#setNumericValueUnits
   */
  public static final Property numericValueUnits = newProperty(Flags.READONLY | Flags.HIDDEN,BUnit.NULL,null);

  
  /**
   * Slot for the deviceStatus property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getDeviceStatus
   * @see com.tridium.ak255.components.BAk255SubDevice#setDeviceStatus
   */
  public static final Property deviceStatus = newProperty(Flags.READONLY,"",null);

  
  /**
   * Slot for the hasCondenser property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasCondenser
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasCondenser
   */
  public static final Property hasCondenser = newProperty(Flags.READONLY | Flags.HIDDEN,false,null);

  
  /**
   * Slot for the hasAlarm property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasAlarm
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasAlarm
   */
  public static final Property hasAlarm = newProperty(Flags.READONLY,false,null);

  
  /**
   * Slot for the hasMainSwitch property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasMainSwitch
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasMainSwitch
   */
  public static final Property hasMainSwitch = newProperty(Flags.READONLY,false,null);

  
  /**
   * Slot for the hasLights property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasLights
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasLights
   */
  public static final Property hasLights = newProperty(Flags.READONLY,false,null);

  
  /**
   * Slot for the hasNight property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasNight
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasNight
   */
  public static final Property hasNight = newProperty(Flags.READONLY,false,null);

  
  /**
   * Slot for the hasDefrost property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasDefrost
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasDefrost
   */
  public static final Property hasDefrost = newProperty(Flags.READONLY,false,null);

  
  /**
   * Slot for the hasCleaning property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasCleaning
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasCleaning
   */
  public static final Property hasCleaning = newProperty(Flags.READONLY,false,null);

  
  /**
   * Slot for the hasShutDown property.
   * @see com.tridium.ak255.components.BAk255SubDevice#getHasShutDown
   * @see com.tridium.ak255.components.BAk255SubDevice#setHasShutDown
   */
  public static final Property hasShutDown = newProperty(Flags.READONLY,false,null);

  /**
   * Get the <code>deviceName</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceName
   */
  public String getDeviceName() { return getString(deviceName); }
  
  /**
   * Set the <code>deviceName</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceName
   */
  public void setDeviceName(String v) { setString(deviceName,v,null); }

  
 
  
  /**
   * Get the <code>deviceId</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceId
   */
  public String getDeviceId() { return getString(deviceId); }
  
  /**
   * Set the <code>deviceId</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceId
   */
  public void setDeviceId(String v) { setString(deviceId,v,null); }

  
  
  
  /**
   * Get the <code>rackId</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#rackId
   */
  public int getRackId() { return getInt(rackId); }
  
  /**
   * Set the <code>rackId</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#rackId
   */
  public void setRackId(int v) { setInt(rackId,v,null); }

  
  /**
   * Get the <code>numSuctionGroups</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#numSuctionGroups
   */
  public int getNumSuctionGroups() { return getInt(numSuctionGroups); }
  
  /**
   * Set the <code>numSuctionGroups</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#numSuctionGroups
   */
  public void setNumSuctionGroups(int v) { setInt(numSuctionGroups,v,null); }
  
  
  
  /**
   * Get the <code>deviceType</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceType
   */
  public String getDeviceType() { return getString(deviceType); }
  
  /**
   * Set the <code>deviceType</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceType
   */
  public void setDeviceType(String v) { setString(deviceType,v,null); }
  
  
  
  
  /**
   * Get the <code>nodeType</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#nodeType
   */
  public int getNodeType() { return getInt(nodeType); }
  
  /**
   * Set the <code>nodeType</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#nodeType
   */
  public void setNodeType(int v) { setInt(nodeType,v,null); }
  
     /**
   * Get the <code>nodeTypeEnum</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#nodeTypeEnum
   */
  public BNodeTypeEnum getNodeTypeEnum() { return (BNodeTypeEnum)get(nodeTypeEnum); }
  
  /**
   * Set the <code>nodeTypeEnum</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#nodeTypeEnum
   */
  public void setNodeTypeEnum(BNodeTypeEnum v) { set(nodeTypeEnum,v,null); }
  
  /** ADDR **/
  
     /**
   * Get the <code>deviceAddr</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceAddr
   */
  public String getDeviceAddr() { return getString(deviceAddr); }
  
  /**
   * Set the <code>deviceAddr</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceAddr
   */
  public void setDeviceAddr(String v) { setString(deviceAddr,v,null); }
  
     /**
   * Get the <code>deviceNode</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceNode
   */
  public int getDeviceNode() { return getInt(deviceNode); }
  
  /**
   * Set the <code>deviceNode</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceNode
   */
  public void setDeviceNode(int v) { setInt(deviceNode,v,null); }
  
     /**
   * Get the <code>deviceModule</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceModule
   */
  public int getDeviceModule() { return getInt(deviceModule); }
  
  /**
   * Set the <code>deviceModule</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceModule
   */
  public void setDeviceModule(int v) { setInt(deviceModule,v,null); }
  
     /**
   * Get the <code>devicePoint</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#devicePoint
   */
  public int getDevicePoint() { return getInt(devicePoint); }
  
  /**
   * Set the <code>devicePoint</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#devicePoint
   */
  public void setDevicePoint(int v) { setInt(devicePoint,v,null); }
  
     /**
   * Get the <code>deviceMulti</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceMulti
   */
  public int getDeviceMulti() { return getInt(deviceMulti); }
  
  /**
   * Set the <code>deviceMulti</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceMulti
   */
  public void setDeviceMulti(int v) { setInt(deviceMulti,v,null); }
  
     /**
   * Get the <code>deviceSection</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceSection
   */
  public int getDeviceSection() { return getInt(deviceSection); }
  
  /**
   * Set the <code>deviceSection</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceSection
   */
  public void setDeviceSection(int v) { setInt(deviceSection,v,null); }
  
  
  
  
 
  
  
  /**
   * Get the <code>fileName</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#fileName
   */
  public String getFileName() { return getString(fileName); }
  
  /**
   * Set the <code>fileName</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#fileName
   */
  public void setFileName(String v) { setString(fileName,v,null); }
  
  
  
  
  /**
   * Get the <code>model</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#model
   */
  public String getModel() { return getString(model); }
  
  /**
   * Set the <code>model</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#model
   */
  public void setModel(String v) { setString(model,v,null); }
  
  
  
  
  /**
   * Get the <code>booleanValue</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#booleanValue
   */
  public BStatusBoolean getBooleanValue() { return (BStatusBoolean)get(booleanValue); }
  
  /**
   * Set the <code>booleanValue</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#booleanValue
   */
  public void setBooleanValue(BStatusBoolean v) { set(booleanValue,v,null); }
  
  
  
  
  /**
   * Get the <code>numericValue</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#numericValue
   */
  public BStatusNumeric getNumericValue() { return (BStatusNumeric)get(numericValue); }
  
  /**
   * Set the <code>numericValue</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#numericValue
   */
  public void setNumericValue(BStatusNumeric v) { set(numericValue,v,null); }
  
  
  
  
  /**
   * Get the <code>numericValueUnits</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#numericValueUnits
   */
  public BUnit getNumericValueUnits() { return (BUnit)get(numericValueUnits); }
  
  /**
   * Set the <code>numericValueUnits</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#numericValueUnits
   */
  public void setNumericValueUnits(BUnit v) { set(numericValueUnits,v,null); }
  
  
  
  
  /**
   * Get the <code>deviceStatus</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceStatus
   */
  public String getDeviceStatus() { return getString(deviceStatus); }
  
  /**
   * Set the <code>deviceStatus</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#deviceStatus
   */
  public void setDeviceStatus(String v) { setString(deviceStatus,v,null); }
  
  
  
  
  /**
   * Get the <code>hasCondenser</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasCondenser
   */
  public boolean getHasCondenser() { return getBoolean(hasCondenser); }
  
  /**
   * Set the <code>hasCondenser</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasCondenser
   */
  public void setHasCondenser(boolean v) { setBoolean(hasCondenser,v,null); }
  
  
  
  
  /**
   * Get the <code>hasAlarm</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasAlarm
   */
  public boolean getHasAlarm() { return getBoolean(hasAlarm); }
  
  /**
   * Set the <code>hasAlarm</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasAlarm
   */
  public void setHasAlarm(boolean v) { setBoolean(hasAlarm,v,null); }
  
  
  
  
  /**
   * Get the <code>hasMainSwitch</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasMainSwitch
   */
  public boolean getHasMainSwitch() { return getBoolean(hasMainSwitch); }
  
  /**
   * Set the <code>hasMainSwitch</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasMainSwitch
   */
  public void setHasMainSwitch(boolean v) { setBoolean(hasMainSwitch,v,null); }
  
  
  
  
  /**
   * Get the <code>hasLights</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasLights
   */
  public boolean getHasLights() { return getBoolean(hasLights); }
  
  /**
   * Set the <code>hasLights</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasLights
   */
  public void setHasLights(boolean v) { setBoolean(hasLights,v,null); }
  
  
  
  
  /**
   * Get the <code>hasNight</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasNight
   */
  public boolean getHasNight() { return getBoolean(hasNight); }
  
  /**
   * Set the <code>hasNight</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasNight
   */
  public void setHasNight(boolean v) { setBoolean(hasNight,v,null); }
  
  
  
  
  /**
   * Get the <code>hasDefrost</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasDefrost
   */
  public boolean getHasDefrost() { return getBoolean(hasDefrost); }
  
  /**
   * Set the <code>hasDefrost</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasDefrost
   */
  public void setHasDefrost(boolean v) { setBoolean(hasDefrost,v,null); }
  
  
  
  
  /**
   * Get the <code>hasCleaning</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasCleaning
   */
  public boolean getHasCleaning() { return getBoolean(hasCleaning); }
  
  /**
   * Set the <code>hasCleaning</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasCleaning
   */
  public void setHasCleaning(boolean v) { setBoolean(hasCleaning,v,null); }
  
  
  
  
  /**
   * Get the <code>hasShutDown</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasShutDown
   */
  public boolean getHasShutDown() { return getBoolean(hasShutDown); }
  
  /**
   * Set the <code>hasShutDown</code> property.
   * @see com.tridium.ak255.components.BAk255SubDevice#hasShutDown
   */
  public void setHasShutDown(boolean v) { setBoolean(hasShutDown,v,null); }
  
  
  //////////////////////////////////
  // Action
  //////////////////////////////////
  
 //no Actions
  
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final Type TYPE = Sys.loadType(BAk255SubDevice.class);

  public Type getType() { return TYPE; }
  
  public void started()
     throws Exception
  {
     // The suction groups are created and read before the parent's started() runs.
     checkAddSuctionGroups();

     // The parent's start logic runs only after the children from checkAddSuctionGroups exist.
     super.started();
  }
  
  /**
   * Only changes to numSuctionGroups made while the component is running rebuild the suction
   * groups. Before start, started() covers the same work.
   */
  public void changed(Property p, Context context)
  {
    super.changed(p, context);
    if (isRunning())
    {
       if (p.equals(numSuctionGroups))
       {
          checkAddSuctionGroups();
       }
    }
  }
  
   /**
    * numericValue is shown with the unit from the last reply and two decimal places. Example: 120
    * is shown as 120.00 in that unit. Every other slot uses the inherited facets.
    */
   public BFacets getSlotFacets(Slot slot)
   {
      if (slot.equals(numericValue))
      {
         return BFacets.makeNumeric(getNumericValueUnits(), 2);
      }
      
      return super.getSlotFacets(slot);
   }
      
  /**
   * Makes sure child groups named "suction1" to "suctionN" exist, where N is numSuctionGroups, and
   * re-reads each one. Example: with N = 3 it looks up suction1, suction2 and suction3, and adds
   * any of them that is missing. It then removes every suction-group child past the third. Both
   * started() and changed() call this, so it must be safe to call again on a component that
   * already has its children.
   */
  public void checkAddSuctionGroups()     
  {
     // The bound is read again on every pass. If N is zero or negative the loop does not run and
     // no group is added or read.
     for (int i=1; i<=getNumSuctionGroups(); i++)
     {
        BAk255SuctionGroup sg = null;
        // A lookup failure of any kind, including a child under that name that is not a suction
        // group, is swallowed here. In that case sg stays null and the add path below is taken.
        try
        {
           sg = (BAk255SuctionGroup)get("suction"+i);
        }
        catch (Exception ignore) {}
        if (sg == null)
        {
           System.out.println("adding suctionGroup: "+i);
           // add() returns the new Property, and get() on it returns the child as stored. The
           // group is built with its 1-based index i, so the slot name and the index always match.
           sg = (BAk255SuctionGroup)get(add("suction"+i, new BAk255SuctionGroup(i)));
        }
        
        //assume sg is now valid
        sg.setRackId(getRackId());
        // Each group gets this component's current rackId before it is read. A change of rackId
        // therefore reaches the groups only on the next call to this method.
        sg.read();
        
     }
     // drop suction groups beyond the configured count
     BAk255SuctionGroup[] sgs = (BAk255SuctionGroup[])getChildren(BAk255SuctionGroup.class);
     // This local shadows the static numSuctionGroups Property. From here on the name means the
     // count, not the slot.
     int numSuctionGroups = getNumSuctionGroups();
     // Trimming happens only for a positive count. Setting the count to zero leaves every existing
     // group in place.
     if (numSuctionGroups>0 && sgs.length>numSuctionGroups)
     {
        // This removes by position in getChildren order, not by name. It keeps the first N
        // suction-group children found and drops the rest, so it relies on child order following
        // suction1, suction2, and so on.
        for(int j=numSuctionGroups; j<sgs.length; j++)
        {
           remove(sgs[j]);
        }
     }
     
  }
  
  /**
   * Each poll sends one read request synchronously through the device's communicator. The request
   * is built in every case, but it is sent only when a device and its network are both present.
   * Otherwise the poll does nothing.
   */
  public void doPoll()
  {
     BAk255ReadDeviceRequest req = new BAk255ReadDeviceRequest(this);
     
     BAk255Device dev = getDevice();
     if (dev != null && (BAk255Network) dev.getNetwork() != null)
     {  
      DdfRequestUtil.communicateSync(dev.getDdfCommunicator(),req);
     }
  }

  /**
   * The device is taken to be the grandparent of this component. The cast fails if this component
   * sits anywhere else in the tree.
   */
  public BAk255Device getDevice()
  {
     return (BAk255Device)getParent().getParent();
  }
  
  /**
   * Applies a device reply to this component. Error handling and the lastUpdate stamp run first,
   * so they happen even when the later attributes are absent. Each attribute is read with a
   * default: "" for text and "0" for flags. The ParseUtil helper also receives the slot, so it can
   * adjust that slot when the attribute is missing.
   */
  public void decodeXElem(XElem replyElem)
  {
     decodeReplyError(replyElem);
     setLastUpdate(BAbsTime.now());
     
     //set the wrapper EML fields
     setDeviceName(ParseUtil.getElemHideProperty(replyElem, "name", this, deviceName, ""));
     setDeviceType(ParseUtil.getElemHideProperty(replyElem, "type", this, deviceType, ""));
     // These wrapper fields match the attributes of the DEVICE element described at the top of
     // this class.
     setFileName(ParseUtil.getElemHideProperty(replyElem, "filename", this, fileName, ""));
     setModel(ParseUtil.getElemHideProperty(replyElem, "model", this, model, ""));
     setDeviceStatus(ParseUtil.getElemHideProperty(replyElem, "stat", this, deviceStatus, ""));
     // The has* flags are booleans parsed from the reply attributes. A missing attribute counts as
     // "0".
     setHasAlarm(ParseUtil.getbElemHideProperty(replyElem, "alarm", this, hasAlarm, "0"));
     setHasMainSwitch(ParseUtil.getbElemHideProperty(replyElem, "mainswitch", this, hasMainSwitch, "0"));
     setHasLights(ParseUtil.getbElemHideProperty(replyElem, "lights", this, hasLights, "0"));
     setHasNight(ParseUtil.getbElemHideProperty(replyElem, "night", this, hasNight, "0"));
     setHasDefrost(ParseUtil.getbElemHideProperty(replyElem, "defrost", this, hasDefrost, "0"));
     setHasCleaning(ParseUtil.getbElemHideProperty(replyElem, "cleaning", this, hasCleaning, "0"));
     setHasShutDown(ParseUtil.getbElemHideProperty(replyElem, "shutdown", this, hasShutDown, "0"));
    
     // show only the value slot that matches the device type
     XElem val = replyElem.elem("val");
     if (val != null)
     {  
        // Only the first content node of the val element is used as the raw value text.
        String sval = val.content(0).toString();
        // The match is exact and case-sensitive. Only a device type of exactly "PACK" is shown as
        // a boolean, and every other type, including "", is shown as numeric.
        if (getDeviceType().equals("PACK")) {
          setBooleanValue(ParseUtil.parseBoolean(sval));
          // Exactly one of the two value slots stays visible, the one that matches the device
          // type. The other is hidden so that a stale value of the wrong kind is not shown.
          setFlags(booleanValue, getFlags(booleanValue) & ~Flags.HIDDEN);
          setFlags(numericValue, getFlags(numericValue) | Flags.HIDDEN);
        }
        else {
           setNumericValue(ParseUtil.parseNumeric(sval));
           // When units_index is absent, index 0 is used. The unit drives the facets returned by
           // getSlotFacets for numericValue.
           setNumericValueUnits(BUnitsTypeEnum.getNigaraUnit(val.geti("units_index", 0)));
           setFlags(booleanValue, getFlags(booleanValue) | Flags.HIDDEN);
           setFlags(numericValue, getFlags(numericValue) & ~Flags.HIDDEN);
        }
    }
    else {
      // With no val element both value slots are hidden. Their last stored values stay in place
      // and are simply not shown.
      setFlags(booleanValue, getFlags(booleanValue) | Flags.HIDDEN);
      setFlags(numericValue, getFlags(numericValue) | Flags.HIDDEN);
    }

  }

  /**
   * The display name is the device name from the reply. Until a reply has set a non-empty name,
   * the inherited text is used.
   */
  public String toString(Context cx)
  {
   if (getDeviceName().length() == 0) return super.toString(cx);
     return getDeviceName();
  }
  
  
}
