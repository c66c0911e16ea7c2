package javax.baja.gx;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.baja.naming.BOrd;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * Drawing through the AWT back end: a memory image painted with brushes, transforms, paths
 * and gradients shows the pixels the values describe, and an image file loads with its size
 * and pixels.
 */
@RunWith(ModuleTestHome.InModule.class)
public class DrawingTest
{
  /** The checks, run inside the runtime by ModuleTestHome.InModule. */
  public static class Checks
  {
    /**
     * Pixels are ARGB ints in row-major order, so (7,2) in a 40-wide image is index 2*40+7 = 87.
     */
    static int px(BImage img, int x, int y)
    {
      return img.getPixels()[y * (int)img.getWidth() + x];
    }

    @Test public void brushesTransformsAndShapesPaintTheirPixels()
    {
      BImage img = BImage.make(40, 20);
      assertEquals(40, img.getWidth(), 0);
      assertEquals(20, img.getHeight(), 0);
      Graphics g = img.getGraphics();
      g.setBrush(BColor.red);
      // push and pop keep the translate from reaching the later fills.
      g.push();
      g.translate(5, 0);
      g.fillRect(0, 0, 5, 5);                           // lands at 5..9, 0..4
      g.pop();
      g.push();
      g.transform(BTransform.make("translate(20,0) scale(2)"));
      g.setBrush(BColor.make("#0000ff"));
      g.fillRect(0, 0, 5, 5);                           // lands at 20..29, 0..9
      g.pop();
      // After the pops the path is drawn in plain image coordinates, with no translate or scale.
      g.setBrush(BBrush.make("#00ff00"));
      g.fill(BPathGeom.make("M0,10 L10,10 L10,20 Z"));  // triangle below the red square
      g.dispose();

      assertEquals(0xffff0000, px(img, 7, 2));
      // The top byte is alpha. A pixel nothing painted has alpha 0, so the translate really moved
      // the square off x 0..4.
      assertEquals(0, px(img, 2, 2) >>> 24);            // untouched: transparent
      assertEquals(0xff0000ff, px(img, 28, 8));
      // Scale 2 makes the blue square 10 wide from x 20, so x 31 is past its right edge at 29.
      assertEquals(0, px(img, 31, 8) >>> 24);
      assertEquals(0xff00ff00, px(img, 9, 17));
      assertEquals(0, px(img, 1, 18) >>> 24);           // outside the triangle
    }

    @Test public void imageGraphicsWithNoClipSetHaveAClipOverTheImage()
    {
      Graphics g = BImage.make(40, 20).getGraphics();
      RectGeom clip = new RectGeom(g.getClipBounds());
      assertTrue(clip.toString(), clip.contains(0, 0, 40, 20));
      g.dispose();
    }

    @Test public void linearGradientRunsFromFirstToLastStop()
    {
      BImage img = BImage.make(100, 4);
      Graphics g = img.getGraphics();
      g.setBrush(BBrush.make("linearGradient( stop(0% #ff0000) stop(100% #0000ff) )"));
      g.fillRect(0, 0, 100, 4);
      g.dispose();
      // Pixels 1 and 98 sit near, not at, the ends of the gradient, so the checks allow a margin
      // on each channel.
      int left = px(img, 1, 1), right = px(img, 98, 1);
      assertTrue(Integer.toHexString(left), ((left >> 16) & 0xff) > 200 && (left & 0xff) < 55);
      assertTrue(Integer.toHexString(right), (right & 0xff) > 200 && ((right >> 16) & 0xff) < 55);
    }

    @Test public void imageFilesLoadWithSizeAndPixels() throws Exception
    {
      BufferedImage b = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
      // The left half is solid red and the right half solid green. With only two opaque colours,
      // both formats are expected to give them back exactly.
      for (int x = 0; x < 32; ++x) for (int y = 0; y < 16; ++y) b.setRGB(x, y, x < 16 ? 0xffff0000 : 0xff00ff00);
      File dir = Files.createTempDirectory("gximg").toFile();
      File gif = new File(dir, "two.gif");
      File png = new File(dir, "two.png");
      ImageIO.write(b, "gif", gif);
      ImageIO.write(b, "png", png);
      for (File f : new File[] { gif, png })
      {
        // A local file ord loads the written file. The checks read the image only after sync().
        BImage img = BImage.make(BOrd.make("local:|file:" + f.getAbsolutePath())).sync();
        assertTrue(f.getName(), img.isLoaded());
        assertEquals(f.getName(), 32, img.getWidth(), 0);
        assertEquals(f.getName(), 16, img.getHeight(), 0);
        assertEquals(f.getName(), 0xffff0000, px(img, 1, 1));
        assertEquals(f.getName(), 0xff00ff00, px(img, 30, 14));
      }
    }
  }
}
