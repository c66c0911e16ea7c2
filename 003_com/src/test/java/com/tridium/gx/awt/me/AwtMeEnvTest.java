package com.tridium.gx.awt.me;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * The AWT ME environment (the graphics environment's choice on QNX when the UI environment asks
 * for it): its graphics fill in a solid brush's colour and a gradient in its first stop's.
 */
@RunWith(ModuleTestHome.InModule.class)
public class AwtMeEnvTest
{
  public static class Checks
  {
    @Test public void drawsSolidBrushesAndGradientsInTheirFirstStop() throws Exception
    {
      // as GxEnv makes it on QNX when niagara.ui.env is AwtMeUiEnv
      AwtMeEnv env = (AwtMeEnv)Sys.newInstance("gx", "com.tridium.gx.awt.me.AwtMeEnv");

      // getRGB sets a top byte even without alpha, hence the 0xffffff masks below.
      BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
      Graphics g = env.makeGraphics(img.createGraphics());
      g.setBrush(BBrush.makeSolid(BColor.make(255, 0, 0)));
      g.fillRect(0, 0, 10, 10);
      // Blue at 0% and green at 100%.
      g.setBrush(BBrush.make("linearGradient( stop(0% #0000ff) stop(100% #00ff00) )"));
      g.fillRect(10, 0, 10, 10);
      assertEquals(0xff0000, img.getRGB(5, 5) & 0xffffff);
      assertEquals(0x0000ff, img.getRGB(15, 5) & 0xffffff);
      // The far right pixel still reads blue, so the gradient is filled in its first stop rather
      // than blended.
      assertEquals(0x0000ff, img.getRGB(19, 5) & 0xffffff);
    }
  }
}
