package com.tridium.nmilestone.util;

import com.tridium.ndriver.comm.http.HttpComm;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.comm.http.NHttpResponse;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.BMilestoneCameraDiscoveryLeaf;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.util.EscUtil;
import com.tridium.videoDriver.videoStream.BPlaybackParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XElem;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * MilestoneHttpUtil provides static helper methods for communicating with ImageServers
 * via HTTP requests.
 *
 *
 */
public class MilestoneHttpUtil
{    
  /**
   * Helper routine to validate the Username and Password for a DVR.
   *
   * @param comm The HTTPComm driver instance..
   * @param address The IP address of the remote host.
   * @param userNameAndPassword A BUsernameAndPassword object to be used in password authentication.
   */
  public static void getDvrStatus(HttpComm comm, BIpAddress address, BUsernameAndPassword userNameAndPassword)
    throws Exception
  {
    // Reachability is judged only by whether some engine lists a cameras element; an empty cameras
    // element still counts as found.
    byte[] data = get(comm, address, "/systeminfo.xml", userNameAndPassword).getData();
    ByteBuffer bb = new ByteBuffer(data, data.length);

    try
    {     
      boolean foundCamera = false;
      XElem msrElem = MilestoneReqUtil.getMilestoneMethodResponseElem(bb.getInputStream());
      XElem enginesElem = MilestoneReqUtil.getElem(msrElem, "engines");
      XElem[] engineElems = enginesElem.elems("engine");

      for (int e = 0; e < engineElems.length; e++)
      {
        XElem camerasElem = engineElems[e].elem("cameras");
        if (camerasElem != null)
        {
          foundCamera = true;
          break;
        }
      }

      if (!foundCamera)
      {
        throw new Exception("DVR is not reachable.");
      }
    }
    catch (Exception ex)
    {
      // Every failure, including the not-reachable case above, is rewrapped, so callers see the
      // original only as the cause.
      throw new Exception(ex);
    }
  }
  

  /**
   * Helper routine to get camera status (online/offline) from a DVR.
   * Also sets the milestoneDatabaseId and milestoneGuid properties.
   * Also handles the AutoSetPtzSupport logic.
   *
   * @param camera The camera whose status we are checking
   * @param comm The HTTPComm driver instance..
   * @param address The IP address of the remote host.
   * @param userNameAndPassword A BUsernameAndPassword object to be used in password authentication.
   */
  public static void getCamStatus(BMilestoneCamera camera, HttpComm comm, BIpAddress address, BUsernameAndPassword userNameAndPassword)
    throws Exception
  {
    // Fetches the full system info on each call; the camera is located by scanning every engine's
    // camera list.
    NHttpResponse httpResponse = get(comm, address, "/systeminfo.xml", userNameAndPassword);
    String cameraId = camera.getCameraId();

    byte[] data = httpResponse.getData();
    ByteBuffer bb = new ByteBuffer(data, data.length);

    try
    {     
      boolean foundId = false;
      XElem msrElem = MilestoneReqUtil.getMilestoneMethodResponseElem(bb.getInputStream());
      XElem enginesElem = MilestoneReqUtil.getElem(msrElem, "engines");
      XElem[] engineElems = enginesElem.elems("engine");

      for (int e = 0; e < engineElems.length; e++)
      {
        XElem camerasElem = engineElems[e].elem("cameras");
        if (camerasElem == null) continue;

        XElem[] cameraElems = camerasElem.elems("camera");
          
        for (int c = 0; c < cameraElems.length; c++)
        {
          String databaseId = cameraElems[c].get("cameraid");
          // Case-insensitive match, but the value stored is the server's spelling, not the
          // configured cameraId. A camera element without a cameraid attribute would make this
          // throw, ending the scan.
          if ( databaseId.equalsIgnoreCase(cameraId) )
          {
            foundId = true;
            camera.setMilestoneDatabaseId(databaseId);

            // While we're here, set the camera GUID too
            String guid = MilestoneReqUtil.getText(cameraElems[c], "guid");
            // An empty or absent guid leaves the previously stored guid untouched.
            if (guid != null && guid.length() > 0)
            {
              camera.setMilestoneGuid(guid);
            }
            
            // While we're here, configure the camera controls (if requested)
            if (camera.getAutoSetPtzSupport())
            {
              configureCameraControls(camera, cameraElems[c]);
            }
            break;
          }
        }

        // we found the camera, don't bother
        // iterating through the other engines
        if (foundId) break;
      }

      // Only reached when no engine lists the id; the camera is then treated as offline by the
      // caller's exception handling.
      if (!foundId) throw new Exception("Camera id does not exist in Milestone ImageServer: " + cameraId);
    }
    catch (Exception ex)
    {
      throw new Exception(ex);
    }
  }


