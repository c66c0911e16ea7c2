/*
 * Drives one 16-point NRIO module (four analog outputs, eight universal inputs, five digital
 * outputs) over the NRIO network. Requested output values are kept in memory, packed into a 7-byte
 * frame by getIoData, and sent by doWriteIoValues only when forced or when the frame differs from
 * the last acknowledged one. Input configuration nibbles go out through writeConfig, and output
 * default values are written five seconds after they change or after the device comes back up. The
 * slow request/response actions run through postAsync. forceWrite, lastWriteData and
 * isWriteDefaultOutputInProcess are shared between the config, default-value and IO write paths
 * and gate one another.
 */
package com.tridium.nrio;

import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.components.BIOutputDefaultValues;
import com.tridium.nrio.components.BNrio16Status;
import com.tridium.nrio.components.BOutputDefaultValues;
import com.tridium.nrio.components.BOutputFailsafeConfig;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.NrIo16WriteConfigMessage;
import com.tridium.nrio.messages.NrioInputStream;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.ReadDefaultOutputStateMessage;
import com.tridium.nrio.messages.ReadInfoMemoryMessage;
import com.tridium.nrio.messages.ReadScaleOffsetMessage;
import com.tridium.nrio.messages.WriteIOStateMapStart;
import com.tridium.nrio.messages.WriteIoMessage;
import com.tridium.nrio.messages.WriteOutputConfigMessage;
import com.tridium.nrio.points.BNrio16Points;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrioPointDeviceExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioVoltageOutputProxyExt;
import com.tridium.nrio.points.BUiProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ByteArrayUtil;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNrio16Module models a 4-Ao, 8-Ui, 5-Do module.
 */
public class BNrio16Module extends BNrioDevice {

    ///////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////

    /**
     * Slot for the deviceType property.
     */
    public static final Property deviceType = newProperty(1, BNrioDeviceTypeEnum.io16, null);

    /**
     * Slot for the outputDefaultValues property.
     * The outputDefaultValues for each 4 Voltage/Current Analog outputs,
     * and 5 Isolated Digital Switches
     */
    public static final Property outputDefaultValues = newProperty(0, new BOutputDefaultValues(), null);
    public BComponent getOutputDefaultValues() { return (BComponent)get(outputDefaultValues); }
    public void setOutputDefaultValues(BComponent v) { set(outputDefaultValues, v, null); }

    /**
     * Slot for the Points used with the 16 IO Module
     */
    public static final Property points = newProperty(0, new BNrio16Points(), null);
    public BNrioPointDeviceExt getPoints() { return (BNrioPointDeviceExt)get(points); }
    public void setPoints(BNrioPointDeviceExt v) { set(points, v, null); }

    ///////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////

    /**
     * Slot for the ioStatus property.
     * The ioStatus of this points device
     */
    public static final Property ioStatus = newProperty(0, new BNrio16Status(), null);
    public BStruct getIoStatus() { return (BStruct)get(ioStatus); }
    public void setIoStatus(BStruct v) { set(ioStatus, v, null); }

    ////////////////////////////////////////////////////////////////
    // Actions
    ////////////////////////////////////////////////////////////////

    public static final Action writeConfig = newAction(20, null);
    public void writeConfig() { invoke(writeConfig, null, null); }

    public static final Action writeIo = newAction(4, null);
    /**
     * Runs doWriteIo, which only sets forceWrite, so the next doWriteIoValues call sends the frame
     * even if nothing changed.
     */
    public void writeIo() { invoke(writeIo, null, null); }

    public static final Action clearTotals = newAction(0, null);
    /**
     * Delegates to the BNrio16Status held in ioStatus.
     */
    public void clearTotals() { invoke(clearTotals, null, null); }

    public static final Action readScaleOffset = newAction(20, null);
    /**
     * Returns the calibration component built by doReadScaleOffset, or null when the module
     * answers with a nonzero status.
     */
    public BComponent readScaleOffset() { return ((BComponent)(invoke(readScaleOffset, null, null))); }

    /**
     * Write the the outputDefaultValues to this Nr-16IO Module
     */
    public static final Action writeOutputDefaultInfo = newAction(20, null);
    public void writeOutputDefaultInfo() { invoke(writeOutputDefaultInfo, null, null); }

