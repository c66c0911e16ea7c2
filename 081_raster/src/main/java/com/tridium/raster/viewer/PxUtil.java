package com.tridium.raster.viewer;

import com.tridium.gx.awt.AwtEnv;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;

/**
 * PxUtil provides static helper utilities for working with
 * PX files.
 */
public class PxUtil
{

//////////////////////////////////////////////////////////////////////////
// Import
//////////////////////////////////////////////////////////////////////////

  /**                        
   * Read the specified file and render it as AWT buffered image.
   */              
  public static BufferedImage read(BIFile file)
  {    
    // decode
    try
    {      
      // Any failure while decoding or rendering makes this method return null instead of throwing.
      BWidget root = new PxDecoder(file).decodeDocument();
      
      // sync all the images
      syncImg(root);
      
      // get size
      root.computePreferredSize();
      int w = (int)root.getPreferredWidth();
      // A widget with no preferred size still renders at a 100 by 100 default.
      if (w <= 0) w = 100;
      int h = (int)root.getPreferredHeight();
      if (h <= 0) h = 100;
      
      // render
      root.setBounds(0, 0, w, h);
      // Layout must follow setBounds so children are placed within the final size before painting.
      root.layout();
      BufferedImage img= new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = img.createGraphics();
      g2d.setClip(0, 0, w, h);
      Graphics g = ((AwtEnv)AwtEnv.get()).makeGraphics(g2d);
      root.paint(g);      
      g.dispose();
      return img;
    }
    catch(Exception e)
    {
      return null;
    }      
  }  
  
  /**
   * Recursive sync of all the images in the widget tree
   */          
  private static void syncImg(BWidget wid)
    throws Exception
  {
    // Any property of BImage type is synced; a null value there would throw and fail the whole
    // read.
    Property[] props = wid.getPropertiesArray();
    int n = props.length;
    for(int i=0; i<n; ++i)
      if (props[i].getType().is(BImage.TYPE))
        ((BImage)wid.get(props[i])).sync();
        
    BWidget[] kids = wid.getChildWidgets();
    n = kids.length;
    for(int i=0; i<n; ++i)
      syncImg(kids[i]);
  }
  
}
