package com.tridium.gx;

import java.io.InputStream;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.IGeom;
import javax.baja.sys.Sys;

/**
 * GxEnv provides the environment implementation for gx.
 *
 */
public abstract class GxEnv
{
  /**
   * Get the GxEnv singleton.
   */
  public static GxEnv get()
  {
    // Built lazily on first use with no lock, so two threads calling at the same moment may each
    // create an environment.
    if (env == null)
    {
      try
      {
        // A CanvasUiEnv property selects the canvas environment on any OS. On QNX the UI env
        // property picks the AWT ME or PWT one, with MicroEnv as the QNX default; every other OS
        // uses AWT SE.
        if(System.getProperty("niagara.ui.env", "").equals("CanvasUiEnv"))
        {
          env = (GxEnv)Sys.newInstance("hx", "com.tridium.hx.canvas.CanvasEnv");
          return env;
        }
        else if (System.getProperty("os.name", "").equals("QNX"))
        {
          if(System.getProperty("niagara.ui.env", "").equals("AwtMeUiEnv"))
            env = (GxEnv)Sys.newInstance("gx", "com.tridium.gx.awt.me.AwtMeEnv");
          else if(System.getProperty("niagara.ui.env", "").equals("PwtUiEnv"))
            env = (GxEnv)Sys.newInstance("pwt", "com.tridium.pwt.gx.PwtEnv");
          else
            env = (GxEnv)Sys.newInstance("gx", "com.tridium.gx.micro.MicroEnv");
        }
        else
          env = (GxEnv)Sys.newInstance("gx", "com.tridium.gx.awt.se.AwtSeEnv");
        return env;
      }
      catch (Throwable e)
      {
        // Any failure loading the chosen environment falls back to MicroEnv, and only if that
        // fails too does get throw.
        try
        {
          env = (GxEnv)Sys.newInstance("gx", "com.tridium.gx.micro.MicroEnv");
          return env;
        }
        catch (Throwable e2)
        {
          System.out.println("ERROR: Cannot load MicroEnv");
        }
      }
      throw new IllegalStateException("No GxEnv available for VM");
    }
    return env;
  }

  /**
   * Return true if this environment supports rotation.
   */
  public abstract boolean isRotationSupported();

  public abstract FontPeer makeFontPeer(BFont f);
  public abstract GeomPeer makeGeomPeer(IGeom g);
  public abstract ImagePeer makeImagePeer(BImage i);
  public abstract BImage makeImage(double w, double h);
  public abstract BImage makeImage(byte[] image);
  public BImage makeDisabled(BImage image)     { return image; }
  public BImage makeHighlighted(BImage image)  { return image; }

  public GxEnvListener getGxEnvListener() { return listener; }

  /**
   * Only one listener is held; setting another replaces the first and prints a warning.
   */
  public void setGxEnvListener(GxEnvListener listener)
  {
    if (this.listener != null)
      System.out.println(
        "WARNING: GxEnv setGxEnvListener " + this.listener);
    this.listener = listener;
  }

  public void repaintAll()
  {
    // A failing listener is only logged, so a repaint request never throws to the caller.
    try
    {
      if (listener != null) listener.repaintAll();
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Return a native GraphPaper instance for this environment,
   * otherwise throw UnsupportedOperationException.
   */
  public GraphPaper makeGraphPaper()
  {
    throw new UnsupportedOperationException("GraphPaper not supported.");
  }

  /**
   * Return a native Hatching instance for this environment,
   * otherwise throw UnsupportedOperationException.
   */
  public Hatching makeHatching()
  {
    throw new UnsupportedOperationException("Hatching not supported.");
  }

  /**
   * Load a font from the given InputStream. The default implementation does
   * nothing.
   */
  public void loadFont(InputStream in)
  {
  }

  /**
   * Get the name of the font, based on the given family alias, or null if
   * there is none. The default implementation returns null.
   *
   * @param family The family name, e.g., "default".
   * @return The name of the specified font, or null.
   */
  public String getValidFontName(String family)
  {
    return null;
  }
  
  /**
   *
   * @param family the family name.
   * @return true if the specified font family exists.
   */
  public boolean hasFont(String family)
  {
    return false;
  }

  /**
   * Change the font currently used for the specified family alias. The default
   * implementation does nothing.
   * @param family the family alias, e.g., "default".
   * @param name the family name in the font engine currently in use.
   */
  public void overrideFontFamily(String family, String name)
  {
  }
  
  GxEnvListener listener;
  private static GxEnv env;
}
