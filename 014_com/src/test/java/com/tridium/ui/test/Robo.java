package com.tridium.ui.test;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;

import com.tridium.ui.UiEnv;

/**
 * Drives open windows as a person does: real mouse clicks and key strokes through
 * java.awt.Robot (so they go through the AWT shell's event handling), and finds the shells
 * the widget application holds.  Loaded inside the bajaui module (see UiHome).
 */
public final class Robo
{
  public Robo()
    throws Exception
  {
    robot = new Robot();
    robot.setAutoDelay(30);
  }

  /** Clicks the middle of the widget, which must be showing. */
  public void click(BWidget w)
    throws Exception
  {
    click(w, w.getWidth() / 2, w.getHeight() / 2, 1);
  }

  /** Clicks at (x, y) in the widget's coordinates, count times. */
  public void click(BWidget w, double x, double y, int count)
    throws Exception
  {
    Point p = w.translateToScreen(new Point(x, y));
    robot.mouseMove((int)Math.round(p.x), (int)Math.round(p.y));
    for (int i = 0; i < count; ++i)
    {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    idle();
  }

  /** Presses and releases a key, with the modifier key held if not 0. */
  public void key(int modifier, int code)
    throws Exception
  {
    if (modifier != 0) robot.keyPress(modifier);
    robot.keyPress(code);
    robot.keyRelease(code);
    if (modifier != 0) robot.keyRelease(modifier);
    idle();
  }

  /** Types lower case letters, digits and spaces. */
  public void type(String s)
    throws Exception
  {
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      key(0, c == ' ' ? KeyEvent.VK_SPACE : Character.toUpperCase(c));
    }
  }

  public void idle()
    throws Exception
  {
    robot.waitForIdle();
    Thread.sleep(150);
    robot.waitForIdle();
  }

  /** Waits up to 10 seconds for a showing shell of the class, and returns it. */
  public <T extends BWidgetShell> T waitForShell(Class<T> cls)
    throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end)
    {
      T t = findShell(cls);
      if (t != null) { idle(); return t; }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + cls.getName() + " opened");
  }

  /** The last mounted shell of the class that shows (a window is mounted before it shows), or null. */
  public static <T extends BWidgetShell> T findShell(Class<T> cls)
  {
    BWidgetShell[] shells = UiEnv.app.getShells();
    for (int i = shells.length - 1; i >= 0; --i)
      if (cls.isInstance(shells[i]) && (!(shells[i] instanceof BWindow) || ((BWindow)shells[i]).isShowing())) return cls.cast(shells[i]);
    return null;
  }

  /** The first widget under root (root included) of the class whose text is text (null: any). */
  public static <T extends BWidget> T find(BWidget root, Class<T> cls, String text)
  {
    if (cls.isInstance(root))
    {
      if (text == null) return cls.cast(root);
      if (root instanceof javax.baja.ui.BLabel && text.equals(((javax.baja.ui.BLabel)root).getText()))
        return cls.cast(root);
    }
    BWidget[] kids = root.getChildWidgets();
    for (int i = 0; i < kids.length; ++i)
    {
      T t = find(kids[i], cls, text);
      if (t != null) return t;
    }
    return null;
  }

  private final Robot robot;
}
