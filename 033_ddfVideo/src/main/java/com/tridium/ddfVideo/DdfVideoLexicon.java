/*
 * Supplies localized message text for video driver errors and GUI labels from a single lexicon
 * built for this class. Each nested class groups one feature's lexicon keys as upper-case
 * constants. Alongside the keys it holds either text fetched once when that nested class is first
 * initialized, or static methods that fetch text on every call and pass their arguments as
 * substitution values. Every lookup goes through the shared LEX, and the JVM initializes this
 * outer class, running the static block, the first time a nested class reads LEX.
 */
package com.tridium.ddfVideo;

import com.tridium.ddfVideo.comm.req.BDdfRefreshEventsReq;

import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * DdfVideoLexicon is the lexicon used for the 
 * Baja Device Development Framework, Video Edition (DDF Video Module).
 *
 */
public class DdfVideoLexicon
{
  /**
   * Java allows this block to come before the declaration of LEX because it only assigns that
   * blank final field and never reads it.
   */
  static
  {
    LEX = Lexicon.make(DdfVideoLexicon.class);
  }

  /**
   * Shared by every nested class, so all messages come from one lexicon resolved for
   * DdfVideoLexicon.
   */
  public static final Lexicon LEX;

  public static class Focus
  {
    public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_FOCUS_CONTROL =
        "VideoCameraDoesNotSupportFocusControl";
    /**
     * Looks the key up on each call and passes the camera's slot path as the only substitution
     * argument, so the text can name the camera.
     */
    public static String videoCameraDoesNotSupportFocusControl(SlotPath sp)
    {
        return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_FOCUS_CONTROL, new Object[]{sp});
    }

    public static final String FOCUS_CTRL_REQ_TYPE_CANT_BE_NULL = "FocusCtrlReqTypeCannotBeNull";
    /**
     * Resolved a single time during Focus class initialization and reused afterwards, unlike the
     * method above, which looks its key up on every call.
     */
    public static final String focusCtrlReqTypeCantBeNull =
        LEX.getText(FOCUS_CTRL_REQ_TYPE_CANT_BE_NULL);

