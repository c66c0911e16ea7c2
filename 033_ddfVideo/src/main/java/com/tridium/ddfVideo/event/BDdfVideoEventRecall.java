package com.tridium.ddfVideo.event;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.identify.BDdfDeviceId;
import com.tridium.ddfVideo.DdfVideoLexicon;
import com.tridium.ddfVideo.comm.req.BDdfRefreshEventsReq;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BRetrieveTopicEvent;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.event.BVideoEventRecall;

import javax.baja.license.LicenseException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * BDdfVideoEventRecall retrieves video events from a DDF device.
 *
 **/
@NiagaraType
@NiagaraProperty(
    name = "requestType",
    type = "baja:TypeSpec",
    defaultValue = "baja:TypeSpec.NULL",
    flags = Flags.READONLY
)
public class BDdfVideoEventRecall extends BVideoEventRecall  {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.event.BDdfVideoEventRecall(2456899353)1.0$ @*/

  //region Property "requestType"

  /**
   * Slot for the {@code requestType} property.
   * @see #getRequestType
   * @see #setRequestType
   */
  public static final Property requestType = newProperty(Flags.READONLY, BTypeSpec.NULL, null);

  /**
   * Get the {@code requestType} property.
   * @see #requestType
   */
  public BTypeSpec getRequestType() { return (BTypeSpec)get(requestType); }

  /**
   * Set the {@code requestType} property.
   * @see #requestType
   */
  public void setRequestType(BTypeSpec v) { set(requestType, v, null); }

  //endregion Property "requestType"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoEventRecall.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

    public BDdfVideoEventRecall() { }
    public BDdfVideoEventRecall(Type eventReqType) {
        setRequestType(BTypeSpec.make(eventReqType));
    }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

    /**
     * Performs the communication to refresh the events in the proxy event extensions.
     */
    public void doRetrieveEvents(BRetrieveActionParam retrieveActionParam) {
        BDdfRefreshEventsReq req = makeRefreshRequest(retrieveActionParam);
        // A null request has already been logged, so the retrieve is skipped quietly.
        if (req != null) {
            getDdfDevice().getDdfCommunicator().communicate(req);
        }
    }


    /**
     * Return a request for retrieving events from the connected DDF device
     * based on the type specified in the "requestType" slot.  This
     * method can return null if a valid request can not be created and it
     * is best handled outside of the control of this method.
     * This method is called from {@link #doRetrieveEvents}.
     *
     * @param param BRetrieveActionParam the retrieve action parameters.
     */
    protected BDdfRefreshEventsReq makeRefreshRequest(BRetrieveActionParam param) {
        Type reqType = getRefreshRequestType();
        if (reqType == null) {
            // If no device ancestor exists, getDdfDevice returns null and this line throws.
            getDdfDevice().getDdfCommunicator().getLog().error(
                DdfVideoLexicon.EventRecall.DRIVER_MUST_SPECIFY_VIDEO_REQUEST_TYPE +
                    "[" + getSlotPath() + "]");
            // A missing type is logged and not thrown, so the action does not fail.
            return null;
        } else if (reqType.is(BDdfRefreshEventsReq.TYPE)) {
            BDdfRefreshEventsReq req = (BDdfRefreshEventsReq) reqType.getInstance();
            req.setRetrieveActionParam(param);
            BDdfDevice device = getDdfDevice();
            // Without a device the request has no device ID.
            if (device != null) {
                BDdfDeviceId dev = (BDdfDeviceId)device.getDeviceId();
                req.setDeviceId((BDdfDeviceId)dev.newCopy());
            }
            // The request keeps this recall so that retrieveOk or retrieveFailed can be called
            // back.
            req.setEventRecall(this);
            return req;
        } else {
            // A type that is not a refresh request is logged with the same message as a missing
            // type.
            getDdfDevice().getDdfCommunicator().getLog().error(
                DdfVideoLexicon.EventRecall.DRIVER_MUST_SPECIFY_VIDEO_REQUEST_TYPE +
                    "[" + getSlotPath() + "]");
        }
        return null;
    }

    /**
     * Get the type used to instantiate a refresh event request.
     * @return null if no request type is specified.
     */
    protected Type getRefreshRequestType() {
        BTypeSpec refreshReqSpec = getRequestType();
        // NULL means no type has been configured, for example after the no-argument constructor,
        // and it maps to null.
        if (!refreshReqSpec.equals(BTypeSpec.NULL)) {
            return refreshReqSpec.getResolvedType();
        }
        return null;
    }

////////////////////////////////////////////////////////////////
// Start & Stop
////////////////////////////////////////////////////////////////

    /***************************************************************
     * started for video event recall starter
     ***************************************************************/
    public final void started()
        throws Exception
    {
        try {
            // Make sure we have a valid license.
            Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
            videoEventRecallStarted();
        } catch (LicenseException e) {
            // A license failure marks the device config as fatal but still lets super.started run,
            // unlike the proxy extension, which throws.
            getDdfDevice().configFatal(e.toString());
        }
        super.started();
    }

    /***************************************************************
     * Subclasses can override this method instead of "started"
     *
     * Default implementation does nothing.
     ***************************************************************/
    public void videoEventRecallStarted()
        throws Exception
    {
    }


////////////////////////////////////////////////////////////////
// local utilities
////////////////////////////////////////////////////////////////

    /**
     * Get the device to which this recall is connected.
     */
    public BDdfDevice getDdfDevice() {
        // The device is cached on first lookup and never looked up again. A recall that is moved
        // keeps its old device, and a failed lookup is retried on the next call.
        if (device == null) {
            BComplex c = getParent();
            while (c != null) {
                if (c instanceof BDdfDevice) {
                    device = (BDdfDevice)c;
                    break;
                }
                c = c.getParent();
            }
        }
        return device;
    }

    /**
     * Fires the retrieveOk topic after the refresh request
     * has completed.
     * @param events the return array of events.
     */
    public void retrieveOk(BVideoEvent[] events, BRetrieveActionParam retrieveActionParam) {
        BRetrieveTopicEvent topicData = new BRetrieveTopicEvent();
        topicData.setRetrieveParam(retrieveActionParam);
        topicData.setEventsArray(events);
        fireRetrieveOk(topicData);
    }

    /**
     * Fires the retrieveFailed topic after the refresh request
     * has failed.
     * @param faultText text describing the reason for the failure.
     */
    public void retrieveFailed(String faultText, BRetrieveActionParam retrieveActionParam) {
        // The fault text is stored on the caller's parameter object, which is then fired as the
        // topic payload.
        retrieveActionParam.setFaultCause(BFormat.make(faultText));
        fireRetrieveFailed(retrieveActionParam);
    }

////////////////////////////////////////////////////////////////
// local fields
////////////////////////////////////////////////////////////////

    protected BDdfDevice device;
}
