package com.tridium.kitpxDisplay;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.workbench.view.BWbView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.kitpx.BTouchSlider;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.sys.TestShots;

/**
 * The display settings views open in the shell (behind the licence check, as the tests boot the
 * runtime) on a display platform service: the color view shows the service's gamma, brightness
 * and contrast on its sliders and a slider moved sets the service's value through its action; the
 * screen saver view shows its settings and saving them saves the service's properties.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class DisplayViewsTest
{
  public static class Checks
  {
    static BWbView show(BNiagaraWbFrame frame, String ord, Class<?> view)
      throws Exception
    {
      frame.hyperlink(BOrd.make(ord));
      for (int i = 0; i < 3000 && !view.isInstance(frame.getActiveView()); ++i) Thread.sleep(10);
      assertTrue(String.valueOf(frame.getActiveView()), view.isInstance(frame.getActiveView()));
      String shot = System.getProperty("display.screenshot");
      TestShots.shot(shot == null ? null : new File(shot + "-" + view.getSimpleName() + ".png"));
      return (BWbView)frame.getActiveView();
    }

    static void sliders(javax.baja.ui.BWidget w, java.util.List<BTouchSlider> found)
    {
      if (w instanceof BTouchSlider) found.add((BTouchSlider)w);
      for (javax.baja.ui.BWidget k : w.getChildWidgets()) sliders(k, found);
    }

    @Test public void settingsViewsOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BComponent service = (BComponent)Sys.getType("kitPxDisplayTest:TestDisplayPlatformService").getInstance();
      service.setFloat(service.getProperty("gamma"), 2.0f, null);
      service.setInt(service.getProperty("contrast"), 150, null);
      BFolder root = new BFolder();
      root.add("DisplayService", service);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(root);
      BLocalHost.INSTANCE.addNavChild(space);

      WbMain.boot();
      String ord = "local:|station:|slot:/DisplayService";
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ord)), WbMain.defaultProfileType);
      try
      {
        BWbView colors = show(frame, ord + "|view:kitPxDisplay:ColorSettingsView", BColorSettingsView.class);
        java.util.ArrayList<BTouchSlider> sliders = new java.util.ArrayList<>();
        sliders(colors, sliders);
        assertEquals(3, sliders.size());
        BTouchSlider gamma = sliders.get(0), brightness = sliders.get(1), contrast = sliders.get(2);
        for (int i = 0; i < 3000 && gamma.getValue() != 2.0; ++i) Thread.sleep(10);
        assertEquals(2.0, gamma.getValue(), 0.001);
        assertEquals(150.0, contrast.getValue(), 0.001);
        // the user moves the brightness slider: the service's brightness follows
        brightness.setValue(30);
        brightness.fireValueModified(new javax.baja.ui.event.BSliderEvent(javax.baja.ui.event.BSliderEvent.VALUE_CHANGED, brightness, 30));
        for (int i = 0; i < 3000 && service.getInt(service.getProperty("brightness")) != 30; ++i) Thread.sleep(10);
        assertEquals(30, service.getInt(service.getProperty("brightness")));

        BWbView saver = show(frame, ord + "|view:kitPxDisplay:ScreenSaverConfigView", BScreenSaverConfigView.class);
        saver.saveValue(service, null);
        assertEquals(BRelTime.makeMinutes(5), service.get(service.getProperty("saveScreenAfter")));
        assertEquals(1, service.getClass().getField("saves").getInt(service));
      }
      finally
      {
        frame.close();
      }
    }
  }
}
