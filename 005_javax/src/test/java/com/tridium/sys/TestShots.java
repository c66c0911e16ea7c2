package com.tridium.sys;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * What the screen tests of the parts share (through this part's test-jar): a field of a widget
 * read by reflection, and a picture of the screen.
 */
public final class TestShots
{
  /** The value of the field of the name, declared by the object's class or a superclass. */
  public static Object field(Object o, String name) throws Exception
  {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      try
      {
        // getDeclaredField sees only the class's own fields, private ones included, so the loop
        // walks up the superclasses. At the top class, the last NoSuchFieldException is rethrown.
        Field f = c.getDeclaredField(name);
        // Needed for private and protected fields.
        f.setAccessible(true);
        return f.get(o);
      }
      catch (NoSuchFieldException e) { if (c.getSuperclass() == null) throw e; }
  }

  /** Saves the screen as &lt;name&gt;.png in the folder the system property names, if it names one. */
  public static void shot(String dirProperty, String name) throws Exception
  {
    String dir = System.getProperty(dirProperty);
    if (dir == null) return;
    new File(dir).mkdirs();
    shot(new File(dir, name + ".png"));
  }

  /** Saves the screen as a PNG file, once what was opened last has had time to paint; null: none. */
  public static void shot(File png) throws Exception
  {
    if (png == null) return;
    // A fixed 1.2 s pause rather than a wait for painting; a slow machine may capture a
    // half-painted window.
    Thread.sleep(1200);
    // Captures an area of the default screen size from the origin; Robot fails in a headless JVM.
    ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png", png);
  }
}