    public static final String FOCUS_CTRL_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_FOCUS_CTRL_REQ =
        "FocusCtrlReqTypeMustImplementBIDdfZoomReq";
    public static final String focusCtrlReqTypeMustImplementBIDdfFocusCtrlReq =
        LEX.getText(FOCUS_CTRL_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_FOCUS_CTRL_REQ);
  }

  public static class Iris
  {
    public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_IRIS_CONTROL =
        "VideoCameraDoesNotSupportIrisControl";
    /**
     * Follows the Focus pattern: the slot path is the only argument, and the key is looked up on
     * each call.
     */
    public static String videoCameraDoesNotSupportIrisControl(SlotPath sp)
    {
        return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_IRIS_CONTROL, new Object[]{sp});
    }

    public static final String IRIS_CTRL_REQ_TYPE_CANT_BE_NULL = "IrisCtrlReqTypeCannotBeNull";
    public static final String irisCtrlReqTypeCantBeNull =
        LEX.getText(IRIS_CTRL_REQ_TYPE_CANT_BE_NULL);

    public static final String IRIS_CTRL_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_IRIS_CTRL_REQ =
        "IrisCtrlReqTypeMustImplementBIDdfZoomReq";
    public static final String irisCtrlReqTypeMustImplementBIDdfIrisCtrlReq =
        LEX.getText(IRIS_CTRL_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_IRIS_CTRL_REQ);
  }

  /**
   * Uses the same three parts as Focus and Iris: a key constant, a method that takes the slot path
   * per call, and two texts fixed at class initialization.
   */
  public static class Zoom
  {
    public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_ZOOM =
        "VideoCameraDoesNotSupportZoom";
    public static String videoCameraDoesNotSupportZoom(SlotPath sp)
    {
        return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_ZOOM, new Object[]{sp});
    }

    public static final String ZOOM_REQ_TYPE_CANT_BE_NULL = "ZoomReqTypeCannotBeNull";
    public static final String zoomReqTypeCantBeNull =
        LEX.getText(ZOOM_REQ_TYPE_CANT_BE_NULL);

    public static final String ZOOM_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_ZOOM_REQ =
        "ZoomReqTypeMustImplementBIDdfZoomReq";
    public static final String zoomReqTypeMustImplementBIDdfZoomReq =
        LEX.getText(ZOOM_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_ZOOM_REQ);
  }

  /**
   * Follows the Zoom pattern for pan/tilt requests. The two text fields below are resolved when
   * PanTilt first initializes.
   */
  public static class PanTilt
  {
    public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_PAN_TILT =
        "VideoCameraDoesNotSupportPanTilt";
    public static String videoCameraDoesNotSupportPanTilt(SlotPath sp)
    {
        return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_PAN_TILT, new Object[]{sp});
    }

    public static final String PAN_TILT_REQ_TYPE_CANT_BE_NULL = "PanTiltReqTypeCannotBeNull";
    public static final String panTiltReqTypeCantBeNull =
        LEX.getText(PAN_TILT_REQ_TYPE_CANT_BE_NULL);

    public static final String PAN_TILT_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_PAN_TILT_REQ =
        "PanTiltReqTypeMustImplementBIDdfPanTiltReq";
    public static final String panTiltReqTypeMustImplementBIDdfPanTiltReq =
        LEX.getText(PAN_TILT_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_PAN_TILT_REQ);
  }

  /**
   * Covers two operations, move-to-preset and store-preset. Each has the same key, per-call method
   * and two fixed texts, and a status enum message is added at the end.
   */
  public static class CameraPreset
  {
    public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_MOVE_TO_PRESET =
        "VideoCameraDoesNotSupportMoveToPreset";
    public static String videoCameraDoesNotSupportMoveToPreset(SlotPath sp)
    {
        return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_MOVE_TO_PRESET, new Object[]{sp});
    }

    public static final String MOVE_TO_PRESET_REQ_TYPE_CANT_BE_NULL =
        "MoveToPresetReqTypeCannotBeNull";
    public static final String moveToPresetReqTypeCantBeNull =
        LEX.getText(MOVE_TO_PRESET_REQ_TYPE_CANT_BE_NULL);

    public static final String MOVE_TO_PRESET_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_MOVE_TO_PRESET_REQ =
        "MoveToPresetReqTypeMustImplementBIDdfMoveToPresetReq";
    public static final String moveToPresetReqTypeMustImplementBIDdfMoveToPresetReq =
        LEX.getText(MOVE_TO_PRESET_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_MOVE_TO_PRESET_REQ);

    public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_STORE_PRESET =
        "VideoCameraDoesNotSupportStorePreset";
    public static String videoCameraDoesNotSupportStorePreset(SlotPath sp)
    {
        return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_STORE_PRESET, new Object[]{sp});
    }

    public static final String STORE_PRESET_REQ_TYPE_CANT_BE_NULL = "StorePresetReqTypeCannotBeNull";
    public static final String storePresetReqTypeCantBeNull =
        LEX.getText(STORE_PRESET_REQ_TYPE_CANT_BE_NULL);

    public static final String STORE_PRESET_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_STORE_PRESET_REQ =
        "StorePresetReqTypeMustImplementBIDdfStorePresetReq";
    public static final String storePresetReqTypeMustImplementBIDdfStorePresetReq =
        LEX.getText(STORE_PRESET_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_STORE_PRESET_REQ);

    public static final String MOVE_TO_PRESET_INVALID_STATUS_ENUM = "MoveToPresetInvalidStatusEnum";
    /**
     * Passes the status enum as the single substitution argument. On a static method, final only
     * stops a subclass of CameraPreset from hiding it.
     */
    public static final String moveToPresetInvalidStatusEnum(BStatusEnum se)
    {
        return LEX.getText(MOVE_TO_PRESET_INVALID_STATUS_ENUM, new Object[]{se});
    }
  }

  public static class Gui
  {
    /**
     * These three key constants have no resolved text in this class, so callers must look them up.
     * PRESET is also resolved below.
     */
    public static final String NEW_CAMERA_FOLDER = "NewCameraFolder";
    public static final String NEW_CAMERA = "NewCamera";
    public static final String NEW_DISPLAY = "NewDisplay";
    public static final String PRESET = "Preset";
    public static final String preset = LEX.getText(PRESET);
  }

  public static class Location
  {
    public static final String VIDEO_LOCATION_NOT_PROPER_TYPE = "VideoLocationNotProperType";
    public static final String NEW_LOCATION = "NewLocation";
    public static final String newLocation = LEX.getText(NEW_LOCATION);

    /**
     * Substitutes the type spec of the offending object and then the required type spec, in that
     * order. A null thisLoc or requiredType throws NullPointerException before any lookup.
     */
    public static String videoLocationNotProperType(BObject thisLoc, Type requiredType)
    {
        return LEX.getText(VIDEO_LOCATION_NOT_PROPER_TYPE,
            new Object[]{thisLoc.getType().getTypeSpec(), requiredType.getTypeSpec()});
    }
  }

  public static class StopRecording
  {
      public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_FOCUS_CONTROL =
            "VideoCameraDoesNotSupportFocusControl";
        public static String videoCameraDoesNotSupportFocusControl(SlotPath sp)
        {
            return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_FOCUS_CONTROL, new Object[]{sp});
        }

        public static final String STOP_RECORDING_REQ_TYPE_CANT_BE_NULL = "StopRecordingReqTypeCannotBeNull";
        /**
         * Fixed once, when StopRecording first initializes.
         */
        public static final String stopRecordingReqTypeCantBeNull =
            LEX.getText(STOP_RECORDING_REQ_TYPE_CANT_BE_NULL);

        public static final String STOP_RECORDING_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_STOP_RECORDING_REQ =
            "StopRecordingReqTypeMustImplementBIDdfZoomReq";
        public static final String stopRecordingReqTypeMustImplementBIDdfStopRecordingReq =
            LEX.getText(STOP_RECORDING_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_STOP_RECORDING_REQ);
  }

  public static class StartRecording
  {
      public static final String VIDEO_CAMERA_DOES_NOT_SUPPORT_FOCUS_CONTROL =
              "VideoCameraDoesNotSupportFocusControl";
          public static String videoCameraDoesNotSupportFocusControl(SlotPath sp)
          {
              return LEX.getText(VIDEO_CAMERA_DOES_NOT_SUPPORT_FOCUS_CONTROL, new Object[]{sp});
          }

          public static final String START_RECORDING_REQ_TYPE_CANT_BE_NULL = "StartRecordingReqTypeCannotBeNull";
          /**
           * Fixed once, when StartRecording first initializes, like the field that follows.
           */
          public static final String startRecordingReqTypeCantBeNull =
              LEX.getText(START_RECORDING_REQ_TYPE_CANT_BE_NULL);

          public static final String START_RECORDING_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_START_RECORDING_REQ =
              "StartRecordingReqTypeMustImplementBIDdfZoomReq";
          public static final String startRecordingReqTypeMustImplementBIDdfStartRecordingReq =
              LEX.getText(START_RECORDING_REQ_TYPE_MUST_IMPLEMENT_BI_DDF_START_RECORDING_REQ);
  }

  public static class MakeActiveCamera
  {
    /**
     * Uses a literal dotted key instead of a named constant. The module name is the only
     * substitution argument.
     */
    public static String makeActiveCameraNotSupported(String moduleName)
    {
        return LEX.getText("MakeActiveCamera.NotSupported", new Object[]{moduleName});
    }

    /**
     * Resolved once, when MakeActiveCamera first initializes.
     */
    public static final String makeActiveCameraReqTypeMustImplementBIDdfMakeActiveCameraReq =
        LEX.getText("MakeActiveCamera.ReqTypeMustImplementBIDdfMakeActiveCameraReq");
  }

  public static class VideoCameraTime
  {
    public static final String CAMERA_TIME_REQ_MUST_IMPLEMENT_PROPER_INTERFACE =
            "CameraTimeReqMustImplementProperInterface";
    /**
     * Substitutes the required type's spec so the message names the interface the request type
     * must implement.
     */
    public static String getCameraTyeMustImplementProperInterface(Type requiredType)
    {
        return LEX.getText(CAMERA_TIME_REQ_MUST_IMPLEMENT_PROPER_INTERFACE,
                new Object[]{requiredType.getTypeSpec()});
    }
  }

  public static class EventRecall
  {
      /**
       * Despite the upper-case names, this field and the next hold resolved text, not keys, fixed
       * when EventRecall first initializes.
       */
      public static final String TIMEOUT = LEX.getText("DdfVideoEventRecall.TimeoutRefreshingEventList");

      public static String DRIVER_MUST_SPECIFY_VIDEO_REQUEST_TYPE = LEX.getText("DdfVideoEventRecall.MustSpecifyReqType");

      public static String wrongResponseTypeForRequest(BDdfRefreshEventsReq req)
      {
          // Substitutes the request's type spec as a string. A null req throws
          // NullPointerException before the lookup.
          return LEX.getText("DdfVideoEventRecall.WrongResponseType", new Object[]{req.getType().getTypeSpec().toString()});
      }

      public static String failureMessage(Exception e)
      {
          // Substitutes e.toString(), which for a Throwable is the class name followed by the
          // message when the message is not null.
          return LEX.getText("DdfVideoEventRecall.UnableToUpdateEventList", new Object[]{e.toString()});
      }
  }

  public static class CameraVideoStream
  {
      public static String driverNeedsToDefineVideoStreamRequestType(BComponent comp)
      {
          // Passes two arguments, the component's name and then its type spec as a string.
          return LEX.getText("CameraVideoStream.driverNeedsToDefineVideoStreamRequestType",
              new Object[]{comp.getName(), comp.getType().getTypeSpec().toString()});
      }

      public static String unsuccessful(BComponent comp)
      {
          // Substitutes the component's slot path, rendered as a string.
          return LEX.getText("CameraVideoStream.unsuccessful", new Object[]{comp.getSlotPath().toString()});
      }
  }

  public static class EventDetectionControl
  {
      /**
       * The key is private, so callers reach this text only through
       * notImplementedTypeNotSpecified.
       */
      private static final String NOT_IMPLEMENTED_TYPE_NOT_SPECIFIED =
          "EventDetectionControl.NotImplemented.Type.NotSpecified";
      public static String notImplementedTypeNotSpecified(Type missingIF)
      {
          return LEX.getText(NOT_IMPLEMENTED_TYPE_NOT_SPECIFIED, new Object[]{missingIF.getTypeSpec()});
      }

      private static final String NOT_IMPLEMENTED_WRONG_DETECTION_TYPE =
          "EventDetectionControl.NotImplemented.Type.WrongDetectionType";
      public static String wrongDetectionType(Type wrongDetectionType)
      {
          // Substitutes the spec of the detection type that was rejected.
          return LEX.getText(NOT_IMPLEMENTED_WRONG_DETECTION_TYPE,
              new Object[]{wrongDetectionType.getTypeSpec()});
      }

      private static final String EVENT_DETECTION_RESPONSE_ERROR =
          "EventDetectionControl.ResponseError";
      public static String responseError(String message)
      {
          // Passes the caller's message through unchanged as the single substitution argument.
          return LEX.getText(EVENT_DETECTION_RESPONSE_ERROR, new Object[]{message});
      }

      /**
       * These three texts are resolved once, when EventDetectionControl first initializes, and
       * shared by all callers.
       */
      public static final String requestTimeOut = LEX.getText("EventDetectionControl.RequestTimeOut");
      public static final String eventDetectionSuccessfullyEnabled = LEX.getText("EventDetectionControl.SuccessfullyEnabled");
      public static final String eventDetectionSuccessfullyDisabled = LEX.getText("EventDetectionControl.SuccessfullyDisabled");
  }
}
