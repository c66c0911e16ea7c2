package com.tridium.platcrypto.util;

import javax.baja.file.BDataFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * A PEM file contains base-64 encoded text with a prefix that defines the
 * contents of the Base64-encoded bytes.
 *
 */
public class  BPemFile
  extends BDataFile
{
  /*-
   class BPemFile
   {         
   parent javax.baja.file.BDataFile;
   }
   -*/
  
 /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * Type registration happens once, when the class loads; getType always returns this shared
   * instance.
   */
  public static final Type TYPE = Sys.loadType(BPemFile.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final Lexicon lex = Lexicon.make("platCrypto");
  public BIcon getIcon()
  {
    return icon;
  }
  
  /**
   * Every PEM file shows the same certificate icon, which is built once and shared by all
   * instances.
   */
  private static final BIcon icon = BIcon.std("files/certificate.png");
    
  
}
