/*
 * An AWT environment that reports no rotation support, wraps each Graphics2D in AwtMeGraphics and
 * creates buffered images through BufferedImageHandler for the default screen configuration.
 * Geometry peers come from peer(), which builds an AwtMeGeomPeer only the first time a geom is
 * seen and stores it on the geom, so later stroke and fill calls reuse the same converted points.
 */
package com.tridium.gx.awt.me;

import com.ibm.oti.awt.image.BufferedImageHandler;
import com.tridium.gx.GeomPeer;
import com.tridium.gx.awt.AwtEnv;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;

import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;

public class AwtMeEnv
  extends AwtEnv
{

  public boolean isRotationSupported()
  {
    return false;
  }

  public Graphics makeGraphics(Graphics2D g)
  {
    return new AwtMeGraphics(g);
  }

  public Image makeBufferedImage(double width, double height)
  {
    // Width and height are cast to int, which truncates them, so 10.9 by 4.2 becomes a 10 by 4
    // image.
    return BufferedImageHandler.createImage(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(), (int)width, (int)height);
  }

  public GeomPeer makeGeomPeer(IGeom geom)
  {
    return peer(geom);
  }

  public static GeomPeer peer(IGeom geom)
  {
    // fetch the peer cached on the geom
    GeomPeer peer = (GeomPeer)geom.fw(201, null, null, null, null);
    if (peer == null)
    {
      peer = AwtMeGeomPeer.make(geom);
      // store the new peer on the geom
      geom.fw(202, peer, null, null, null);
    }
    return peer;
  }
}
