package org.gardenor.ffmpeg;

import javax.baja.util.Lexicon;

/**
 * Lexicon provides access to the keys of the resources contained
 * in this Java package's text file.
 * 
 */
public class FfmpegLexicon
{

  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////

  static Class lexiconClass;

////////////////////////////////////////////////////////////////
// ModuleLexicon
////////////////////////////////////////////////////////////////

  /**
   * The Lexicon for this Java package.
   */
  public static final Lexicon LEX = Lexicon.make(lexiconClass != null ? lexiconClass : (lexiconClass = loadClass("[Lorg.gardenor.ffmpeg.FfmpegLexicon;", false)));

  ///////////////////////////////////////////////////////////
  // Class.forName support
  ///////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean isArray)
  {
    // With isArray false, the element class of the named array type is returned. A lookup failure
    // is rethrown as NoClassDefFoundError.
    try
    {
      Class cls = Class.forName(className);
      return isArray ? cls : cls.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