    /**
     * Read the outputDefaultValues from this Nr-16IO Module
     */
    public static final Action readOutputDefaultInfo = newAction(20, null);
    /**
     * Returns the BOutputDefaultValues parsed from the module, or null on a nonzero status or an
     * exception.
     */
    public BComponent readOutputDefaultInfo() { return ((BComponent)(invoke(readOutputDefaultInfo, null, null))); }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNrio16Module.class);

    ///////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////

    @Override
    public IFuture post(Action action, BValue value, Context cx) {
        // Each of these four actions does at least one network round trip, so they are wrapped in
        // an Invocation and handed to postAsync instead of the superclass dispatch; every other
        // action takes the inherited path.
        if (action.equals(writeConfig) ||
                action.equals(readScaleOffset) ||
                action.equals(writeOutputDefaultInfo) ||
                action.equals(readOutputDefaultInfo))
            return postAsync(new Invocation(this, action, value, cx));
        return super.post(action, value, cx);
    }

    /**
     * Posts writeConfig with a caller-supplied argument through the same asynchronous path that
     * post uses.
     */
    protected IFuture postWriteConfig(BValue value, Context cx) {
        return postAsync(new Invocation(this, writeConfig, value, cx));
    }

    public void started()
            throws Exception {
        super.started();

        // Before steady state the installed version may not be settled yet; in that case
        // atSteadyState performs this call later.
        if (Sys.atSteadyState())
            initDefaultValueSupport();

        // Only a module with address 0, which has not been given an address, triggers a discovery
        // job, and only when its network is an M2M IO network.
        if (getAddress() != 0)
            return;

        BDeviceNetwork network = getNetwork();
        if (network != null && (network instanceof BM2mIoNetwork))
            ((BM2mIoNetwork)network).doSubmitDeviceDiscoveryJob();
    }

    /**
     * React to changes of the output defaults, the status and the installed version.
     */
    public void changed(Property p, Context c)
    {
        super.changed(p, c);
        // Returns while the component is not running or while its properties are being decoded, so
        // loading the station does not start network writes.
        if (!isRunning() || (c != null && c.equals(Context.decoding))) return;

        // Any edit to the output defaults goes through postWriteOutputDefaults, which debounces it
        // into a single write five seconds later.
        if (p.equals(BNrio16Module.outputDefaultValues))
        {
            postWriteOutputDefaults();
        }
        else if (p.equals(status))
        {
            // While down or disabled, every byte of lastWriteData is inverted (0x3C becomes 0xC3),
            // so on recovery the unchanged current frame still compares as different, and
            // forceWrite is set as well.
            if (isDown() || isDisabled())
            {
                forceWrite = true;
                for (int i = 0; i < lastWriteData.length; i++)
                    lastWriteData[i] = (byte) ~lastWriteData[i];
            }
            else
            {
                //Device is no longer down and is time to synchronize defaultValues
                postWriteOutputDefaults();
            }
        }
        else if (p.equals(installedVersion))
            initDefaultValueSupport();

    }

    /**
     * Get the installed version number and set the defaultOutputSupport flag
     * accordingly. Then hide the outputDefaultValues property if it is not
     * supported.
     */
    public void initDefaultValueSupport()
    {
        // A version of 0 means the string was missing or unparsable, and the support flag and
        // property flags are then left as they are.
        float version = 0; //give it an initial value for exception handling
        try
        {
            // For example "1.36" gives 1.36, which is supported; "1.2" is not supported; null or
            // "1.4.2" throws, is swallowed, and leaves 0.
            version = Float.parseFloat(getInstalledVersion());
        }
        catch (Exception e) {}

        if (version != 0)
        {
            boolean supported = false;
            if (version >= 1.35f)
                supported = true;

            // Bit 4 of the property flags is what shows or hides outputDefaultValues: it is
            // cleared for firmware 1.35 or newer and set for older firmware.
            setDefaultOutputSupport(supported);

            // show or hide outputDefaultValues subcomponent
            if (isDefaultOutputSupport()) //if it should be shown, unhide it from the user
                setFlags(outputDefaultValues, getFlags(outputDefaultValues) & ~4);
            else
                setFlags(outputDefaultValues, getFlags(outputDefaultValues) | 4);
        }
    }

