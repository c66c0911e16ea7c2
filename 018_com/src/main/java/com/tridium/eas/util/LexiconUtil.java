package com.tridium.eas.util;

import java.util.Locale;

import javax.baja.util.Lexicon;

/**
 *  The lexicon utility class.
 */

public class LexiconUtil {

    /**
     *  This function composes a Locale from a Lexicon
     */    
    public static Locale getLocale(Lexicon lexicon)
    {   
        // No language on the lexicon falls back to the JVM default locale.
        if (lexicon.language == null)
        {
            return Locale.getDefault();
        }
        else
        {   
        //here we have a Lexicon associated to a language
            return new Locale(lexicon.language,"");
        }
    }
}