  /**
   * Helper routine to configure the camera control properties
   * based upon the list of Milestone-specific camera capabilities.
   *
   * @param camera The camera whose controls to configure
   * @param cameraElem The camera's XML element from the DVR reply
   */
  public static void configureCameraControls(BMilestoneCamera camera, XElem cameraElem)
  {
    // Get the camera Info
    BVideoCameraInfo camInfo = camera.getCameraInfo();
    
    // Initialize the "We Don't Know" properties
    camInfo.setSupportsFocus(false);
    // These three are reset on every call; pan/tilt and zoom are reset only when both ptz and
    // userrights elements are present, otherwise they keep their earlier values.
    camInfo.setSupportsIris(false);
    camInfo.setSupportsStorePreset(false);
    
    XElem[] presetElems;
    XElem ptzElem = cameraElem.elem("ptz");
    XElem userRightsElem = cameraElem.elem("userrights");

    // first pull out the presets
    XElem presets = cameraElem.elem("presets");
    if (presets != null)
    {
      presetElems = presets.elems("preset");
      // An empty preset list leaves the camera's existing preset text unchanged rather than
      // clearing it.
      if (presetElems != null && presetElems.length > 0)
      {
        String[] tagNames = new String[presetElems.length];
        for (int i = 0; i < presetElems.length; i++)
        {
          // Preset names are slot-escaped so they are legal as enum range tags; duplicate names
          // would be passed to BEnumRange.make as is.
          tagNames[i] = EscUtil.slot.escape(MilestoneReqUtil.getText(presetElems[i]));
        }
        camera.setPresetText(BEnumRange.make(tagNames));
      }
    }

    // Now pull out the information about PTZ capabilities
    // (PTZ = "Pan/Tilt/Zoom")
    if (ptzElem != null && userRightsElem != null)
    {
      String canUsePtz = MilestoneReqUtil.getText(userRightsElem, "ptz");
      String panText = MilestoneReqUtil.getText(ptzElem, "pan");
      String tiltText = MilestoneReqUtil.getText(ptzElem, "tilt");
      String zoomText = MilestoneReqUtil.getText(ptzElem, "zoom");

      if ("yes".equals(canUsePtz))
      {
        // Pan and tilt are reported together: if either axis is "none", pan/tilt is off. Missing
        // text gives "" and therefore counts as supported.
        camInfo.setSupportsPanTilt(!("none".equals(panText) || "none".equals(tiltText)));
        camInfo.setSupportsZoom(!"none".equals(zoomText));
      }
      else
      {
        camInfo.setSupportsPanTilt(false);
        camInfo.setSupportsZoom(false);
      }
    }

    return;
  }


