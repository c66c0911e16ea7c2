package com.tridium.ak255.point;

import com.tridium.ak255.Ak255MessageConst;
import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.BAk255PointDeviceExt;
import com.tridium.ak255.comm.req.BAk255WriteRelayRequest;
import com.tridium.ak255.identify.BAk255PointId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ak255.identify.BAk255WriteParams;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.point.BDdfProxyExt;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Identifies a type of proxy point on an AK255 controller.
 */
public class BAk255ProxyExt
  extends BDdfProxyExt
  implements Ak255MessageConst, BIPollable
{
  /*-
  class BAk255ProxyExt
  {
    property writeStatus = string {flags = TR | RO }
    property pollFrequency     = BPollFrequency
    property readParameters    = BAk255ReadParams    {facets   = "com.tridium.ddf.IDdfFacetConst.MGR_INCLUDE"}
    property pointId           = BAk255PointId       {flags    = HI, facets   = "com.tridium.ddf.IDdfFacetConst.MGR_INCLUDE"}
    property writeParameters   = BAk255WriteParams   {facets   = "com.tridium.ddf.IDdfFacetConst.MGR_INCLUDE"}

    action writeVal (writeValue BInteger)
  }

  +*/

/* ------------------------------------------------------------
  Property
  ------------------------------------------------------------ */

  public static final Property writeStatus = newProperty(3, "", null);

  /**
   * Transient and read-only, so the write status is never persisted and cannot be edited by the
   * user.
   */
  public String getWriteStatus()                     { return getString(writeStatus); }

  public void setWriteStatus(String v)               { setString(writeStatus, v, null); }

  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

  public BPollFrequency getPollFrequency()           { return (BPollFrequency)get(pollFrequency); }

  public void setPollFrequency(BPollFrequency v)     { set(pollFrequency, v, null); }

  public static final Property readParameters = newProperty(0, new BAk255ReadParams(), IDdfFacetConst.MGR_INCLUDE);

  public BDdfIdParams getReadParameters()            { return (BDdfIdParams)get(readParameters); }

  public void setReadParameters(BDdfIdParams v)      { set(readParameters, v, null); }

  /**
   * Hidden in the property sheet but still shown in the manager through the MGR_INCLUDE facet.
   */
  public static final Property pointId = newProperty(4, new BAk255PointId(), IDdfFacetConst.MGR_INCLUDE);

  public BDdfIdParams getPointId()                   { return (BDdfIdParams)get(pointId); }

  public void setPointId(BDdfIdParams v)             { set(pointId, v, null); }

  public static final Property writeParameters = newProperty(0, new BAk255WriteParams(), IDdfFacetConst.MGR_INCLUDE);

  public BDdfIdParams getWriteParameters()           { return (BDdfIdParams)get(writeParameters); }

  public void setWriteParameters(BDdfIdParams v)     { set(writeParameters, v, null); }

/* ------------------------------------------------------------
  Action
  ------------------------------------------------------------ */

  public static final Action writeVal = newAction(0, BInteger.make(0), null);

  public void writeVal(BInteger writeValue)          { invoke(writeVal, writeValue, null); }

/* ------------------------------------------------------------
  Type
  ------------------------------------------------------------ */

  public static final Type TYPE = Sys.loadType(BAk255ProxyExt.class);

/* ------------------------------------------------------------
  Constructor
  ------------------------------------------------------------ */

  public BAk255ProxyExt()
  {
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Binds this proxy to the AK255 point device extension, so it can only sit under that extension.
   */
  public Type getDeviceExtType()
  {
    return BAk255PointDeviceExt.TYPE;
  }

  /**
   * Toggles between the two commanded states: after a write of 2 this sends 0, otherwise it sends
   * 1, including before any write has been made.
   */
  public void doAuto() {
     int writeValue = 1;
      // a last written value of 2 switches to 0, anything else (or nothing written yet) to 1
      if (lastWriteValue!=null && lastWriteValue.getInt()==2) {
          writeValue=0;
      }
      doWriteVal(BInteger.make(writeValue));
  }

  /**
   * Only boolean writes are forwarded: true sends 2 and false sends 3. Any other status type is
   * ignored and nothing is sent.
   */
  public void doWrite(BStatusValue writeValue) {
      if ( writeValue instanceof BStatusBoolean ) {
          int value = 3;
          if (((BStatusBoolean) writeValue).getValue()) {
              value=2;
          }
          doWriteVal(BInteger.make(value));
      }
  }

  /**
   * writeVal invocations are queued on the network's asynchronous worker so the synchronous device
   * write does not block the caller. If the device or network is missing, the default post
   * handling is used instead.
   */
  public IFuture post(Action action, BValue value, Context cx)
  {
    if (action.equals(writeVal))
    {
        final BAk255Device dev = (BAk255Device)getDevice();
        if (dev != null) {
            final BAk255Network net = (BAk255Network)dev.getNetwork();
            if (net != null)
                return net.postAsync(new Invocation(this, action, value, cx));
        }
    }
    return super.post(action, value, cx);
  }

/*
  This does the actual write of a value. The IO point is addressed with the
  read parameters of this point and the request is sent synchronously to the device.

  This action method is used by both doWrite and doAuto.
*/

 public void doWriteVal(BInteger writeValue) {
    // The relay is addressed with the read parameters rather than the write parameters, so the
    // node, module and point addresses must be set there.
    BAk255ReadParams    readParams  = (BAk255ReadParams)getReadParameters();
    BAk255Device        ak255Device = (BAk255Device)getDevice();
    BAk255WriteRelayRequest    postRequest;

    if (ak255Device != null)
    {
      // Send com request to write to one of the AK255 IO points
      postRequest = new BAk255WriteRelayRequest(
                                    ak255Device,
                                    this,
                                    readParams.getIoNodeAddr(),
                                    readParams.getIoModuleAddr(),
                                    readParams.getIoPointAddr(),
                                    writeValue.getInt());
      BAk255Network network = (BAk255Network) ak255Device.getNetwork();
      if (network != null)
      {
          // values 0 and 2 are reported as an active status
          boolean on_off=false;
          // Only 0 and 2 give an active status; 1 and 3 give inactive. The status is set before
          // the request is sent, so it reflects the command even if the send fails.
          if (writeValue.getInt()==0 || writeValue.getInt()==2 )
             on_off=true;
          lastWriteStatusValue=new BStatusBoolean(on_off);
          DdfRequestUtil.communicateSync(ak255Device.getDdfCommunicator(), postRequest);
      }
    }

    // This is recorded even when there is no device or network and nothing was sent, so the next
    // doAuto still alternates from this value.
    lastWriteValue=writeValue; //used by doAuto to pick the next value

  }


/* ------------------------------------------------------------
  Fields
  ------------------------------------------------------------ */

  //stores last status value
  public BStatusValue lastWriteStatusValue;
  /**
   * This is null until the first write, which doAuto treats the same as any value other than 2.
   */
  BInteger lastWriteValue;
}
