package com.tridium.gx;

import javax.baja.gx.IGeom;
import javax.baja.gx.IRectGeom;

/**
 * GeomPeer is the environment's implementation of the hit
 * testing and bounds of a geometry.
 */
public interface GeomPeer
{
  /** The geometry this peer stands for. */
  public IGeom geom();

  /**
   * The rectangle enclosing the geometry.
   */
  public IRectGeom bounds();
  public boolean contains(double x, double y);
  public boolean contains(IGeom g);
  /**
   * Tests the rectangle with corner x,y, width w and height h.
   */
  public boolean contains(double x, double y, double w, double h);
  public boolean intersects(IGeom g);
  public boolean intersects(double x, double y, double w, double h);
  /**
   * Returns the overlap as a new geometry.
   */
  public IGeom intersection(IGeom g);
  public IGeom intersection(double x, double y, double w, double h);
}
