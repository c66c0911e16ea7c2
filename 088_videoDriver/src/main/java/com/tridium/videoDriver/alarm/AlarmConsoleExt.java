package com.tridium.videoDriver.alarm;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.portal.BAlarmPortalOptions;
import com.tridium.alarm.ui.portal.BAlarmPortalTool;
import com.tridium.alarm.ui.portal.BConsoleRecord;
import com.tridium.alarm.ui.portal.BConsoleRecordList;
import com.tridium.fox.session.ServerException;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.UnresolvedOrOfflineStationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Cursor;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.util.BTypeSpec;

/**
 * A utility class for an AlarmConsoleExt
 * 
 */
public class AlarmConsoleExt
{
  /**
   * Returns the station's current copy of the alarm, or the given alarm unchanged when the lookup
   * fails, returns nothing, or returns something that is not a collection. Lookup errors are only
   * traced, never thrown.
   */
  protected static BAlarmRecord refreshAlarmRecord(BAlarmConsole ac, BAlarmRecord alarm)
  {
    // 1 - look up the alarm given its UUID
    // 2 - update the alarm to match the result
    BOrd bql = BOrd.make("service:baja:AlarmService|alarm:|bql:"
        + "select * where "
        + "uuid = '" + alarm.getUuid().toString() + '\'');
    if (log.isTraceOn()) log.trace("Looking up alarm record using bql query: " + bql);
    BObject result = null;
    try {
      // The query is resolved against the console's current value, so the alarm service is the one
      // on the station the console is bound to.
      result = bql.get(ac.getCurrentValue());
    }
    catch (Exception e) {
      if (log.isTraceOn()) log.trace("Exception occurred while trying to look up alarm record from the station-side database", e);
    }
    if (result == null) {
      if (log.isTraceOn()) log.trace("Unable to refresh alarm record from the station-side database");
    }
    else if (result instanceof BICollection) {
      BICollection alarms = (BICollection)result;
      Cursor c = alarms.cursor();
      // Only the first alarm record in the result is used. A UUID is expected to match at most one
      // record.
      if (c.next(BAlarmRecord.class)) {
        alarm = (BAlarmRecord)c.get();
      }
      else if (log.isTraceOn()) log.trace("The bql query result does not contain an alarm record.");
    }
    else if (log.isTraceOn()) log.trace(
        "The bql query did not return a BICollection as expected. Instead, it returned a "
        + result.getClass());
    
    return alarm;
  }

  protected static BOrd resolveVideoCameraObject(BAlarmConsole ac, BAlarmRecord alarm, String key)
  {
    BObject o = (BObject) ac.getCurrentValue();
    return resolveVideoCameraObject(o, alarm, key);
  }
  
