package com.tridium.ui.test;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs the checks of a test class inside the booted runtime, linked to the classes of the
 * bajaui module (see UiHome).  The checks are the nested class "Checks" of the test class; the
 * test class itself names no toolkit class, so the class path can load it without the module.
 */
public class InUi extends BlockJUnit4ClassRunner
{
  public InUi(Class<?> k)
    throws Exception
  {
    // The runner reads the @Test methods of the reloaded Checks class, so they link to the
    // module's classes.
    super(UiHome.reload(k.getName() + "$Checks"));
  }
}