  /**
   * Helper routine to get Camera information from the DVR.
   * 
   * @param comm The HTTPComm driver instance..
   * @param address The IP address of the remote host.
   * @param userNameAndPassword A BUsernameAndPassword object to be used in password authentication.
   */
  public static BMilestoneCameraDiscoveryLeaf[] discoverCameras(HttpComm comm, BIpAddress address, BUsernameAndPassword userNameAndPassword)
     throws Exception
  { 
    byte[] data = get(comm, address, "/systeminfo.xml", userNameAndPassword).getData();
    ByteBuffer bb = new ByteBuffer(data, data.length);
    Array a = new Array(BMilestoneCameraDiscoveryLeaf.class);

    String userOkString = "";
    // userok is checked before anything else so bad credentials give a clear message rather than a
    // missing-element error.
    XElem msrElem = MilestoneReqUtil.getMilestoneMethodResponseElem(bb.getInputStream());
    userOkString = MilestoneReqUtil.getText(msrElem, "userok");

    if ("yes".equals(userOkString))
    {
      // required root element found.  we assume correctly formatted XML below
      XElem enginesElem = MilestoneReqUtil.getElem(msrElem, "engines");
      XElem[] engineElems = enginesElem.elems("engine");

      for (int e = 0; e < engineElems.length; e++)
      {
        XElem camerasElem = engineElems[e].elem("cameras");
        if (camerasElem == null) continue;

        XElem[] cameraElems = camerasElem.elems("camera");
        for (int c = 0; c < cameraElems.length; c++)
        {
          String databaseId = cameraElems[c].get("cameraid");
          // The description is just the database id; no camera name from the reply is used.
          String description = databaseId;
          BMilestoneCameraDiscoveryLeaf cameraLeaf = new BMilestoneCameraDiscoveryLeaf();
          cameraLeaf.getId().setCameraId(databaseId);
          cameraLeaf.getId().setDescription(description);
          a.add(cameraLeaf);
        }
      }
    }
    else
    {
      throw new Exception("Milestone ImageServer denied the Username and/or Password.");
    }

    // Camera leaves have been added at this pt.
    return (BMilestoneCameraDiscoveryLeaf[])a.trim();
  }


  /**
   * @return the UTC timestamp in seconds from the playback params time index
   * or, if that is null, -1.
   */
  public static long getControlTimeStampUtc(BPlaybackParams playbackParams)
  {
    long milestoneTS = -1;
    BAbsTime playbackTime = playbackParams.getTimeIndex();
    if (!(playbackTime.isNull()))
    {
      // Integer division truncates toward zero, e.g. 1500 ms gives 1 s.
      milestoneTS = (playbackTime.getMillis()/1000);
    }
    return milestoneTS;
  }


  /**
   * Helper routine to perform basic HTTP GET operations.
   * Builds the request, sets the basic authentication header and sends it.
   *
   * @param comm The HTTPComm driver instance..
   * @param address The IP address of the remote host.
   * @param uri The URI to use.
   * @param userNameAndPassword A BUsernameAndPassword object to be used in password authentication.
   */
  public static NHttpResponse get(HttpComm comm, BIpAddress address, String uri, BUsernameAndPassword userNameAndPassword)
    throws Exception
  {
    NHttpRequest request = new NHttpRequest(address, "GET", uri);

    // Setup authentication parameters
    request.addBasicAuthorization(userNameAndPassword.getUsername(), userNameAndPassword.getPassword().getString());
    // The address is set again even though the constructor already received it.
    request.setAddress(address);
    NHttpResponse httpResponse = comm.sendRequest(request);
    return httpResponse;
  }


  /**
   * Helper routine to look for the MilestoneConnect reply XML
   */
  public static boolean receiveMilestoneConnectReply(XElem root) throws IOException
  {
    String rootName = root.name();

    // Any root other than methodresponse falls through to the exception at the end.
    if (rootName.equals("methodresponse"))
    {
      XElem connectedElem = root.elem("connected");
      if (connectedElem == null)
      {
        throw new IllegalStateException("No <connected>...</connected> elem under <methodresposne>...</methodresponse>!");
      }

      XText textElem = connectedElem.text();
      if (textElem == null)
      {
        throw new IllegalStateException("No text inside <connected>...</connected> elem!");
      }

      String valueOfConnected = textElem.string();

      if (valueOfConnected.equals("yes"))
      {
        // dump it into a byte buffer instead of replying
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The reply is serialized into a local buffer that is then discarded; only the true result
        // is used by callers.
        XWriter writer = new XWriter(bos);
        root.write(writer, 2);
        writer.flush();
        return true;
      }  
      else if (valueOfConnected.equals("no"))
      {
        // "no" is the only value reported as a denial; any other text is treated as a protocol
        // error below.
        throw new BajaRuntimeException("ImageServer connection was denied.");
      }
      else
      {
        throw new IllegalStateException("Unrecognized ImageServer connection string in reply: " + valueOfConnected);
      }
    }
    
    throw new IllegalStateException("Expected <methodresponse> reply from ImageServer but received <" + rootName + "> instead!");
  }   
}
