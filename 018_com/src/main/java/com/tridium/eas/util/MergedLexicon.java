package com.tridium.eas.util;

import javax.baja.util.Lexicon;

/**
 * Merges two {@link Lexicon}s, giving preference to the first one listed:
 * a key missing from the first Lexicon is looked up in the second.
 * 
 *
 */
public class MergedLexicon
   extends Lexicon
{

   public static MergedLexicon make( Lexicon lex1, Lexicon lex2  )
   {
      return new MergedLexicon( lex1, lex2 );
   }


   
   protected MergedLexicon( Lexicon lex1, Lexicon lex2 )
   {
      // No backing lexicon data of its own; every lookup goes to lex1 and lex2.
      super( null, null );
      this.lex1 = lex1;
      this.lex2 = lex2;
   }
   
   
   public String get( String key )
   {
      // lex2 is only consulted when lex1 has no value for the key.
      String val = lex1.get( key );
      if( val == null )
         val = lex2.get( key );
      return val;
   }
   
   
   public String toString()
   {
      return "MergedLexicon: Lexicon1(" + lex1.toString() + "), Lexicon2(" + lex2.toString() + ")";
   }
   
   
   private Lexicon lex1;
   private Lexicon lex2;
}
