package com.tridium.videoDriver.ui.playback;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * Command that opens the event browser of the playback.
 */
final class BVideoPlaybackClosure2
  extends Command
{
   final BVideoPlayback playback;

   public final CommandArtifact doInvoke()
     throws Exception
   {
     playback.doBrowseEvents();
     return null;
   }

   BVideoPlaybackClosure2(BVideoPlayback parmVideoPlayback, BWidget parmBWidget, Lexicon lexicon,
         String s)
   {
     super(parmBWidget, lexicon, s);
     playback = parmVideoPlayback;
   }
}