////////////////////////////////////////////////////////////////
// Device commands
////////////////////////////////////////////////////////////////

    public BComponent doReadScaleOffset() {
        // Sends the request and waits for the reply; at trace level both frames are logged in hex.
        BNrioNetwork network = ((BNrioNetwork) getNetwork());
        ReadScaleOffsetMessage msg = new ReadScaleOffsetMessage(getAddress());
        NrioMessage response = network.sendNrioMessage(msg);

        if (getConfigLog().isTraceOn())
        {
            byte[] reqBytes = msg.getByteArray();
            getConfigLog().trace(getName() + " request: " + ByteArrayUtil.toHexString(reqBytes, 0, reqBytes.length));
            byte[] respBytes = response.getByteArray();
            getConfigLog().trace(getName() + " response: " + ByteArrayUtil.toHexString(respBytes, 0, respBytes.length));
        }

        // A nonzero status returns null, and spy prints an empty calibration section in that case.
        if (response.getStatus() != 0)
            return null;

        // The reply data is read as 56 consecutive ints, a scale then an offset per channel: eight
        // pairs for each of three universal-input groups, then four pairs for the analog outputs,
        // stored as properties in that order.
        BComponent s = new BComponent();
        byte[] data = response.getData();
        NrioInputStream is = new NrioInputStream(data);

        // Channel numbers in the property names are 1-based, for example uiResitive1scale and
        // uiResitive1offset come first.
        for(int i=1; i < 9; i++)
        {
            s.add("uiResitive" + i + "scale", BInteger.make(is.readInt()));
            s.add("uiResitive" + i + "offset", BInteger.make(is.readInt()));
        }

        for(int i=1; i < 9; i++)
        {
            s.add("uiPlat" + i + "scale", BInteger.make(is.readInt()));
            s.add("uiPlat" + i + "offset", BInteger.make(is.readInt()));
        }

        for(int i=1; i < 9; i++)
        {
            s.add("uiVolts" + i + "scale", BInteger.make(is.readInt()));
            s.add("uiVolts" + i + "offset", BInteger.make(is.readInt()));
        }

        // Four pairs, one per analog output, matching NUM_AOS.
        for(int i=1; i < 5; i++)
        {
            s.add("aoVolts" + i + "scale", BInteger.make(is.readInt()));
            s.add("aoVolts" + i + "offset", BInteger.make(is.readInt()));
        }

        return s;
    }

    public void doClearTotals() {
        ((BNrio16Status) getIoStatus()).doClearTotals();
    }

    /**
     * Skips the write while disabled, down, or while the inherited firstPing is still pending;
     * sendWriteConfig itself has no such guard.
     */
    public void doWriteConfig() {
        if(isDisabled() || isDown() || firstPing)
            return;
        sendWriteConfig();
    }

    /**
     * Sends the four uiConfig bytes as they are and returns the module's status, where 0 is
     * success.
     */
    public int sendWriteConfig()
    {
        BNrioNetwork network = ((BNrioNetwork) getNetwork());
        NrIo16WriteConfigMessage msg = new NrIo16WriteConfigMessage(getAddress(),
                getUiConfigBytes());
        NrioMessage response = network.sendNrioMessage(msg);

        if (getConfigLog().isTraceOn())
        {
            byte[] reqBytes = msg.getByteArray();
            getConfigLog().trace(getName() + " request: " + ByteArrayUtil.toHexString(reqBytes, 0, reqBytes.length));
            byte[] respBytes = response.getByteArray();
            getConfigLog().trace(getName() + " response: " + ByteArrayUtil.toHexString(respBytes, 0, respBytes.length));
        }

        return response.getStatus();
    }

    public boolean isWriteOutputDefaultsInProgress() {return isWriteDefaultOutputInProcess;}

    /**
     * Write the default values to the module.
     * Polling of this module is disabled while the write is in progress
     * and enabled again afterwards.
     */
    public void doWriteOutputDefaultInfo()
    {
        // A down or disabled device is skipped here; changed() posts the write again once the
        // status recovers.
        if (isDisabled() || isDown()) return;

        try {
            if(!isDefaultOutputSupport())
                return;
            getConfigLog().trace("" + getName() + ": writeOutputDefaults");
            BNrioNetwork network = ((BNrioNetwork) getNetwork());

            //Disable polling from this device. We only want this write message
            // to pass through the network
            doDisablePolling();
            setFirstPing(false);

            // While this flag is true, doWriteIoValues refuses to send IO frames, so outputs and
            // default maps are not written at once.
            isWriteDefaultOutputInProcess = true;
            NrioMessage mPri;

            //Tell the module that the output failsafe maps are about to be written
            WriteIOStateMapStart msgStart = new WriteIOStateMapStart(getAddress());
            mPri = network.sendNrioMessage(msgStart);

            if (getConfigLog().isTraceOn())
            {
                byte[] reqBytes = msgStart.getByteArray();
                getConfigLog().trace(getName() + " request: " + ByteArrayUtil.toHexString(reqBytes, 0, reqBytes.length));
                byte[] respBytes = mPri.getByteArray();
                getConfigLog().trace(getName() + " response: " + ByteArrayUtil.toHexString(respBytes, 0, respBytes.length));
            }

            if (mPri.getStatus() != 0)
                getConfigLog().trace("WriteIOStateMapStart pri response error: " + mPri.getStatus());

            // get the current output failsafe config values
            BOutputFailsafeConfig oc = network.getOutputFailsafeConfig();
            // setup the WriteOutputConfigMessage with the output failsafe config and default values
            WriteOutputConfigMessage msgOut = new WriteOutputConfigMessage(
                    getAddress(),
                    oc.getStartupTimeout(),
                    oc.getCommLossTimeout(),
                    (BIOutputDefaultValues) getOutputDefaultValues(),
                    (true));
            mPri = network.sendNrioMessage(msgOut);

            if (getConfigLog().isTraceOn())
            {
                byte[] reqBytes = msgOut.getByteArray();
                getConfigLog().trace(getName() + " request: " + ByteArrayUtil.toHexString(reqBytes, 0, reqBytes.length));
                byte[] respBytes = mPri.getByteArray();
                getConfigLog().trace(getName() + " response: " + ByteArrayUtil.toHexString(respBytes, 0, respBytes.length));
            }

            if (mPri.getStatus() != 0)
                getConfigLog().trace("WriteOutputConfigMessage primary response error: " + mPri.getStatus());

            // Polling is re-enabled both here and in the catch block, so a failure part way
            // through does not leave the device unpolled.
            doEnablePolling();
        }
        catch (Exception ex)
        {
            getConfigLog().trace("doWriteOutputDefaultInfo caught exception: " + ex);
            ex.printStackTrace();
            doEnablePolling();
        }
        // The in-progress flag is cleared after either path, which lets doWriteIoValues send
        // again.
        isWriteDefaultOutputInProcess = false;
    }

    /**
     * Read the default outputs from the Nr16 Module
     */
    public BComponent doReadOutputDefaultInfo() {
        try {
            BNrioNetwork network = (BNrioNetwork) getNetwork();
            ReadDefaultOutputStateMessage requestMsg = new ReadDefaultOutputStateMessage(getAddress());
            NrioMessage response = network.sendNrioMessage(requestMsg);

            if (getConfigLog().isTraceOn())
            {
                byte[] reqBytes = requestMsg.getByteArray();
                getConfigLog().trace(getName() + " request: " + ByteArrayUtil.toHexString(reqBytes, 0, reqBytes.length));
                byte[] respBytes = response.getByteArray();
                getConfigLog().trace(getName() + " response: " + ByteArrayUtil.toHexString(respBytes, 0, respBytes.length));
            }

            if (response.getStatus() != 0)
                return null;

            // The raw reply data is parsed into a new BOutputDefaultValues.
            return BOutputDefaultValues.makeFromBytes(response.getData());
        }
        catch (Exception ex)
        {
            getConfigLog().trace("doReadOutputDefaultInfo caught exception: " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Every section below does live network reads (info memory, scale/offset, default outputs), so
     * viewing this page produces bus traffic.
     */
    public void spy(SpyWriter out) throws Exception
    {
        super.spy(out);

        // Info memory is read only for a module that is not a dual module.
        if (!isDualModule())
        {
            BComponent infMem = doReadInfoMemory();
            out.startProps("CPU Info Memory");
            Property[] props = infMem.getPropertiesArray();
            Property p;
            for(int i=0; i < props.length; i++)
            {
                p = props[i];
                out.prop(p.getName(), infMem.get(p));
            }
            out.endProps();
        }

        out.startProps("Output Write Values");
        // For example wrDoValue 5 prints "0b101", meaning outputs 1 and 3 are requested on.
        out.prop("wrDoValue", "0b" + Integer.toBinaryString(wrDoValue));
        for(int i=0; i < wrAoValue.length; i++)
        {
            // All four analog values are printed under the same name, in channel order.
            out.prop("wrAoValue", "0x" + Integer.toHexString(wrAoValue[i]));
        }
        out.endProps();

        BComponent calibration = doReadScaleOffset();
        out.startProps("Calibration Info");
        if (calibration != null)
        {
            Property[] props = calibration.getPropertiesArray();
            for(int i=0; i < props.length; i++)
            {
                out.prop(props[i].getName(), calibration.get(props[i]));
            }
        }
        out.endProps();

        // When the default-value read fails, this last section is left out completely.
        BComponent defaults = doReadOutputDefaultInfo();
        if (defaults == null)
            return;

        out.startProps("Output Default Value Info");


        Property[] props = defaults.getPropertiesArray();
        for(int i=0; i < props.length; i++)
        {
            out.prop(props[i].getName(), defaults.get(props[i]));
        }
        out.endProps();
    }

    /**
     * Returns an empty component on a nonzero status; an exception returns whatever properties
     * were added before it was thrown.
     */
    public BComponent doReadInfoMemory()
    {
        BNrioNetwork network = ((BNrioNetwork) getNetwork());
        NrioMessage response;
        BComponent s = new BComponent();
        try {
            ReadInfoMemoryMessage msg = new ReadInfoMemoryMessage(getAddress());
            response = network.sendNrioMessage(msg);
            if(response.getStatus() != 0)
                return s;
            byte[] data = response.getData();
            // Each byte is masked with 0xff to give an unsigned 0 to 255 count, for example byte
            // -1 becomes 255; bytes 6 to 8 are not mapped.
            s.add("nodeAddr", BInteger.make(0x0ff&data[0]));
            s.add("numMsgsOurAddr", BInteger.make(0x0ff&data[1]));
            s.add("numMsgsRcvd", BInteger.make(0x0ff&data[2]));
            s.add("numBadMsgsRcvd", BInteger.make(0x0ff&data[3]));
            s.add("numMsgsTransmitted", BInteger.make(0x0ff&data[4]));
            s.add("numIOStatusCrcErrors", BInteger.make(0x0ff&data[5]));
            s.add("num485ResetsOnRcv", BInteger.make(0x0ff&data[9]));
            s.add("lastResetState", BInteger.make(0x0ff&data[10]));
        }
        catch(Exception e)
        {
            // A reply too short for index 10 ends here, and the partly filled component is still
            // returned.
            network.getLog().message(getName() + ": doReadInfoMemory caught exception: " + e);
        }
        return s;
    }

    /**
     * This will only be called when the module connection is enabled. If we
     * are currently Down then outputDefaultValues should not be sent. They
     * will be sent when the module status is not down via "changed"
     */
    public void postWriteOutputDefaults()
    {
        // Only called when the module connection is enabled; down, disabled or unsupported
        // firmware means nothing is scheduled.
        if (isDisabled() || isDown() || !isDefaultOutputSupport())
            return;

        getConfigLog().trace("" + getName() + ": writeOutputDefaults posted: will write in 5 seconds");

        // Cancelling the earlier ticket debounces the write: three edits within five seconds
        // produce one write, five seconds after the last edit.
        if (wrOutputConfigTicket != null)
            wrOutputConfigTicket.cancel();
        // The clock later invokes the writeOutputDefaultInfo action on this component, which
        // reaches doWriteOutputDefaultInfo.
        wrOutputConfigTicket = Clock.schedule(this, BRelTime.makeSeconds(5), writeOutputDefaultInfo, null);
    }

    /**
     * Check the passed point for conflicts against the device's
     * points (BNrio16ProxyExt ONLY).
     *
     * @param selectedPnt point to check
     * @return the first enabled point of the same kind and instance, or null
     */
    public BControlPoint checkForProxyExtConflicts(BControlPoint selectedPnt)
    {
        // Every point under this device is assumed to carry a BNrio16ProxyExt; any other proxy ext
        // would throw ClassCastException at these casts.
        BNrio16ProxyExt selectedProxyExt = (BNrio16ProxyExt) selectedPnt.getProxyExt();
        BControlPoint[] devicePnts = getPoints().getPoints();
        for (int i = 0; i < devicePnts.length; i++)
        {
            // The selected point itself is skipped, and disabled points never conflict.
            if (!devicePnts[i].equals(selectedPnt))
            {
                BNrio16ProxyExt testProxyExt = (BNrio16ProxyExt) devicePnts[i].getProxyExt();
                if (testProxyExt.getEnabled())
                {
                    boolean sameInstance = false;
                    if (testProxyExt.getInstance() == selectedProxyExt.getInstance())
                        sameInstance = true;

                    // A conflict needs both the same instance and the same kind, so universal
                    // input 3 and voltage output 3 do not clash.
                    if (testProxyExt instanceof BUiProxyExt && selectedProxyExt instanceof BUiProxyExt && sameInstance)
                        return devicePnts[i];
                    if (testProxyExt instanceof BNrioVoltageOutputProxyExt && selectedProxyExt instanceof BNrioVoltageOutputProxyExt && sameInstance)
                        return devicePnts[i];
                    if (testProxyExt instanceof BNrioRelayOutputProxyExt && selectedProxyExt instanceof BNrioRelayOutputProxyExt && sameInstance)
                        return devicePnts[i];
                }
            }
        }
        // null means no enabled point of the same kind uses this instance.
        return null;
    }

    /**
     * Fills the last-written frame with 0xff bytes.
     */
    public void initLastWrite()
    {
        for(int i = 0; i < lastWriteData.length; i++)
            lastWriteData[i] = (byte)0xff;
    }

    ////////////////////////////////////////////////////////////////
    // Write Operations
    ////////////////////////////////////////////////////////////////

    public int setAoValue(int chNum, int value) {
        // Valid channels are 1 to 4; returns 0 when the value is stored and 1 when the channel is
        // out of range. The value is stored unclamped, and getAoRawValue clamps it later.
        if(chNum > 0 && chNum <= NUM_AOS)
        {
            wrAoValue[chNum-1] = value;
            return 0;
        }
        return 1;
    }

    /**
     * Channel n maps to bit n-1, for example channel 3 gives mask 0b100; only bits 0 to 7 reach
     * the frame, because getIoData casts wrDoValue to a byte.
     */
    public int setDoValue(boolean value, int chNum) {
        if(chNum <= 0)
            return 1;

        int mask = 1 << (chNum - 1);
        setWrDoValue(value, mask);

        return 0;
    }

    /**
     * Synchronized so that read-modify-write updates from concurrent callers do not lose each
     * other's bits.
     */
    public synchronized void setWrDoValue(boolean value, int mask) {
        if(value)
            wrDoValue |= mask;
        else
            wrDoValue &= ~mask;
    }

    public int doWriteDoValues() {return doWriteIoValues();}

    ////////////////////////////////////////////////////////////////
    // DynamicPoint & ProxyExt Operations
    ////////////////////////////////////////////////////////////////

    public void atSteadyState() {
        // Runs once the station is steady: decides default-output support and forces the next IO
        // write.
        initDefaultValueSupport();
        forceWrite = true;
    }

    public void doWriteIo() {forceWrite = true;}

    public int doWriteIoValues()
    {
        // Returns 0, the same as success, without sending while down, in fault or disabled.
        if (isDown() || isFault() || isDisabled())
            return 0;

        BNrioNetwork network = ((BNrioNetwork) getNetwork());

        //write if forced, otherwise only when the io data has changed.
        byte[] data = getIoData();
        // Unless forced, a frame byte-for-byte equal to the last acknowledged one is not sent.
        if(!forceWrite && !hasWrDataChanged(data))
            return 0;

        // Returns before forceWrite is cleared, so a forced write is kept and retried after the
        // default-value write finishes.
        if (isWriteDefaultOutputInProcess)
        {
            getConfigLog().trace(getAddress() + ": WriteOutputDefaultsInProgress blocking nrio msgType: 0x9");
            return 0;
        }

        NrioMessage response;
        // Cleared before sending; if the send fails, lastWriteData is not updated, so changed data
        // still compares as different on the next call.
        forceWrite = false;
        WriteIoMessage msg = new WriteIoMessage(getAddress(), getIoData());
        response = network.sendNrioMessage(msg);
        if (getWrIoLog().isTraceOn())
        {
            byte[] reqBytes = msg.getByteArray();
            getWrIoLog().trace(getName() + " request: " + ByteArrayUtil.toHexString(reqBytes, 0, reqBytes.length));
            if (response != null)
            {
                byte[] respBytes = response.getByteArray();
                getWrIoLog().trace(getName() + " response: " + ByteArrayUtil.toHexString(respBytes, 0, respBytes.length));
            }
        }

        // Only a zero status records the frame as written and, once the first ping has passed,
        // counts as a successful ping.
        if (response != null && response.getStatus() == 0)
        {
            if (!getFirstPing())
                pingOk();
            for(int i = 0; i < lastWriteData.length; i++)
                lastWriteData[i] = data[i];
        }
        // -1 means no response object came back; otherwise the module's status is returned.
        return response != null ? response.getStatus() : -1;
    }

    ////////////////////////////////////////////////////////////////
    // Implementation Methods
    ////////////////////////////////////////////////////////////////

    public BOrd[] getUsedRelayArray()
    {
        return getUsedRelayArray(8);
    }

    public BOrd[] getUsedDiArray()
    {
        return getUsedDiArray(2);
    }

    public BOrd[] getUsedSdiArray()
    {
        return getUsedSdiArray(8);
    }

    public void updateProxyValues() {
        byte[] data = ((BINrioIoStatus) getIoStatus()).copyBytes();

        // Status data shorter than 12 bytes is ignored, and the dynamic points are not refreshed.
        if (data.length < 12)
            return;

        NrioMessage message = new NrioMessage();
        message.decodeFromBytes(data, data.length);

        ((BNrio16Points) getPoints()).setDynamicPoints();
    }

    ////////////////////////////////////////////////////////////////
    // other methods
    ////////////////////////////////////////////////////////////////

    @Override
    public String toString(Context cx) {
        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }

    ///////////////////////////////////////////////////////////////
    // API
    ///////////////////////////////////////////////////////////////

    protected static final int NUM_AOS = 4;
    /**
     * Channel counts for the analog outputs, universal inputs and digital outputs.
     */
    protected static final int NUM_UIS = 8;
    protected static final int NUM_DOS = 5;

    /**
     * Set the UI config to the specified address and value
     *
     * @param ui Input address
     * @param value Nibble value field
     */
    public void setUiConfig(int ui, int value) {
        // Two inputs share each byte, the odd-numbered one in the high nibble. For example ui 3
        // with value 5 gives uiConfig[1] = (0x11 & 0x0f) | 0x50 = 0x51. A ui outside 1 to 8
        // changes nothing, but writeConfig still runs.
        switch(ui - 1) {
            case 0:
                uiConfig[0] = (byte)((uiConfig[0] & 0x0f) | ((value & 0x0f)<<4));
                break;
            case 1:
                uiConfig[0] = (byte)((uiConfig[0] & 0xf0) | (value & 0x0f));
                break;
            case 2:
                uiConfig[1] = (byte)((uiConfig[1] & 0x0f) | ((value & 0x0f)<<4));
                break;
            case 3:
                uiConfig[1] = (byte)((uiConfig[1] & 0xf0) | (value & 0x0f));
                break;
            case 4:
                uiConfig[2] = (byte)((uiConfig[2] & 0x0f) | ((value & 0x0f)<<4));
                break;
            case 5:
                uiConfig[2] = (byte)((uiConfig[2] & 0xf0) | (value & 0x0f));
                break;
            case 6:
                uiConfig[3] = (byte)((uiConfig[3] & 0x0f) | ((value & 0x0f)<<4));
                break;
            case 7:
                uiConfig[3] = (byte)((uiConfig[3] & 0xf0) | (value & 0x0f));
                break;
        }
        // While running, the whole 4-byte configuration is sent again after every single change.
        if (isRunning()) writeConfig();
    }

    /**
     * Returns the live array rather than a copy, so changing it changes what the next config write
     * sends.
     */
    public byte[] getUiConfigBytes() {return uiConfig;}

    /*
     * Build the io write data:
     * byte 0 holds the digital output bits, bytes 1-6 hold the four
     * 12-bit analog output values packed two per three bytes.
     */
    public byte[] getIoData() {
        // Analog outputs 1 and 2 share bytes 1 to 3, and outputs 3 and 4 share bytes 4 to 6. For
        // example AO1 = 0xABC and AO2 = 0x123 give byte1 = 0xAB, byte2 = 0xC0 | 0x1 = 0xC1, byte3
        // = 0x23.
        byte ioData[] = new byte[7];
        ioData[0] = (byte)wrDoValue;
        int analogOut;

        for (int i = 0; i < NUM_AOS; i++)
        {
            switch(i)
            {
                case 0:
                    analogOut = getAoRawValue(i);
                    ioData[1] = (byte)(0xff & (analogOut >> 4));
                    ioData[2] = (byte)((0x0f & analogOut) << 4);
                    break;
                case 1:
                    analogOut = getAoRawValue(i);
                    ioData[2] |= (byte)(0x0f & (analogOut >> 8));
                    ioData[3] = (byte)(analogOut & 0xff);
                    break;
                case 2:
                    analogOut = getAoRawValue(i);
                    ioData[4] = (byte)(0xff & (analogOut >> 4));
                    ioData[5] = (byte)((0x0f & analogOut) << 4);
                    break;
                case 3:
                    analogOut = getAoRawValue(i);
                    ioData[5] |= (byte)(0x0f & (analogOut >> 8));
                    ioData[6] = (byte)(analogOut & 0xff);
                    break;
            }
        }
        return ioData;
    }

    ////////////////////////////////////////////////////////////////
    // Implentation Methods/Objects
    ////////////////////////////////////////////////////////////////

    private final int getAoRawValue(int index)
    {
        // Clamps the requested value to the 12-bit range, for example 5000 becomes 4095 and -10
        // becomes 0.
        int analogOut = wrAoValue[index];
        if (analogOut > 4095) //clamp to 12 bits
            analogOut = 4095;
        if (analogOut < 0)
            analogOut = 0;
        return analogOut;
    }

    private final boolean hasWrDataChanged(byte[] data) {
        // A length mismatch counts as a change.
        if(data.length != lastWriteData.length)
            return true;
        for(int i = 0; i < data.length; i++)
            if(data[i] != lastWriteData[i])
                return true;
        return false;
    }

    public Log getConfigLog() {
        // The log name comes from the network name, for example a network named net1 logs to
        // "net1.config".
        return Log.getLog(getNetwork().getName() + ".config");
    }

    public Log getWrIoLog() {
        return Log.getLog(getNetwork().getName() + ".wrIo");
    }

    /**
     * Bit n-1 holds the requested state of digital output n.
     */
    private int wrDoValue;  // holds the state of the digital outputs as bits
    /**
     * Requested analog values by index 0 to 3, unclamped until getIoData builds the frame.
     */
    private int[] wrAoValue;
    /**
     * The last 7-byte frame the module accepted with status 0, compared against in
     * hasWrDataChanged.
     */
    private byte[] lastWriteData;
    /**
     * Four bytes, two 4-bit input configurations per byte, sent as they are by sendWriteConfig.
     */
    private byte[] uiConfig;
    protected boolean defaultOutputSupport;
    /**
     * When true, the next doWriteIoValues call sends even an unchanged frame; it is cleared only
     * when a send is actually attempted.
     */
    protected boolean forceWrite;
    protected boolean isWriteDefaultOutputInProcess;
    /**
     * Pending delayed default-value write; it is replaced on each postWriteOutputDefaults call.
     */
    private Clock.Ticket wrOutputConfigTicket;

    public boolean isDefaultOutputSupport() {return defaultOutputSupport;}

    public void setDefaultOutputSupport(boolean defaultOutputSupport) {this.defaultOutputSupport = defaultOutputSupport;}

    protected static byte[] NO_DATA = new byte[0];

    ///////////////////////////////////////////////////////////////
    // Utils
    ///////////////////////////////////////////////////////////////

    private final void initFields() {
        // forceWrite starts true so the first IO write always goes out; lastWriteData starts as
        // seven zero bytes; each uiConfig nibble starts at 1 for all eight inputs.
        wrDoValue = 0;
        wrAoValue = new int[NUM_AOS];
        lastWriteData = new byte[7];
        uiConfig = new byte[]{0x11, 0x11, 0x11, 0x11};
        defaultOutputSupport = false;
        forceWrite = true;
        isWriteDefaultOutputInProcess = false;
    }

    ///////////////////////////////////////////////////////////////
    // Object
    ///////////////////////////////////////////////////////////////

    public BNrio16Module() {
        // All mutable state is set up here, before any property callbacks can run.
        initFields();
    }
}
