package com.tridium.videoDriver;

import javax.baja.util.Lexicon;

/**
 * VideoDriverLexicon is a container for the lexicon.
 */
public class VideoDriverLexicon
{
  ////////////////////////////////////////////////////////////////
  // Statics
  ////////////////////////////////////////////////////////////////

  /**
   * Create the lexicon.
   */
  public static final Lexicon LEX = Lexicon.make(VideoDriverLexicon.class);
  
  /**
   * Get a formatted text from the lexicon.
   * @param key lexicon key
   * @param size format argument
   * @return the text specified by the lexicon entry
   */
  public static String getLexString(String key, Object size)
  {
    // The single argument is wrapped in a one-element array, so the lexicon entry must use only
    // the first placeholder.
    return LEX.getText(key, new Object[] {size});
  }

  /**
   * Get a formatted text from the lexicon.
   * @param key lexicon key
   * @param message first format argument
   * @param size second format argument
   * @return the text specified by the lexicon entry
   */
  public static String getLexString(String key, Object message, Object size)
  {
    // Arguments are passed in this order, so the lexicon entry's first placeholder receives
    // message and its second receives size.
    return LEX.getText(key, new Object[] {message, size});
  }

}
