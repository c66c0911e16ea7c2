package org.gardenor.ffmpeg;

import javax.baja.util.Lexicon;

/**
 * Lexicon provides access to the keys of the resources contained
 * in this Java package's text file.
 * 
 */
public class FfmpegLexicon
{

////////////////////////////////////////////////////////////////
// ModuleLexicon
////////////////////////////////////////////////////////////////

  /**
   * The Lexicon for this Java package.
   */
  public static final Lexicon LEX = Lexicon.make(FfmpegLexicon.class);

}
