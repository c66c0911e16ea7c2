/*
 * Camera that answers the camera hooks with empty results. Type, action, topic, event and format
 * accessors return null, alarms report disabled, playback setup does nothing and no decoder is
 * made. Pinging succeeds without any communication.
 */
package com.tridium.nvideo.camera;

import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BNullVideoCamera extends BVideoCamera
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNullVideoCamera.class);

    public Type getNetworkType()            { return null; }

    protected Type getMoveToPresetReqType()  { return null; }
    protected Type getStorePresetReqType() { return null; }
    protected Type getZoomReqType()          { return null; }
    protected Type getFocusCtrlReqType()     { return null; }
    protected Type getIrisCtrlReqType()      { return null; }

    public Action getMoveToPresetAction() { return null; }
    public Action getStorePresetAction() { return null; }

    public Topic getFireVideoEventTopic() { return null; }
    public BEnum[] getSupportedEventTypeEnums() { return null; }
    public boolean isAlarmEnabled(BEnum eventType) { return false; }

    public BEnumRange getVideoFormatTypes() { return null; }
  
    public void initPlaybackParams(BPlaybackParams p, IVideoSession s) {}
    public IVideoDecoder makeVideoDecoder(BPlaybackParams p) { return null; }

    @Override
    public void doPing() throws Exception
    {       
        // Reports a successful ping without contacting anything, so health checks always pass for
        // this camera.
        pingOk();
    }

    @Override
    public BAbsTime getCameraTime()
    {
        // No camera clock is available, so callers receive null instead of a time.
        return null;
    }

}
