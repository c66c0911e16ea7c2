/*
 * Represents one rack's condenser, read and written through the owning device's DDF communicator.
 * doPoll copies the rack id from the parent sub-device and sends a read request synchronously.
 * decodeXElem applies a reply element by matching each child's name to a property, to one of the
 * two alarm-limit children, or to the cut-in and cut-out stage folders. doModifyAlarmLimit turns
 * an alarm-limit change into a write request for one named field, then polls again so every value
 * shows the device state. Stage folders and their stageN numeric slots are created the first time
 * they appear and are updated in place afterwards.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadCondenserRequest;
import com.tridium.ak255.comm.req.BAk255WriteCondenserRequest;
import com.tridium.ak255.enums.BCondenserAlmActionEnum;
import com.tridium.ak255.enums.BCondenserAlmDurEnum;
import com.tridium.ak255.enums.BCondenserControlMethodEnum;
import com.tridium.ak255.enums.BCondenserControlSensorTypeEnum;
import com.tridium.ak255.enums.BCondenserControlTypeEnum;
import com.tridium.ak255.enums.BCondenserFansTypeEnum;
import com.tridium.ak255.enums.BCondenserTypeEnum;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.xml.XElem;

/**
 * BAk255Condenser is an AX wrapper for the AK-255
 * Subsystem Condenser properties.
 */
