package com.tridium.gx.test;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs the checks of a test class inside the booted runtime, linked to the classes of the gx
 * module (see GxHome).  The checks are the nested class "Checks" of the test class; the test
 * class itself names no gx class, so the class path can load it without the module.
 */
public class InGx extends BlockJUnit4ClassRunner
{
  public InGx(Class<?> k)
    throws Exception
  {
    super(GxHome.reload(k.getName() + "$Checks"));
  }
}
