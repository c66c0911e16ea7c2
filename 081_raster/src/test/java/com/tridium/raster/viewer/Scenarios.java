package com.tridium.raster.viewer;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;

/**
 * Work done inside the booted runtime (module rastertest, see ViewerJobTest).
 */
public class Scenarios
{
  /**
   * Read a file the way the picture viewer does and make its image:
   * returns the file's type, then width, height and the ARGB pixels.
   */
  public static Object[] show(String path) throws Exception
  {
    // The cast throws ClassCastException when the ord resolves to something that is not a file.
    BIFile file = (BIFile)BOrd.make("file:" + path).get();
    BImage image = ImageUtil.toBImage(ImageUtil.read(file));
    image.sync();
    // Only JDK types (String, Integer, int[]) are returned, so the caller can cast them from
    // outside the runtime's class loader.
    return new Object[] { file.getType().toString(), new Integer((int)image.getWidth()),
      new Integer((int)image.getHeight()), image.getPixels() };
  }
}
