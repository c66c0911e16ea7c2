/*
 * A command that calls doPlayFromTimeIndex on the playback it was built with.
 */
package com.tridium.videoDriver.ui.playback;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

final class VideoPlaybackPlayFromTimeIndexCommand
  extends Command
{
   final BVideoPlayback playback;

   public final CommandArtifact doInvoke()
     throws Exception
   {
     playback.doPlayFromTimeIndex();
     // Returns no artifact, so there is nothing to undo.
     return null;
   }

   VideoPlaybackPlayFromTimeIndexCommand(BVideoPlayback parmVideoPlayback, BWidget parmBWidget, Lexicon lexicon,
         String keyBase)
   {
     super(parmBWidget, lexicon, keyBase);
     playback = parmVideoPlayback;
   }
}