public class BAk255Condenser
  extends BStatusPollableComponent implements BIAlarmLimitParent
{
 ////////////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////////////
  public static final Property writeStatus = newProperty(Flags.READONLY | Flags.TRANSIENT,
                                                         "", null);
  public String getWriteStatus() { return getString(writeStatus); }
  public void setWriteStatus(String v) { setString(writeStatus, v, null); }

  /**
   * Refreshed from the parent sub-device at the start of every poll, so a value set by the
   * constructor lasts only until the first poll.
   */
  public static final Property rackId = newProperty(Flags.READONLY, 0, null);
  public int getRackId() { return getInt(rackId); }
  public void setRackId(int v) { setInt(rackId, v, null); }

  public static final Property condenserName = newProperty(Flags.READONLY,
                                                        "",  null);
  public String getCondenserName() { return getString(condenserName); }
  public void setCondenserName(String v) { setString(condenserName, v, null); }


  /**
   * Its display units come from valueUnits, which decodeXElem sets from the same element as the
   * number.
   */
  public static final Property value = newProperty(Flags.READONLY, new BStatusNumeric(), null);
  public BStatusNumeric getValue() { return (BStatusNumeric)get(value); }
  public void setValue(BStatusNumeric v) { set(value, v, null); }

  public static final Property valueUnits = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
  public BUnit getValueUnits() { return (BUnit)get(valueUnits); }
  public void setValueUnits(BUnit v) { set(valueUnits, v, null); }

  public static final Property condenserType = newProperty(Flags.READONLY,
                                                           BCondenserTypeEnum.none,  null);
  public BCondenserTypeEnum getCondenserType() { return (BCondenserTypeEnum)get(condenserType); }
  public void setCondenserType(BCondenserTypeEnum v) { set(condenserType, v, null); }

  public static final Property fanType = newProperty(Flags.READONLY,
                                                     BCondenserFansTypeEnum.singleFan,  null);
  public BCondenserFansTypeEnum getFanType() { return (BCondenserFansTypeEnum)get(fanType); }
  public void setFanType(BCondenserFansTypeEnum v) { set(fanType, v, null); }

  public static final Property numFans = newProperty(Flags.READONLY, 0, null);
  public int getNumFans() { return getInt(numFans); }
  public void setNumFans(int v) { setInt(numFans, v, null); }

  public static final Property controlSensor = newProperty(Flags.READONLY,
                                                           BCondenserControlSensorTypeEnum.droplegTemp,  null);
  public BCondenserControlSensorTypeEnum getControlSensor() { return (BCondenserControlSensorTypeEnum)get(controlSensor); }
  public void setControlSensor(BCondenserControlSensorTypeEnum v) { set(controlSensor, v, null); }

  public static final Property controlType = newProperty(Flags.READONLY,
                                                         BCondenserControlTypeEnum.neutralZone,  null);
  public BCondenserControlTypeEnum getControlType() { return (BCondenserControlTypeEnum)get(controlType); }
  public void setControlType(BCondenserControlTypeEnum v) { set(controlType, v, null); }

  public static final Property controlMethod = newProperty(Flags.READONLY,
                                                           BCondenserControlMethodEnum.cutInOut,  null);
  public BCondenserControlMethodEnum getControlMethod() { return (BCondenserControlMethodEnum)get(controlMethod); }
  public void setControlMethod(BCondenserControlMethodEnum v) { set(controlMethod, v, null); }

  /**
   * Filled from two reply elements: almhi_limit gives action, routing action, value and units, and
   * almhi_dur gives duration and duration units.
   */
  public static final Property alarmHiLimit = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null);
  public BAk255AlarmLimit getAlarmHiLimit() { return (BAk255AlarmLimit)get(alarmHiLimit); }
  public void setAlarmHiLimit(BAk255AlarmLimit v) { set(alarmHiLimit, v, null); }

  /**
   * Filled the same way as the high limit, from almlo_limit and almlo_dur.
   */
  public static final Property alarmLoLimit = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null);
  public BAk255AlarmLimit getAlarmLoLimit() { return (BAk255AlarmLimit)get(alarmLoLimit); }
  public void setAlarmLoLimit(BAk255AlarmLimit v) { set(alarmLoLimit, v, null); }

  //////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////

  public BAk255Condenser(int newRack)
  {
    super();
    setRackId(newRack);
  }

  public BAk255Condenser()
  {
    super();
  }



  // Slot Routines

  /**
   * Get the Type
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255Condenser.class);

  /**
   * changed() has an optional change override.
   *
   */
  public void changed(Property p, Context cx)
  {
    // Adds no behavior beyond the base class.
    super.changed(p, cx);
  }

  /**
   * Override getFacets here
   *
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // Facets are rebuilt on each call, so the value shows the units from the latest reply, with
    // two decimals.
    if (slot.equals(value))
      return BFacets.makeNumeric(getValueUnits(), 2);

    return super.getSlotFacets(slot);
  }

  /**
   * Receives the alarm-limit slot and the action invoked on it, and maps them to the reply tag
   * that the write request names.
   */
  public void doModifyAlarmLimit(Slot slot, Action action, BValue v)
  {
    BAk255Device device = getDevice();
    // Without a device, nothing is written and no read-back poll follows.
    if (device  != null)
    {
      String whichAlarm = null;
      // Example: alarmLoLimit with modifyDuration selects "almlo_dur"; alarmHiLimit with
      // modifyLimit selects "almhi_limit".
      if (slot.equals(alarmHiLimit))
      {
        if (action.equals(BAk255AlarmLimit.modifyLimit))
          whichAlarm = "almhi_limit";
        else if (action.equals(BAk255AlarmLimit.modifyDuration))
          whichAlarm = "almhi_dur";
      }
      else if (slot.equals(alarmLoLimit))
      {
        if (action.equals(BAk255AlarmLimit.modifyLimit))
          whichAlarm = "almlo_limit";
        else if (action.equals(BAk255AlarmLimit.modifyDuration))
          whichAlarm = "almlo_dur";
      }

      BAk255Network n = (BAk255Network)device.getNetwork();
      // The write runs synchronously, so the doPoll that follows reads values only after the write
      // request has finished.
      if (n != null)
      {
        BAk255WriteCondenserRequest req = new BAk255WriteCondenserRequest(device,
                                                           this, whichAlarm, v);
        // write the changed Object if Supported
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
      }
      // read back all the values including the written one
      doPoll();
    }
  }

  public void doPoll()
  {
    // The parent is cast to BAk255SubDevice, so this component has to sit directly under a
    // sub-device.
    setRackId(((BAk255SubDevice)getParent()).getRackId());
    BAk255ReadCondenserRequest req = new BAk255ReadCondenserRequest(this);

    BAk255Device device = getDevice();
    if (device != null)
    {
      BAk255Network n = (BAk255Network)device.getNetwork();

      // The read is sent only when both a device and its network exist; otherwise the poll only
      // refreshes rackId.
      if (n != null)
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
    }
  }

  public void decodeXElem(XElem xtree) {

    decodeReplyError(xtree);

    // The time stamp is set before any field is parsed, so it changes even if parsing stops
    // partway.
    setLastUpdate(BAbsTime.now());

    XElem[] children = xtree.elems();
    // Children with unknown names are skipped. A non-numeric value, limit or duration throws out
    // of the loop, and the children after it are not applied.
    for (int i = 0; i < children.length; i++) {

     if (children[i].name().equals("name"))
      setCondenserName(children[i].content(0).toString());
     else  if (children[i].name().equals("value")) {
          // The text is parsed with Double.parseDouble; the units are reset from units_index on
          // every reply.
          getValue().setValue(Double.parseDouble(children[i].text(0).toString()));
          setValueUnits(BUnitsTypeEnum.getNigaraUnit(children[i].geti("units_index", 0)));
      }
      else if ((children[i].name().equals("almhi_limit")))
      {
        // action_index defaults to 1 and routingAction to 0 when the attribute is absent.
        getAlarmHiLimit().setAction(BCondenserAlmActionEnum.make(children[i].geti("action_index", 1)));
        getAlarmHiLimit().setRoutingAction(children[i].geti("routingAction",0));
        getAlarmHiLimit().setValue(Float.parseFloat(children[i].text(0).toString()));
        getAlarmHiLimit().setUnits(BUnitsTypeEnum.getNigaraUnit(children[i].geti("units_index", 0)));
      }
      else if ((children[i].name().equals("almhi_dur")))
      {
        // The duration is an integer number of units; its units come from units_index mapped
        // through BCondenserAlmDurEnum.
        getAlarmHiLimit().setDuration(Integer.parseInt(children[i].text(0).toString()));
        getAlarmHiLimit().setDurationUnits(BCondenserAlmDurEnum.make(children[i].geti("units_index", 0)));
      }
      else if ((children[i].name().equals("almlo_limit")))
      {
        getAlarmLoLimit().setAction(BCondenserAlmActionEnum.make(children[i].geti("action_index", 1)));
        getAlarmLoLimit().setRoutingAction(children[i].geti("routingAction",0));
        getAlarmLoLimit().setValue(Float.parseFloat(children[i].text(0).toString()));
        getAlarmLoLimit().setUnits(BUnitsTypeEnum.getNigaraUnit(children[i].geti("units_index", 0)));
      }
      else if ((children[i].name().equals("almlo_dur")))
      {
        getAlarmLoLimit().setDuration(Integer.parseInt(children[i].text(0).toString()));
        getAlarmLoLimit().setDurationUnits(BCondenserAlmDurEnum.make(children[i].geti("units_index", 0)));
      }
      else if (children[i].name().equals("cond_type"))
        setCondenserType(BCondenserTypeEnum.make(children[i].geti("index", 0)));
      else if (children[i].name().equals("fans")) {
        setFanType(BCondenserFansTypeEnum.make(children[i].geti("index", 0)));
        // numFans defaults to 1 when the attribute is absent, while the fan type defaults to index
        // 0.
        setNumFans(children[i].geti("numFans", 1));
      }
      else if (children[i].name().equals("control_sensor"))
        setControlSensor(BCondenserControlSensorTypeEnum.make(children[i].geti("index", 0)));
      else if (children[i].name().equals("control_type"))
      {
        // A missing index selects ordinal 1 of the control type enum, unlike the other enum
        // fields, which default to 0.
        setControlType(BCondenserControlTypeEnum.make(children[i].geti("index", 1)));
      }
      else if (children[i].name().equals("control_method"))
      {
        setControlMethod(BCondenserControlMethodEnum.make(children[i].geti("type_index", 1)));
        // ordinal 1 carries cut in / cut out stages
        if (getControlMethod().getOrdinal() == 1)
        {
          XElem[] children2 = children[i].elems();
          for (int j = 0; j < children2.length; j++)
          {
            // Any other method leaves the stage folders from earlier replies untouched; they are
            // neither updated nor removed.
            if (children2[j].name().equals("stage_cutin"))
            {
              updateCutInOut(children2[j], "CutinStages");
            }
            if (children2[j].name().equals("stage_cutout"))
            {
              updateCutInOut(children2[j], "CutoutStages");
            }
          }
        }
      }
    }
  }

  /**
   * Finds the child folder named by whichInOut, which is "CutinStages" or "CutoutStages", and
   * creates it on first use. It then passes each stage element to updateStage.
   */
  private final void updateCutInOut(XElem inout, String whichInOut)
  {
    BAk255CondenserStages getInOut = null;
    // Whether the lookup returns null or throws, a new stages folder is added under that name.
    try { getInOut = (BAk255CondenserStages)get(whichInOut); }
    catch (Exception e) { }
    if (getInOut == null)
    {
      BAk255CondenserStages newInOut = new BAk255CondenserStages();
      getInOut = (BAk255CondenserStages)get(add(whichInOut, newInOut));
    }
    XElem[] inoutSteps = inout.elems();
    // Elements with names other than stage are ignored.
    for (int k = 0; k < inoutSteps.length; k++)
    {
      if (inoutSteps[k].name().equals("stage"))
      {
        updateStage(getInOut, inoutSteps[k]);
      }
    }
  }

  /**
   * Writes one stage element into the stageN slot of the given folder, where N comes from the num
   * attribute.
   */
  private final void updateStage(BStatusComponent stages, XElem stage)
  {
    BStatusNumeric getStage = null;
    // The value is parsed before any slot is touched, so a non-numeric stage throws without
    // changing the folder.
    double value = Double.parseDouble(stage.text(0).toString());
    BUnit u = BUnitsTypeEnum.getNigaraUnit(stage.geti("units_index", 0));
    // A missing num attribute gives 0, which maps to the slot "stage0".
    int stepnum = stage.geti("num", 0);
    try { getStage = (BStatusNumeric)stages.get("stage"+stepnum); }
    catch (Exception e) { }
    // A new slot gets READONLY and numeric facets from the decoded units with one decimal. An
    // existing slot only has its value changed, so its units stay as they were when it was
    // created.
    if (getStage == null)
    {
      getStage = (BStatusNumeric)get(stages.add("stage"+stepnum,
                                              new BStatusNumeric(value),
                                              Flags.READONLY,
                                              BFacets.makeNumeric(u, 1),
                                              null));
    }
    else getStage.setValue(value);
  }
}// end class