  /**
   * get {@link BOrd} 
   * @param o {@link BObject} param
   * @param alarm {@link BAlarmRecord} param
   * @param key {@link String} param
   * @return {@link BOrd} value
   */
  public static BOrd resolveVideoCameraObject(BObject o, BAlarmRecord alarm, String key) {
    // Access the necessary information for the alarm.  Also handles multi-tier 
    //   alarms.
    BOrdList source = alarm.getSource();    
    // The alarm data holds the camera ord as text under the given key. If it is absent, no ord is
    // built and the method returns null.
    String cameraOrd = alarm.getAlarmData().gets(key, null);
    BOrd tierORD = null;
    
    if (cameraOrd != null) {
      // In the alarm portal, mapping to the source station goes through the portal's console list
      // instead of the alarm source tiers.
      if (o instanceof BAlarmPortalTool) {
        return resolveVideoCameraObjectForAlarmPortal((BAlarmPortalTool) o, alarm, cameraOrd);
      }
      else {
        // OK, its not a BAlarmPortalTool.  We can attempt to resolve the ord
        //   We need to support the following cases:
        //    - cameraOrd alone is the complete ord to the camera.  No more manipulation is necessary.  
        //             Taken in all cases where remoteVideo: is used or 
        //             ord may be a non-station ord.
        //    - cameraOrd is a station slot path, but needs to be 
        //             re-resolved on the appropriate tier.
        //    - cameraOrd is specified, but it is a handle ord.  This is not supported at this time.
        if (cameraOrd.indexOf("remoteVideo:") >= 0) {
          // Ords containing remoteVideo: are already complete and are resolved as they are.
          tierORD = BOrd.make(cameraOrd);
        }
        else {
          // Handle the case where we get the 1 or 2 tier series of paths for the camera ord
          if (source.size() > 2) {
            // There are more then 2 tiers for the source.  We do not support this in the Alarm Console.  
            //   Use the Alarm Portal for this situation.
            throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.SupervisorVideo.MultipleTiers.NotSupported"));
          }
          else if (source.size() == 2) {
            // This event came from a niagara station.  Resolve the camera ord and 
            //   determine the URL of the station that owns the camera.
            if (cameraOrd.startsWith("h:")) {
              // This is a handle, we do not handle these accurately at this point.
              throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.SupervisorVideo.HandleOrd.NotSupported"));
            }
            else {
              // With two tiers, the second source ord points at a device under the niagara station
              // that raised the alarm. The station is that device's parent.
              BOrd stationOrd = source.get(1);
              BComponent endDevice = null;
              try {
                endDevice = (BComponent) stationOrd.get(o);
              }
              catch (UnresolvedException e) {
                throw new BajaRuntimeException(VideoDriverLexicon.getLexString("AlarmConsoleExt.SupervisorVideo.NiagaraStation.NotFound", stationOrd), e);
              }
              // endDevice is null only if the ord resolves to null. The cast assumes the device's
              // parent is a BNiagaraStation.
              BNiagaraStation sta = (BNiagaraStation) endDevice.getParent();
              
              String slotPath = cameraOrd;
              // Both prefixes are removed so only the bare slot path is appended to the
              // remoteVideo ord. For example, "station:|slot:/a/b" becomes "a/b".
              if (slotPath.startsWith("station:|"))
                slotPath = slotPath.substring("station:|".length());
              if (slotPath.startsWith("slot:/"))
                slotPath = slotPath.substring("slot:/".length());
              
              // Check to see if this camera ord can be resolved locally
              if (sta != null) {
                // The station is leased so its session is connected before the fox session and
                // station name are read.
                sta.lease();
                if (sta.getSession() instanceof BFoxSession) {
                  BFoxSession fox = (BFoxSession) sta.getSession();
                  String foxStationName = fox.getStationName();
                  // When the path passes through this station's remoteVideo_NiagaraCameraExt, the
                  // RemoteVideoService on the station decides which ord to return. That ord is
                  // resolved once so a failure throws here, and it is returned without going
                  // through the generic resolution below.
                  if (cameraOrd.indexOf("/"+foxStationName+"/remoteVideo_NiagaraCameraExt/") > -1) {
                    // Either this is an ord to a local camera or a remoteVideo ord
                    // Call the fw method of the RemoteVideoService to figure this out
                    BComponent service = fox.getService(BTypeSpec.make("remoteVideo:RemoteVideoService").getResolvedType());
                    BComponent args = new BComponent();
                    args.add("stationName", BString.make(sta.getName()));
                    args.add("cameraOrd", BOrd.make(cameraOrd));
                    BOrd ord = (BOrd) sta.getComponentSpace().fw(109, service, "reflect:getLocalCameraOrdFromAlarmRPC", args, null);
                    ord.get(sta);
                    return ord;
                  }
                }
              }
              
              // sta is dereferenced here even when the earlier null check skipped the local
              // lookup.
              tierORD = BOrd.make("remoteVideo:"+sta.getName() + "//"+slotPath);
            }
          }
          else {
            // The cameraOrd is the complete path to the camera.  Resolve and go
            tierORD = BOrd.make(cameraOrd);
          }
        }
      }
    }
   
    // Resolution is tried before returning, so callers get either an ord that resolved or an
    // exception. Null is returned only when no ord could be built.
    if (tierORD != null && !tierORD.equals(BOrd.NULL)) {
      try {
        tierORD.get(o);
        return tierORD;
      }
      catch (Exception e) {
        // Walk the cause chain looking for a ServerException carrying a RemoteVideo code
        Throwable throwable = e;
        // getCause is called by reflection so that any throwable type can be unwrapped. The walk
        // stops at the first ServerException, at a null cause, or when the reflective call fails.
        while (throwable != null && !(throwable instanceof ServerException)) {
          try {
            Method getCause = throwable.getClass().getMethod("getCause", new Class[0]);
            if (getCause != null) {
              try {
                Object t = getCause.invoke(throwable, new Object[0]);
                if (t != null && t instanceof Throwable) {
                  throwable = (Throwable) t;
                }
                else {
                  throwable = null;
                }
              }
              catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e2) {
                throwable = null;
              }
            }
            else {
              throwable = null;
            }
          }
          catch (NoSuchMethodException e2) {
            throwable = null;
          }
        }
        // If no ServerException is found, the original exception is used, so the check below fails
        // and the generic error is thrown.
        if (throwable == null) {
          throwable = e;
        }

        if (throwable != null && throwable instanceof ServerException) {
          String message = throwable.getMessage();
          if (message.startsWith(SERVER_MESSAGE_REMOTE_VIDEO_LOCALIZATION_CODE)) {
            // The offset equals the length of "javax.baja.sys.BajaRuntimeException: ", which is
            // 37. The remaining text therefore still starts with "RemoteVideo." and serves as the
            // lexicon key.
            String codeMessage = message.substring(START_OF_REMOTE_VIDEO_LOCALIZATION_CODE);
            throw new BajaRuntimeException(getLocalizedMessage(codeMessage));
          }
        }
        throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.ErrorResolvingCameraOrd", new Object[] {tierORD}), e);
      }
    }
    return null;
  }

  /**
   * The last source ord holds the fox host and the path to the alarm source. It is compared with
   * an ord rebuilt from each console record to find the matching recipient.
   */
  public static BOrd resolveVideoCameraObjectForAlarmPortal(BAlarmPortalTool pt, BAlarmRecord alarm, String cameraOrd) {
    // Access the necessary information for the alarm.  Also handles multi-tier 
    //   alarms.
    BOrdList source = alarm.getSource();    
    BAlarmPortalTool o = pt;

    // This event came from a niagara station.  Resolve the camera ord and 
    //   determine the URL of the station that owns the camera.
    BOrd hostFoxWithPath = source.get(source.size()-1); // this will contain the fox host and a path to the alarmsource
    
    // Use the AlarmPortalOptions Console List as the tool for mapping the
    //   series of Alarm Source ords into Remote Video ords for all recepients.
    BAlarmPortalOptions apo = BAlarmPortalOptions.getDefault();
    BConsoleRecordList consoles = apo.getConsoleList();
    for (int i = 0; i < consoles.size(); i++) {
      BConsoleRecord r = consoles.get(i);
      BConsoleRecipient recipient = o.getRecipientForRecord(r);
      
      if (recipient != null) {
        // The ord is built as host|fox:port|station:|slotPath. It must match the source ord
        // exactly, including string form, for the record to be chosen.
        BOrd resolvedOrd = BOrd.make(r.getHostOrd()+"|"+"fox:"+r.getPort()+"|station:|"+recipient.getSlotPathOrd());
        if (hostFoxWithPath.equals(resolvedOrd)) {
          recipient.lease();
          if (recipient.getSession() instanceof BFoxSession) {
            BFoxSession fox = (BFoxSession) recipient.getSession();
            String foxStationName = fox.getStationName();
            if (cameraOrd.indexOf("/"+foxStationName+"/remoteVideo_NiagaraCameraExt/") > -1) {
              // Either this is an ord to a local camera or a remoteVideo ord
              // Call the fw method of the RemoteVideoService to figure this out
              BComponent service = fox.getService(BTypeSpec.make("remoteVideo:RemoteVideoService").getResolvedType());
              BComponent args = new BComponent();
              // Index 1 assumes the source has at least two tiers.
              BOrd stationOrd = source.get(1);
              BComponent endDevice = null;
              try {
                endDevice = (BComponent) stationOrd.get(recipient);
                endDevice.lease();
              }
              catch (UnresolvedException e) {
                throw new BajaRuntimeException(VideoDriverLexicon.getLexString("AlarmConsoleExt.SupervisorVideo.NiagaraStation.NotFound", stationOrd), e);
              }
              BNiagaraStation sta = (BNiagaraStation) endDevice.getParent();
              
              args.add("stationName", BString.make(sta.getName()));
              args.add("cameraOrd", BOrd.make(cameraOrd));
              try {
                // If the fw call succeeds, cameraOrd is replaced by the returned ord's text. The
                // later fox ord is then built from that text.
                Object ord = sta.getComponentSpace().fw(109, service, "reflect:getLocalCameraOrdFromAlarmRPC", args, null);
                cameraOrd = ord.toString();
              }
              catch (Exception e) {
                // Any failure of the RemoteVideo fw call is reported as an unsupported multi-tier setup.
                throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.SupervisorVideo.MultipleTiers.NotSupported"), e);
              }
            }
          }
          
          // Now open fox and resolve the ord
          BOrd foxOrd = BOrd.make(r.getHostOrd()+"|"+"fox:"+r.getPort()+"|station:|"+cameraOrd);
          try {
            // The ord is resolved without a base, so it must be absolute: host, then fox, then
            // station.
            foxOrd.get();
            return foxOrd;
          }
          catch (Exception e) {
            // There are more than 2 tiers for the source.  Use the Alarm Portal for this situation.
            if (source.size() > 2) {
              throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.SupervisorVideo.MultipleTiers.NotSupported"));
            }
            // Otherwise this exception is unhandled, bump up
            throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.ErrorResolvingCameraOrd", new Object[] {foxOrd}), e);
          }
        }
      }
    }
    
    // Found nothing, throw an error marked to the appropriate tier (last tier in the hostFoxWithPath)
    throw new BajaRuntimeException(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.AlarmPortal.ErrorResolvingConsoleOrd", new Object[] {hostFoxWithPath}));
  }
  
  /**
   * Parses "key{p1}{p2}" into the key "key" and the parameters ["p1","p2"]. Text after the last
   * closing brace is ignored. A message without braces is used whole as the key, with no
   * parameters.
   */
  protected static String getLocalizedMessage(String message) {
    Object[] parameters = null;
    String expectedMsg = null;
    int index = message.indexOf('{');
    
    if (index >= 0) {
      expectedMsg = message.substring(0,index);
      Array a = new Array(String.class);
      // Scanning stops at the first opening brace that has no matching closing brace.
      int end = message.indexOf('}', index+1);
      while (end >= 0) {
        String param = message.substring(index+1, end);
        a.add(param);
        index = message.indexOf('{', end+1);
        end = -1;
        if (index >= 0) {
          end = message.indexOf('}', index+1);
        }
      }
      if (a.size() > 0) {
        parameters = a.trim();
      }
    }
    else {
      expectedMsg = message;
    }
    
    return VideoDriverLexicon.LEX.getText(expectedMsg, parameters);
  }

  protected static BOrd resolveVideoCameraObject(BAlarmConsole ac, BAlarmRecord alarm)
  {
    return resolveVideoCameraObject((BObject) ac.getCurrentValue(), alarm);
  }

  /**
   * Resolve the camera of an alarm, trying the camera handle ord before the camera ord.
   * @param o {@link BObject} param
   * @param alarm {@link BAlarmRecord} param
   * @return {@link BOrd} value
   */
  public static BOrd resolveVideoCameraObject(BObject o, BAlarmRecord alarm)
  {
    // The handle ord is tried first. Any BajaRuntimeException from it, such as an unsupported
    // handle ord, falls back to the plain cameraOrd key, whose exceptions propagate.
    BOrd cameraOrd = null;
    try {
      cameraOrd = resolveVideoCameraObject(o, alarm, "cameraHandleOrd");
    }
    catch (BajaRuntimeException e) {
      cameraOrd = null;
    }
    if (cameraOrd == null) {
      return resolveVideoCameraObject(o, alarm, "cameraOrd");
    }
    return cameraOrd;
  }
  
  /**
   * 
   * Thread that resolves the alarm's camera and loads it into the video player dialog.
   *     
   */
  public static class AlarmConsoleReviewVideoThread extends Thread {
    
    /**
     * These fields are written by the worker thread and read by doShowVideo after the dialog
     * closes.
     */
    public BAlarmConsoleVideoPlayerDialog d;
    public BAlarmConsole alarmConsole;
    public BAlarmRecord selectedRecord;
    public Exception error;
    public String errorTitle;
    public Object errorMessage;
    
    /**
      * @param video  {@link BAlarmConsoleVideoPlayerDialog}
      * @param ac  {@link BAlarmConsole}
      * @param alarm {@link BAlarmRecord}
      */
    public AlarmConsoleReviewVideoThread(BAlarmConsoleVideoPlayerDialog video, BAlarmConsole ac, BAlarmRecord alarm) {
      super("AlarmConsole.ReviewVideo");
      this.d = video;
      this.alarmConsole = ac;
      this.selectedRecord = alarm;
    }
    
    /**
      * {@inheritDoc}
      */
    public void run() {
      try {
        // Runs while the dialog is open. Every failure path records the error and closes the
        // dialog so that open() returns.
        BOrd cameraOrd = resolveVideoCameraObject(alarmConsole, selectedRecord);
        
        if (cameraOrd != null && !cameraOrd.equals(BOrd.NULL)) {
          BObject esMaster = cameraOrd.get(alarmConsole.getCurrentValue());
          d.loadAsync(alarmConsole, selectedRecord, cameraOrd, esMaster);
        }
        else {
          // There is not enough information in the AlarmRecord to actually resolve the camera ord.  
          //   Record the error and close the video player.
          
          error = new UnresolvedException(VideoDriverLexicon.LEX.getText("UnableToResolveCameraForAlarmRecord"));
          errorTitle = VideoDriverLexicon.LEX.getText("UnableToResolveCameraForAlarmRecord");
          errorMessage = VideoDriverLexicon.LEX.getText("UnableToResolveCameraForAlarmRecord.Details");
          
          if (!d.isClosed()) {
            d.close();
          }
        }
      }
      catch (BajaRuntimeException e) {
        error = e;
        errorTitle = VideoDriverLexicon.LEX.getText("UnableToPlayAlarmVideo");
        errorMessage = VideoDriverLexicon.LEX.getText("UnableToPlayAlarmVideo2", new Object[] { e.getMessage() });
        Throwable cause = e.getCause();
        // When an offline station has a localizable cause, only the title is shown, so the message
        // is not repeated.
        if (cause instanceof  UnresolvedOrOfflineStationException) {
          if (((UnresolvedOrOfflineStationException)cause).getCause() instanceof LocalizableRuntimeException) {
            errorMessage = errorTitle;
          }
        }
        if (!d.isClosed()) {
          d.close();
        }
      }
      catch (Exception e) {
        error = e;
        errorTitle = VideoDriverLexicon.LEX.getText("UnableToPlayAlarmVideo");
        errorMessage = VideoDriverLexicon.LEX.getText("UnableToPlayAlarmVideo");
        if (!d.isClosed()) {
          d.close();
        }
      }
    }
  }

  /**
   * Show the Video run method 
   * @param ac {@link BAlarmConsole} param
   * @param alarm {@link BAlarmRecord} param
   */
  public static void doShowVideo(BAlarmConsole ac, BAlarmRecord alarm) {
    // The dialog is created before the thread starts so the thread can load into it or close it.
    BAlarmConsoleVideoPlayerDialog d = new BAlarmConsoleVideoPlayerDialog(ac);

    // Load the panel off-thread to ensure the progress bar animates
    // and thus allow the user to cancel the load
    AlarmConsoleReviewVideoThread asyncLoad = new AlarmConsoleReviewVideoThread(d, ac, alarm);
    asyncLoad.start();

    // open() blocks until the dialog closes, either by the user cancelling or by the thread
    // closing it after an error.
    d.open();

    // With no recorded error, the dialog was closed normally or cancelled. A thread that is still
    // running is interrupted.
    if (asyncLoad.error == null) {
      if (asyncLoad.isAlive()) {
        try {
          // we want to make sure the thread is dead before proceeding.
          // Try to stop the thread (it may report an error!).
          // We do not want this occurring after that dialog returns
          // because it is maddeningly confusing to the user since
          // the dialog was closed/cancelled ... So, try to wait for
          // thread to die before continuing ...
          int count = 20;
          // Up to 20 interrupt and 100 ms join rounds, about 2 seconds in all, so that a late
          // error is not reported after the dialog has closed.
          while(count-- > 0 && asyncLoad.isAlive())
          {
            asyncLoad.interrupt();
            asyncLoad.join(100);
          }
        }
        catch (InterruptedException ie) {
          if (log.isTraceOn()) log.trace("Interrupted while trying to stop the async load thread.");
        }
      }
    }
    else {
      // Errors are shown only after open() returns, so the error dialog appears once the player
      // dialog has closed.
      BDialog.error(ac, asyncLoad.errorTitle, asyncLoad.errorMessage, asyncLoad.error);
    }
  }

  /**
   * Returns the localized text of a RemoteVideo code found in the cause chain, or null when no
   * matching ServerException is present.
   */
  public static String toLocalizedServerException(Exception e) {
    // Localize the error codes
    /*
     * A RemoteVideo LocalizableRuntimeException { code = us#code } arrives as  
     *   javax.baja.sys.BajaRuntimeException: RemoteVideo.us#code
     * If there are parameters, they are appended like this:  
     *   javax.baja.sys.BajaRuntimeException: RemoteVideo.us#code{parameter1}{parameter2}
     * Any other message is not returned.
     */
    
    Object throwable = e;
    
    // unwrap causes until a ServerException is found
    while (throwable != null && !(throwable instanceof ServerException)) {
      try {
        Method getCause = throwable.getClass().getMethod("getCause", new Class[0]);
        if (getCause != null) {
          Object t = getCause.invoke(throwable, new Object[0]);
          if (t != null && t instanceof Throwable) {
            throwable = t;
          }
          else {
            throwable = null;
          }
        }
        else {
          throwable = null;
        }
      }
      catch (Exception e2) {
        throwable = null;
      }
    }
    if (throwable == null) {
      throwable = e;
    }

    if (throwable != null && throwable instanceof ServerException) {
      String message = ((ServerException)throwable).getMessage();
      // The offset below relies on this prefix. Changing either one requires changing the other,
      // since the offset is 37, the length of the prefix without "RemoteVideo.".
      if (message.startsWith(SERVER_MESSAGE_REMOTE_VIDEO_LOCALIZATION_CODE)) {
        String codeMessage = message.substring(START_OF_REMOTE_VIDEO_LOCALIZATION_CODE);
        return getLocalizedMessage(codeMessage);
      }
      else {
        return null;
      }
      
    }
    return null;
  }

  /**
   * Length of "javax.baja.sys.BajaRuntimeException: ". Cutting there keeps "RemoteVideo." at the
   * start of the lexicon key.
   */
  public static int START_OF_REMOTE_VIDEO_LOCALIZATION_CODE = 37;
  public static String SERVER_MESSAGE_REMOTE_VIDEO_LOCALIZATION_CODE = "javax.baja.sys.BajaRuntimeException: RemoteVideo.";

  ////////////////////////////////////////////////////////////////
  // Logging
  ////////////////////////////////////////////////////////////////

  public static Log log = Log.getLog("videoDriver:AlarmConsoleExt");
}
