package com.tridium.ak255.components;

import com.tridium.ak255.BAk255AlarmDeviceExt;
import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.req.BAk255ReadAlarmDetailRequest;
import com.tridium.ak255.comm.req.BAk255WriteAlarmAckRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BNodeTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * A single alarm record held under a BAk255AlarmDeviceExt, filled by decodeAlarm from the device's
 * XML and able to read, acknowledge or clear itself on the device.
 */
public class BAk255AlarmDetail
        extends BComponent {

    //region Property "ref"

    /**
     * Slot for the {@code ref} property.
     *
     * @see #getRef
     * @see #setRef
     */
    public static final Property ref = newProperty(1, 0L, null);

    /**
     * Get the {@code ref} property.
     *
     * @see #ref
     */
    public long getRef() {
        return getLong(ref);
    }

    /**
     * Set the {@code ref} property.
     *
     * @see #ref
     */
    public void setRef(long v) {
        setLong(ref, v, null);
    }

    //endregion Property "ref"

    //region Property "status"

    /**
     * Slot for the {@code status} property.
     *
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(1, "", null);

    /**
     * Get the {@code status} property.
     *
     * @see #status
     */
    public String getStatus() {
        return getString(status);
    }

    /**
     * Set the {@code status} property.
     *
     * @see #status
     */
    public void setStatus(String v) {
        setString(status, v, null);
    }

    //endregion Property "status"

    //region Property "occurTime"

    /**
     * Slot for the {@code occurTime} property.
     *
     * @see #getOccurTime
     * @see #setOccurTime
     */
    public static final Property occurTime = newProperty(1, BAbsTime.NULL, BFacets.make("showTimeZone", true));

    /**
     * Get the {@code occurTime} property.
     *
     * @see #occurTime
     */
    public BAbsTime getOccurTime() {
        return (BAbsTime) get(occurTime);
    }

    /**
     * Set the {@code occurTime} property.
     *
     * @see #occurTime
     */
    public void setOccurTime(BAbsTime v) {
        set(occurTime, v, null);
    }

    //endregion Property "occurTime"

    //region Property "ackTime"

    /**
     * Slot for the {@code ackTime} property.
     *
     * @see #getAckTime
     * @see #setAckTime
     */
    public static final Property ackTime = newProperty(1, BAbsTime.NULL, BFacets.make("showTimeZone", true));

    /**
     * Get the {@code ackTime} property.
     *
     * @see #ackTime
     */
    public BAbsTime getAckTime() {
        return (BAbsTime) get(ackTime);
    }

    /**
     * Set the {@code ackTime} property.
     *
     * @see #ackTime
     */
    public void setAckTime(BAbsTime v) {
        set(ackTime, v, null);
    }

    //endregion Property "ackTime"

    //region Property "normalTime"

    /**
     * Slot for the {@code normalTime} property.
     *
     * @see #getNormalTime
     * @see #setNormalTime
     */
    public static final Property normalTime = newProperty(1, BAbsTime.NULL, BFacets.make("showTimeZone", true));

    /**
     * Get the {@code normalTime} property.
     *
     * @see #normalTime
     */
    public BAbsTime getNormalTime() {
        return (BAbsTime) get(normalTime);
    }

    /**
     * Set the {@code normalTime} property.
     *
     * @see #normalTime
     */
    public void setNormalTime(BAbsTime v) {
        set(normalTime, v, null);
    }

    //endregion Property "normalTime"

    //region Property "alarmName"

    /**
     * Slot for the {@code alarmName} property.
     *
     * @see #getAlarmName
     * @see #setAlarmName
     */
    public static final Property alarmName = newProperty(1, "", null);

    /**
     * Get the {@code alarmName} property.
     *
     * @see #alarmName
     */
    public String getAlarmName() {
        return getString(alarmName);
    }

    /**
     * Set the {@code alarmName} property.
     *
     * @see #alarmName
     */
    public void setAlarmName(String v) {
        setString(alarmName, v, null);
    }

    //endregion Property "alarmName"

    //region Property "tripValue"

    /**
     * Slot for the {@code tripValue} property.
     *
     * @see #getTripValue
     * @see #setTripValue
     */
    public static final Property tripValue = newProperty(1, "", null);

    /**
     * Get the {@code tripValue} property.
     *
     * @see #tripValue
     */
    public String getTripValue() {
        return getString(tripValue);
    }

    /**
     * Set the {@code tripValue} property.
     *
     * @see #tripValue
     */
    public void setTripValue(String v) {
        setString(tripValue, v, null);
    }

    //endregion Property "tripValue"

    //region Property "currentValue"

    /**
     * Slot for the {@code currentValue} property.
     *
     * @see #getCurrentValue
     * @see #setCurrentValue
     */
    public static final Property currentValue = newProperty(1, "", null);

    /**
     * Get the {@code currentValue} property.
     *
     * @see #currentValue
     */
    public String getCurrentValue() {
        return getString(currentValue);
    }

    /**
     * Set the {@code currentValue} property.
     *
     * @see #currentValue
     */
    public void setCurrentValue(String v) {
        setString(currentValue, v, null);
    }

    //endregion Property "currentValue"

    //region Property "storeName"

    /**
     * Slot for the {@code storeName} property.
     *
     * @see #getStoreName
     * @see #setStoreName
     */
    public static final Property storeName = newProperty(1, "", null);

    /**
     * Get the {@code storeName} property.
     *
     * @see #storeName
     */
    public String getStoreName() {
        return getString(storeName);
    }

    /**
     * Set the {@code storeName} property.
     *
     * @see #storeName
     */
    public void setStoreName(String v) {
        setString(storeName, v, null);
    }

    //endregion Property "storeName"

    //region Property "unitNumber"

    /**
     * Slot for the {@code unitNumber} property.
     *
     * @see #getUnitNumber
     * @see #setUnitNumber
     */
    public static final Property unitNumber = newProperty(1, 0, null);

    /**
     * Get the {@code unitNumber} property.
     *
     * @see #unitNumber
     */
    public int getUnitNumber() {
        return getInt(unitNumber);
    }

    /**
     * Set the {@code unitNumber} property.
     *
     * @see #unitNumber
     */
    public void setUnitNumber(int v) {
        setInt(unitNumber, v, null);
    }

    //endregion Property "unitNumber"

    //region Property "unitName"

    /**
     * Slot for the {@code unitName} property.
     *
     * @see #getUnitName
     * @see #setUnitName
     */
    public static final Property unitName = newProperty(1, "", null);

    /**
     * Get the {@code unitName} property.
     *
     * @see #unitName
     */
    public String getUnitName() {
        return getString(unitName);
    }

    /**
     * Set the {@code unitName} property.
     *
     * @see #unitName
     */
    public void setUnitName(String v) {
        setString(unitName, v, null);
    }

    //endregion Property "unitName"

    //region Property "deviceName"

    /**
     * Slot for the {@code deviceName} property.
     *
     * @see #getDeviceName
     * @see #setDeviceName
     */
    public static final Property deviceName = newProperty(1, "", null);

    /**
     * Get the {@code deviceName} property.
     *
     * @see #deviceName
     */
    public String getDeviceName() {
        return getString(deviceName);
    }

    /**
     * Set the {@code deviceName} property.
     *
     * @see #deviceName
     */
    public void setDeviceName(String v) {
        setString(deviceName, v, null);
    }

    //endregion Property "deviceName"

    //region Property "deviceModel"

    /**
     * Slot for the {@code deviceModel} property.
     *
     * @see #getDeviceModel
     * @see #setDeviceModel
     */
    public static final Property deviceModel = newProperty(1, "", null);

    /**
     * Get the {@code deviceModel} property.
     *
     * @see #deviceModel
     */
    public String getDeviceModel() {
        return getString(deviceModel);
    }

    /**
     * Set the {@code deviceModel} property.
     *
     * @see #deviceModel
     */
    public void setDeviceModel(String v) {
        setString(deviceModel, v, null);
    }

    //endregion Property "deviceModel"

    //region Property "nodeType"

    /**
     * Slot for the {@code nodeType} property.
     *
     * @see #getNodeType
     * @see #setNodeType
     */
    public static final Property nodeType = newProperty(1, BNodeTypeEnum.emptyNode, null);

    /**
     * Get the {@code nodeType} property.
     *
     * @see #nodeType
     */
    public BNodeTypeEnum getNodeType() {
        return (BNodeTypeEnum) get(nodeType);
    }

    /**
     * Set the {@code nodeType} property.
     *
     * @see #nodeType
     */
    public void setNodeType(BNodeTypeEnum v) {
        set(nodeType, v, null);
    }

    //endregion Property "nodeType"

    //region Property "addr"

    /**
     * Slot for the {@code addr} property.
     *
     * @see #getAddr
     * @see #setAddr
     */
    public static final Property addr = newProperty(1, "", null);

    /**
     * Get the {@code addr} property.
     *
     * @see #addr
     */
    public String getAddr() {
        return getString(addr);
    }

    /**
     * Set the {@code addr} property.
     *
     * @see #addr
     */
    public void setAddr(String v) {
        setString(addr, v, null);
    }

    //endregion Property "addr"

    //region Property "alarmClass"

    /**
     * Slot for the {@code alarmClass} property.
     *
     * @see #getAlarmClass
     * @see #setAlarmClass
     */
    public static final Property alarmClass = newProperty(1, "", null);

    /**
     * Get the {@code alarmClass} property.
     *
     * @see #alarmClass
     */
    public String getAlarmClass() {
        return getString(alarmClass);
    }

    /**
     * Set the {@code alarmClass} property.
     *
     * @see #alarmClass
     */
    public void setAlarmClass(String v) {
        setString(alarmClass, v, null);
    }

    //endregion Property "alarmClass"

    //region Property "action"

    /**
     * Slot for the {@code action} property.
     *
     * @see #getAction
     * @see #setAction
     */
    public static final Property action = newProperty(1, "", null);

    /**
     * Get the {@code action} property.
     *
     * @see #action
     */
    public String getAction() {
        return getString(action);
    }

    /**
     * Set the {@code action} property.
     *
     * @see #action
     */
    public void setAction(String v) {
        setString(action, v, null);
    }

    //endregion Property "action"

    //region Property "clearable"

    /**
     * Slot for the {@code clearable} property.
     *
     * @see #getClearable
     * @see #setClearable
     */
    public static final Property clearable = newProperty(1, false, null);

    /**
     * Get the {@code clearable} property.
     *
     * @see #clearable
     */
    public boolean getClearable() {
        return getBoolean(clearable);
    }

    /**
     * Set the {@code clearable} property.
     *
     * @see #clearable
     */
    public void setClearable(boolean v) {
        setBoolean(clearable, v, null);
    }

    //endregion Property "clearable"

    //region Property "setting"

    /**
     * Slot for the {@code setting} property.
     *
     * @see #getSetting
     * @see #setSetting
     */
    public static final Property setting = newProperty(1, "", null);

    /**
     * Get the {@code setting} property.
     *
     * @see #setting
     */
    public String getSetting() {
        return getString(setting);
    }

    /**
     * Set the {@code setting} property.
     *
     * @see #setting
     */
    public void setSetting(String v) {
        setString(setting, v, null);
    }

    //endregion Property "setting"

    //region Property "acknowledgement"

    /**
     * Slot for the {@code acknowledgement} property.
     *
     * @see #getAcknowledgement
     * @see #setAcknowledgement
     */
    public static final Property acknowledgement = newProperty(1, "", null);

    /**
     * Get the {@code acknowledgement} property.
     *
     * @see #acknowledgement
     */
    public String getAcknowledgement() {
        return getString(acknowledgement);
    }

    /**
     * Set the {@code acknowledgement} property.
     *
     * @see #acknowledgement
     */
    public void setAcknowledgement(String v) {
        setString(acknowledgement, v, null);
    }

    //endregion Property "acknowledgement"

    //region Property "isOrphaned"

    /**
     * Slot for the {@code isOrphaned} property.
     *
     * @see #getIsOrphaned
     * @see #setIsOrphaned
     */
    public static final Property isOrphaned = newProperty(5, false, null);

    /**
     * Get the {@code isOrphaned} property.
     *
     * @see #isOrphaned
     */
    public boolean getIsOrphaned() {
        return getBoolean(isOrphaned);
    }

    /**
     * Set the {@code isOrphaned} property.
     *
     * @see #isOrphaned
     */
    public void setIsOrphaned(boolean v) {
        setBoolean(isOrphaned, v, null);
    }

    //endregion Property "isOrphaned"

    //region Action "readDetail"

    /**
     * Slot for the {@code readDetail} action.
     *
     * @see #readDetail()
     */
    public static final Action readDetail = newAction(16, null);

    /**
     * Invoke the {@code readDetail} action.
     *
     * @see #readDetail
     */
    public void readDetail() {
        invoke(readDetail, null, null);
    }

    //endregion Action "readDetail"

    //region Action "ackAlarm"

    /**
     * Slot for the {@code ackAlarm} action.
     *
     * @see #ackAlarm()
     */
    public static final Action ackAlarm = newAction(16, null);

    /**
     * Invoke the {@code ackAlarm} action.
     *
     * @see #ackAlarm
     */
    public void ackAlarm() {
        invoke(ackAlarm, null, null);
    }

    //endregion Action "ackAlarm"

    //region Action "clearAlarm"

    /**
     * Slot for the {@code clearAlarm} action.
     *
     * @see #clearAlarm()
     */
    public static final Action clearAlarm = newAction(16, null);

    /**
     * Invoke the {@code clearAlarm} action.
     *
     * @see #clearAlarm
     */
    public void clearAlarm() {
        invoke(clearAlarm, null, null);
    }

    //endregion Action "clearAlarm"

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAk255AlarmDetail.class);

    //endregion Type

    //region Fields
    private BAk255AlarmDeviceExt alarmDeviceExt;
    private BAk255Device device;
    /**
     * Passed as the flag to BAk255WriteAlarmAckRequest, so true selects acknowledge and false
     * selects clear. The two flags must stay opposite.
     */
    private static boolean ACK = true;
    private static boolean CLEAR = false;

    private static BIcon yellowAlarmIcon = BIcon.make(
            "module://icons/x16/alarm.png");
    private static BIcon redAlarmIcon = BIcon.make(
            "module://alarm/com/tridium/alarm/icons/alarmRed.png");
    private static BIcon greenAlarmIcon = BIcon.make(
            "module://alarm/com/tridium/alarm/icons/alarmGreen.png");
    private static BIcon orangeAlarmIcon = BIcon.make(
            "module://alarm/com/tridium/alarm/icons/alarmOrange.png");
    private static BIcon whiteAlarmIcon = BIcon.make(
            "module://alarm/com/tridium/alarm/icons/alarmWhite.png");
    private static final BIcon ackedIcon = BIcon.std("alarm/alarmAck.png");
    private static final BIcon almIcon = BIcon.std("alarm/alarm.png");
    private static final BIcon icon = BIcon.std("alarm/alarmClassExtension.png");

    //endregion Fields

    public IFuture post(Action action, BValue argument, Context cx) {
        // Only the three device actions are rerouted; any other action goes through the normal
        // component post.
        if (action.equals(readDetail) || action.equals(ackAlarm) || action.equals(clearAlarm)) {
            // The parent is cast without a check, so these actions throw ClassCastException unless
            // the parent is a BAk255AlarmDeviceExt. Caching the parent and device here is what
            // lets the do-methods find them later.
            alarmDeviceExt = (BAk255AlarmDeviceExt) getParent();
            device = alarmDeviceExt.getAk255Device();
            BStatus deviceStatus = device.getStatus();
            // The action is dropped and null is returned when this component is not running or the
            // device is disabled or down. Callers must allow for a null future, and nothing is
            // queued for a retry.
            if (this.isRunning()&&
                    !deviceStatus.isDisabled() &&
                    !deviceStatus.isDown())
              return device.postAsync(new Invocation(this, action, argument, cx));
            else
              return null;
        }
        return super.post(action, argument, cx);
    }

    /**
     * @doc
     * Writes the acknowledge command
     */
    public void doAckAlarm() {
        // alarmDeviceExt and device are the values cached by post or decodeAlarm. If neither has
        // run, no request is sent, but the readback is still scheduled.
        BAk255AlarmDeviceExt.alarmLog.trace("ack alarm ref: " + getRef());
        BAk255WriteAlarmAckRequest req = new BAk255WriteAlarmAckRequest(alarmDeviceExt, ACK, getRef());
        if (device != null)
            if (device.getNetwork() != null) {
                // The pending marker is set before the synchronous write. isAckPending therefore
                // reports true while the request is in flight, and it stays true until the next
                // doReadDetail clears it.
                setAcknowledgement("ackPending");
                DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
            }
        // Runs whether or not a request was sent, so the record is always re-read 15 seconds later
        // to pick up the device's new state.
        initReadBackTicket();

    }

    /**
     * @doc
     * Writes the clear command
     */
    public void doClearAlarm() {
        BAk255AlarmDeviceExt.alarmLog.trace("clear alarm ref: " + getRef());
        BAk255WriteAlarmAckRequest req = new BAk255WriteAlarmAckRequest(alarmDeviceExt, CLEAR, getRef());
        if (device != null)
            if (device.getNetwork() != null) {
                // This mirrors doAckAlarm: the marker is set before the blocking write and is
                // reset only when doReadDetail runs.
                setAcknowledgement("clearPending");
                DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
            }
        // A clear schedules the same 15 second readback as an acknowledge, replacing any readback
        // already pending.
        initReadBackTicket();

    }

    /**
     * @doc
     * Reads the detail of this alarm from the device.
     */
    public void doReadDetail() {
        // Clearing acknowledgement first drops any ackPending or clearPending marker. The marker
        // is reset even if no request is sent because device or network is null.
        setAcknowledgement("");
        // The "any" mode and the ref are passed to the read request to pick which record is read
        // back for this alarm.
        String mode = "any";
        BAk255ReadAlarmDetailRequest req = new BAk255ReadAlarmDetailRequest(alarmDeviceExt, mode, getRef());
        if (device != null)
            if (device.getNetwork() != null)
                DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
    }

    /**
     * Plain string matches against status and acknowledgement, so case and spelling must match
     * what the device sends exactly.
     */
    public boolean isActive() {
        return this.getStatus().equals("active");
    }

    /**
     * A return to normal is signalled only by a non-null normalTime, not by the status text.
     */
    public boolean isNowNormal() {
        return !this.getNormalTime().isNull();
    }

    public boolean isCleared() {
        return this.getStatus().equals("cleared");
    }

    /**
     * Acknowledgement is judged by a non-null ackTime, not by the acknowledgement string.
     */
    public boolean isAcked() {
        return !this.getAckTime().isNull();
    }

    public boolean isClearPending() {
        return this.getAcknowledgement().equals("clearPending");
    }

    public boolean isAckPending() {
        return this.getAcknowledgement().equals("ackPending");
    }

    /**
     * @doc
     * Decodes one alarm record from XML.
     */
    public void decodeAlarm(XElem xAlarm, BAk255AlarmDeviceExt alarmExt) {
        // This caches the extension and device for the later ack, clear and read actions. The
        // device must not be null here, or the time zone lookup below throws.
        this.alarmDeviceExt = alarmExt;
        this.device = alarmDeviceExt.getAk255Device();

        // Adjust time zone to Device's time zone
        int tzOffset = device.getTimeZoneOffset();
        boolean dst = device.getIsDaylightSavings();

        this.setIsOrphaned(false);

        // Missing numeric elements default to -1 and missing text to an empty string, so a ref of
        // -1 means the XML had no ref.
        this.setRef(ParseUtil.getLongElemValue(xAlarm, "ref", -1));
        this.setStoreName(ParseUtil.getStringElemValue(xAlarm, "storeName", ""));
        this.setUnitNumber(ParseUtil.getIntElemValue(xAlarm, "unitNumber", -1));
        this.setUnitName(ParseUtil.getStringElemValue(xAlarm, "unitName", ""));
        this.setDeviceName(ParseUtil.getStringElemValue(xAlarm, "deviceName", ""));
        this.setDeviceModel(ParseUtil.getStringElemValue(xAlarm, "deviceModel", ""));
        this.setAddr(ParseUtil.getStringElemValue(xAlarm, "addr", ""));
        this.setAlarmClass(ParseUtil.getStringElemValue(xAlarm, "class", ""));
        this.setAlarmName(ParseUtil.getStringElemValue(xAlarm, "name", ""));
        this.setStatus(ParseUtil.getStringElemValue(xAlarm, "status", ""));
        this.setAction(ParseUtil.getStringElemValue(xAlarm, "action", ""));
        this.setClearable(ParseUtil.getBooleanElemValue(xAlarm, "clearable", false));
        this.setTripValue(ParseUtil.getStringElemValue(xAlarm, "value", ""));
        this.setCurrentValue(ParseUtil.getStringElemValue(xAlarm, "current_value", ""));
        this.setSetting(ParseUtil.getStringElemValue(xAlarm, "setting", ""));
        // The acknowledgement value from the device overwrites any local ackPending or
        // clearPending marker.
        this.setAcknowledgement(ParseUtil.getStringElemValue(xAlarm, "acknowledgement", ""));

        // All epoch fields are converted using the device's time zone offset and daylight-savings
        // flag read above, not the station's.
        this.setOccurTime(ParseUtil.getEpochElemValue(xAlarm, "epoch", BAbsTime.NULL, tzOffset, dst));
        // Unlike occurTime and ackTime, normalTime falls back to its current value. A record
        // without epoch_cleared keeps the normal time that was already known instead of resetting
        // it to null.
        this.setNormalTime(ParseUtil.getEpochElemValue(xAlarm, "epoch_cleared", this.getNormalTime(), tzOffset, dst));
        this.setAckTime(ParseUtil.getEpochElemValue(xAlarm, "epoch_acked", BAbsTime.NULL, tzOffset, dst));
        this.setNodeType(BNodeTypeEnum.make(ParseUtil.getIntElemValue(xAlarm, "nodetype", -1)));

    }

    private final void initReadBackTicket() {
        // The earlier readback is cancelled so that repeated ack or clear calls leave only one
        // pending read.
        if (readBackTicket != null) readBackTicket.cancel();
        // The Clock invokes the readDetail action on this component, so the call goes back through
        // post and its running, disabled and down checks.
        readBackTicket = Clock.schedule(this, BRelTime.makeSeconds(15), readDetail, null);
    }

    Clock.Ticket readBackTicket;

    /**
     * The icon depends on whether the alarm is cleared or acknowledged.
     */
    public BIcon getIcon() {
        // Cleared is checked before acked, so a cleared alarm shows white even if it was
        // acknowledged. Acked alarms show yellow and all others red.
        if (this.isCleared()) return whiteAlarmIcon;

        if (this.isAcked())
         return yellowAlarmIcon;

        return redAlarmIcon;
    }

  
}
