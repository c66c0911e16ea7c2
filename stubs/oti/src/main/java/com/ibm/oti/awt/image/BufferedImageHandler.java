// Stands in for a part this project does not ship: the image support of an embedded VM's AWT
// class library (com.ibm.oti.awt.image).
package com.ibm.oti.awt.image;

import java.awt.GraphicsConfiguration;
import java.awt.Image;

/**
 * BufferedImageHandler makes the off-screen images of the embedded VM's AWT.
 */
public class BufferedImageHandler
{
  /** An off-screen image of the given size, compatible with the configuration. */
  public static Image createImage(GraphicsConfiguration gc, int width, int height)
  {
    return gc.createCompatibleImage(width, height);
  }
}
