/*
 * Supplies the gx environment for micro rendering: fonts and images get peers built from data
 * files, geometry uses the default peer, rotation is reported as supported, and both makeImage
 * overloads throw UnsupportedOperationException.
 */
package com.tridium.gx.micro;

import com.tridium.gx.DefaultGeomPeer;
import com.tridium.gx.FontPeer;
import com.tridium.gx.GeomPeer;
import com.tridium.gx.GxEnv;
import com.tridium.gx.ImagePeer;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.IGeom;
import javax.baja.log.Log;

public class MicroEnv
  extends GxEnv
{                                

  static Log log = Log.getLog("gx.image");

  public boolean isRotationSupported() 
  { 
    return true; 
  }
            
  public FontPeer makeFontPeer(BFont font) 
  { 
    return peer(font); 
  }
  
  public GeomPeer makeGeomPeer(IGeom geom) 
  { 
    return DefaultGeomPeer.make(geom); 
  }

  public ImagePeer makeImagePeer(BImage image) 
  { 
    return peer(image); 
  }
  
  public BImage makeImage(byte[] bytes) 
  {
    throw new UnsupportedOperationException("Memory images not supported.");
  }
  
  public BImage makeImage(double width, double height) 
  {
    throw new UnsupportedOperationException("Memory images not supported.");
  }

////////////////////////////////////////////////////////////////
// Peer
////////////////////////////////////////////////////////////////
        
  public static MicroFontPeer peer(BFont font) 
  {                
    // Tries the exact name, style and size first, and asks for a relative font only on a miss; if
    // both reads return null it throws. The peer keeps the requested size, so a relative font of
    // another size is scaled by MicroFontPeer.
    MicroFont f = MicroFontReader.read(font);
    if (f == null) 
    {  
      BFont relFont = MicroFontReader.findRelative(font);
      if (relFont != null) f = MicroFontReader.read(relFont);      
    }
    
    if (f == null) 
    {
      throw new RuntimeException("MicroEnv: Could not find peer for: " + font);
    }
        
    return new MicroFontPeer(f, font.getSize());
  }
  
  public static MicroImagePeer peer(BImage image) 
  {
    return new MicroImagePeer(image);
  }
  
}
