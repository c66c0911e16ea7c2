/*
 * A command that calls doBrowseEvents on the playback it was built with.
 */
package com.tridium.videoDriver.ui.playback;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

final class VideoPlaybackBrowseEventsCommand
  extends Command
{
   final BVideoPlayback playback;

   public final CommandArtifact doInvoke()
     throws Exception
   {
     playback.doBrowseEvents();
     // Returns no artifact, so there is nothing to undo.
     return null;
   }

   VideoPlaybackBrowseEventsCommand(BVideoPlayback parmVideoPlayback, BWidget parmBWidget, Lexicon lexicon,
         String keyBase)
   {
     super(parmBWidget, lexicon, keyBase);
     playback = parmVideoPlayback;
   }
}
