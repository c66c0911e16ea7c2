package com.tridium.videoDriver.ui.playback;

import com.tridium.videoDriver.enums.BPlaybackSpeedEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;

/**
 *
 * PlaybackGroup adds an enhancement to ToggleCommandGroup where selection
 * can be denied.
 *
 */
public class PlaybackGroup
  extends ToggleCommandGroup
{

  protected final BVideoPlayback videoPlayback;
  
  /**
   * Maps a command to its button by identity; a command of this BVideoPlayback with no button here
   * throws.
   */
  protected BPlaybackButton getPlaybackButton(ToggleCommand command) {
    if (command == videoPlayback.rwdCmd) {
     return videoPlayback.rwdButton;
    } else if (command == videoPlayback.ffwdCmd) {
      return videoPlayback.ffwdButton;
    } else if (command == videoPlayback.liveCmd) {
      return videoPlayback.liveButton;
    } else if (command == videoPlayback.srwdCmd) {
      return videoPlayback.srwdButton;
    } else if (command == videoPlayback.sfwdCmd) {
      return videoPlayback.sfwdButton;
    } else if (command == videoPlayback.playCmd) {
      return videoPlayback.playButton;
    } else if (command == videoPlayback.pauseCmd) {
      return videoPlayback.pauseButton;
    }
    throw new BajaRuntimeException("Not implemented for command " + command);
  }
  
  protected void denySelection() {
    videoPlayback.changePlaybackControlDenied();
  }
  
  protected void allowSelection(BPlaybackTypeEnum playbackTypeEnum, BPlaybackSpeedEnum playbackSpeedEnum) {
    videoPlayback.changePlaybackAllowed(this.getSelected(),
        playbackTypeEnum,
        playbackSpeedEnum, false);
  }
  
  public PlaybackGroup(BVideoPlayback vp) {
    videoPlayback = vp;
  }

  /**
   * Here, each playback control selection is mapped to a playback type and speed and
   * passed to the videoPlayback object, or the selection is denied.
   */
  public void selected(ToggleCommand command) {
    // Selections are ignored while the playback is not running.
    if (this.videoPlayback.isRunning()) {
      BPlaybackButton pc = getPlaybackButton(command);
      
      int buttonIntensity = pc.getIntensity();
      
      // Intensity 0 does nothing; intensity n above 0 maps to speed n-1, so intensity 1 is speed
      // 0, and intensity above 10 is denied.
      if (buttonIntensity < 0) {
        throw new IllegalStateException("MultiSpeedToggleCommand command.getIntensity() should not be less than zero.");
      }
      else if (buttonIntensity == 0) {
        // Intensity zero: nothing to do
        return;
      }
      else {
        //buttonIntensity starts from one here. Subtract one to convert to speed indication:
        int speedCorrected =  (pc.getIntensity()-1);
        
        if (speedCorrected > 9) {
          denySelection();
        }
        else {
          // Get playback enum corresponding to pressed button:
          BPlaybackSpeedEnum playbackSpeedEnum = BPlaybackSpeedEnum.make(speedCorrected);            
          
          if (command == videoPlayback.rwdCmd) {
            allowSelection(BPlaybackTypeEnum.fastRew, playbackSpeedEnum);
          }
          else if (command == videoPlayback.ffwdCmd) {
            // Respond only if live isn't currently selected
            if (videoPlayback.mostRecentValidSelection == videoPlayback.liveCmd) {
              denySelection();
            }
            else {
              allowSelection(BPlaybackTypeEnum.fastFwd, playbackSpeedEnum);
            }
          }
          else if (command == videoPlayback.playCmd) {
            allowSelection(BPlaybackTypeEnum.play, playbackSpeedEnum);
          }
          else if (command == videoPlayback.srwdCmd) {
            allowSelection(BPlaybackTypeEnum.slowRew, playbackSpeedEnum);
          }
          else if (command == videoPlayback.sfwdCmd) {
            // Respond only if live isn't currently selected
            if (videoPlayback.mostRecentValidSelection == videoPlayback.liveCmd) {
              denySelection();
            }
            else {
              allowSelection(BPlaybackTypeEnum.slowFwd, playbackSpeedEnum);
            }
          }
          else if (command == videoPlayback.liveCmd) {
            // Respond only if live isn't currently selected
            if ((buttonIntensity==1) && videoPlayback.mostRecentValidSelection != videoPlayback.liveCmd) {
              allowSelection(BPlaybackTypeEnum.live, playbackSpeedEnum);
            }
          }

          else if (command == videoPlayback.pauseCmd) {
            // Only the first intensity level pauses
            if (buttonIntensity == 1) {
              allowSelection(BPlaybackTypeEnum.pause, playbackSpeedEnum);
            }
            else {
              denySelection();
            }
          }
          
          else {
            // Any command not handled here throws, so adding a command needs a branch both here
            // and in getPlaybackButton.
            throw new BajaRuntimeException("Video player selection not implemented: " + command);
          }
        }
      }
    }
  }

}
