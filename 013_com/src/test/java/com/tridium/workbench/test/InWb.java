package com.tridium.workbench.test;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs the checks of a test class inside the booted runtime, linked to the classes of the
 * workbench module (see WbHome).  The checks are the nested class "Checks" of the test class;
 * the test class itself names no shell class, so the class path can load it without the module.
 */
public class InWb extends BlockJUnit4ClassRunner
{
  public InWb(Class<?> k)
    throws Exception
  {
    super(WbHome.reload(k.getName() + "$Checks"));
  }
}
