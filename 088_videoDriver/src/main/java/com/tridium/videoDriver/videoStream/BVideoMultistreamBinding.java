/*
 * Specializes the video stream binding for a multistream pane. The pane's video players are
 * gathered, and the first stream binding found on each player's widget supplies that player's
 * camera ord. The non-null ords become the list of source ords in one set of playback params,
 * which are copied from the pane rather than from a single player. The inherited resolve chain is
 * narrowed so that the station target must be a BIVideoMultistreamServer and the decoder an
 * IVideoMultistreamDecoder. A ReplayManager replaces the default playback callback object.
 */
package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane;
import com.tridium.videoDriver.videoStream.decoder.IVideoMultistreamDecoder;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/*
----------------------------------------
A BVideoStreamBinding bound to a BVideoMultistreamPane. The cameras of
all video players in the pane are streamed through one
BIVideoMultistreamServer.
*/
public class BVideoMultistreamBinding extends BVideoStreamBinding
{
    /**
     * @exclude
     */
    public Type getType()
    {
        return TYPE;
    }

    // Make sure the target is a BIVideoMultistreamServer
    protected boolean resolveStationTarget()
    {
        // The inherited resolution stores the target in stationTargetComponent. A target that
        // resolves but is not a multistream server still returns false, so resolveFresh stops
        // before reaching resolveVideoSource.
        if (super.resolveStationTarget())
        {
            return stationTargetComponent instanceof BIVideoMultistreamServer;
        }
        return false;
    }

    // Given a BIVideoPlayer, obtain the ord of its video stream binding.
    public static BOrd getCameraOrdForVideoPlayer(BIVideoPlayer videoWidget)
    {
        // Stays null when the widget is not a BWidget or carries no BVideoStreamBinding.
        BOrd cameraOrd = null;
        BVideoStreamBinding videoStreamBinding = getVideoStreamBinding(videoWidget);

        if (videoStreamBinding != null)
        {
            cameraOrd = videoStreamBinding.getOrd();
        }
        return cameraOrd;
    }

    // Return the BOrdList of camera ords contained in the multistream pane.
    public BOrdList getCameraList()
    {
        // getWidget is cast to the pane type, so this null check only covers a binding that has no
        // widget at all.
        BVideoMultistreamPane multistreamPane = getVideoMultistreamPane();
        if (multistreamPane == null)
        {
            throw new IllegalStateException("Unable to find video MULTISTREAM pane.");
        }

        return getCameraList(multistreamPane);
    }

    // Return the BOrdList of camera ords contained in the sent pane.
    public BOrdList getCameraList(BVideoMultistreamPane multistreamPane)
    {
        // A null or empty player array yields BOrdList.NULL rather than a list with zero entries.
        BOrdList camList = BOrdList.NULL;
        BIVideoPlayer[] videoPlayers = multistreamPane.getVideoPlayers();
        if ((videoPlayers != null) && (videoPlayers.length > 0))
        {

            Array<BOrd> ords = new Array<BOrd>(BOrd.class);

            for (int i = 0; i < videoPlayers.length; i++)
            {
                // get the camera ord for each videoPlayer and add to the array
                BOrd ord = getCameraOrdForVideoPlayer(videoPlayers[i]);
                // Players whose binding is missing or whose ord is BOrd.NULL are skipped, so the
                // list can be shorter than the player count. For example, three players with one
                // unbound give two ords.
                if ((ord != null) && !ord.equals(BOrd.NULL))
                {
                    ords.add(ord);
                }
            }
            camList = BOrdList.make(ords.trim());
        }
        return camList;
    }


    protected void resolvePlaybackParams()
    {
        BVideoMultistreamPane multistreamPane = getVideoMultistreamPane();
        if (multistreamPane == null)
        {
            throw new IllegalStateException("Unable to find video MULTISTREAM pane.");
        }

        BPlaybackParams params = (BPlaybackParams)multistreamPane.getPlaybackParams().newCopy();

        // The order here is the reverse of the base class: the source initializes the params
        // first, so the slot path ord set next replaces any source ord the initializer wrote.
        videoSource.initPlaybackParams(params, videoPlaybackSession);

        params.setVideoSourceOrd(videoSource.getSlotPathOrd());

        // With no players the method returns before assigning playbackParams, so params from an
        // earlier attempt, if any, stay in the field.
        BIVideoPlayer[] videoPlayers = multistreamPane.getVideoPlayers();
        if ((videoPlayers != null) && (videoPlayers.length > 0))
        {
            params.setVideoSourceOrds(getCameraList(multistreamPane));
        }
        else
        {
            return;
        }
        playbackParams = params;
    }


    protected boolean resolveVideoDecoder()
    {
        // By the time of this check, the base resolution has already handed the new decoder to the
        // player and stored it in videoDecoder. This override only adds the requirement that it be
        // a multistream decoder.
        boolean isResolved = super.resolveVideoDecoder();
        if (isResolved && videoDecoder != null)
        {
            return videoDecoder instanceof IVideoMultistreamDecoder;
        }
        return false;
    }

    public static BVideoStreamBinding getVideoStreamBinding(BIVideoPlayer videoWidget)
    {
        // Only BWidget players carry bindings. Any other implementation prints a message to
        // standard output and yields null.
        if (videoWidget instanceof BWidget)
        {
            BBinding[] bindings = ((BWidget)videoWidget).getBindings();

            for (int i = 0; i < bindings.length; i++)
            {
                // The first match wins, and a subclass such as a multistream binding also matches.
                if (bindings[i] instanceof BVideoStreamBinding)
                {
                    return (BVideoStreamBinding) bindings[i];
                }
            }
        }
        else
        {
            System.out.println("VideoPlayer must be a BWidget.");
        }
        return null;
    }

    public BVideoMultistreamPane getVideoMultistreamPane()
    {
        return (BVideoMultistreamPane)getWidget();
    }

    public BVideoMultistreamBinding()
    {
        // The superclass constructor chain first installs the default restart callback and then
        // replaces it with this ReplayManager. The ReplayManager is then prepared with this
        // binding.
        super(new ReplayManager());
        ((ReplayManager)videoPlaybackWidget).prepareForReplay(this);
    }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

    /**
     * @exclude
     */
    public static final Type TYPE = Sys.loadType(BVideoMultistreamBinding.class);
}
