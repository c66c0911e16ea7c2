/*
 * Abstract custom request that turns event detection on or off and reports the outcome to the
 * point that asked for it. Callers set the target state, the detection source and the camera
 * before the request is sent. The reply, late-reply, error and timeout callbacks then write an ok
 * or fail status onto that source, but only when it is a proxy extension; any other source gets no
 * feedback.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfCustomRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddfVideo.DdfVideoLexicon;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.event.BIVideoEventDetection;

import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfEventDetectionCtrlReq event detection control request.
 *
 */
public abstract class BDdfEventDetectionCtrlReq
    extends BDdfRequest
    implements BIDdfCustomRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfEventDetectionCtrlReq.class);

  ////////////////////////////////////////////////////////////////
  // IDdfRequest
  ////////////////////////////////////////////////////////////////

  public void processErrorResponse(DdfResponseException e)
  {
    // Non-proxy sources are skipped. The fail text embeds the exception's localized message, so
    // the point shows why the device rejected the request.
    if (detectionSource != null && detectionSource instanceof BProxyExt)
    {
      BProxyExt proxy = (BProxyExt) detectionSource;
      // Translate the exception into the fail status.
      proxy.writeFail(DdfVideoLexicon.EventDetectionControl.responseError(e.getLocalizedMessage()));

    }
  }

  public void processLateResponse(BIDdfResponse response)
  {
    // A late reply is handled exactly like an on-time one, so the point still ends up ok.
    processResponse(response);
  }

  public void processResponse(BIDdfResponse response)
  {
    if (detectionSource != null && detectionSource instanceof BProxyExt)
    {
      BProxyExt proxy = (BProxyExt) detectionSource;
      BStatusString statusString = new BStatusString();

      // The success text comes from the state this request asked for, not from anything read out
      // of the reply, so setDetectionEnabled must be called before sending.
      if (detectionEnabled)
      {
        statusString.setValue(DdfVideoLexicon.EventDetectionControl.eventDetectionSuccessfullyEnabled);
      }
      else
      {
        statusString.setValue(DdfVideoLexicon.EventDetectionControl.eventDetectionSuccessfullyDisabled);
      }

      proxy.writeOk(statusString);
    }
  }

  public void processTimeout()
  {
    if (detectionSource != null && detectionSource instanceof BProxyExt)
    {
      BProxyExt proxy = (BProxyExt) detectionSource;
      // A timeout writes a fixed fail message, unlike the error path, which includes the exception
      // text.
      proxy.writeFail(DdfVideoLexicon.EventDetectionControl.requestTimeOut);

    }
  }

  /**
   * Sets the enabled state for this request.
   */
  public void setDetectionEnabled(boolean enable)
  {
    detectionEnabled = enable;
  }

  /**
   * Gets the enabled state for this request.
   */
  public boolean getDetectionEnabled()
  {
    return detectionEnabled;
  }

  /**
   * Sets the detectionSource (write callback) of this request.
   */
  public void setDetectionSource(BIVideoEventDetection callback)
  {
    detectionSource = callback;
  }

  /**
   * Return the detectionSource proxy point.
   */
  public BIVideoEventDetection getDetectionSource()
  {
    return detectionSource;
  }

  /**
   * Sets the videoCamera (device) of this request.
   */
  public void setCamera(BIVideoCamera camera)
  {
    videoCamera = camera;
  }

  /**
   * Return the videoCamera (device).
   */
  public BIVideoCamera getCamera()
  {
    return videoCamera;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected boolean detectionEnabled;
  /**
   * detectionEnabled defaults to false, so a request whose state was never set reports a
   * successful disable.
   */
  protected BIVideoEventDetection detectionSource;
  protected BIVideoCamera videoCamera;

}
