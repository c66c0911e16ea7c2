package com.tridium.gx;

/**
 * GxEnvListener is told by the GxEnv when everything on screen
 * must be painted again (for example once an image has loaded).
 */
public interface GxEnvListener
{
  /**
   * Called by the GxEnv whenever everything on screen must be painted again.
   */
  public void repaintAll();
}
