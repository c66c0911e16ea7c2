package com.tridium.eas.test;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.sys.TestShots;

import java.awt.Window;
import java.lang.reflect.Method;

import javax.baja.units.BUnit;
import javax.swing.SwingUtilities;

/**
 * The jobs of the desktop client, run in the booted runtime on the display: the mains of the
 * editors and chart canvases open their windows (a picture each), and the editors refuse values
 * their code checks.
 */
public class ClientJobs
{
  public static String mains()
    throws Exception
  {
    String[] classes = { "com.tridium.eas.ui.widgets.DateEditor", "com.tridium.eas.ui.widgets.DaysOfWeekEditor",
      "com.tridium.eas.ui.widgets.ReportPeriodEditor", "com.tridium.eas.ui.widgets.TemperatureEditor",
      "com.tridium.eas.ui.chart.BarCanvas", "com.tridium.eas.ui.chart.LineCanvas", "com.tridium.eas.ui.chart.PieCanvas" };
    StringBuffer s = new StringBuffer();
    for (String name : classes)
    {
      Method main = Class.forName(name).getMethod("main", String[].class);
      Throwable[] failure = { null };
      SwingUtilities.invokeAndWait(() ->
      {
        try { main.invoke(null, (Object)new String[0]); }
        catch (Throwable t) { failure[0] = t.getCause() == null ? t : t.getCause(); }
      });
      String simple = name.substring(name.lastIndexOf('.') + 1);
      TestShots.shot("eas.screens", simple);
      s.append(simple).append('=');
      for (Window w : Window.getWindows())
        if (w.isShowing())
        {
          s.append(w.getWidth()).append('x').append(w.getHeight()).append(' ')
            .append(((javax.swing.JFrame)w).getContentPane().getComponent(0).getClass().getSimpleName());
          w.dispose();
        }
      if (failure[0] != null) s.append(" failed ").append(failure[0]);
      s.append("; ");
    }
    return s.toString();
  }

  /**
   * A date editor that allows no future clamps a date of next year to today; the temperature
   * editor takes only the digits of what is typed, and refuses a unit that is no temperature.
   */
  public static String refusals()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        EasLocalTime now = EasLocalTime.getCurrentTime();
        DateEditor date = new DateEditor(null);
        date.setAllowFuture(false);
        date.setValue(new EasLocalTime(now.getYear() + 1, now.getMonth(), now.getDay()));
        EasLocalTime v = date.getValue();
        s.append("date=").append(v.getYear() == now.getYear() && v.getMonth() == now.getMonth() && v.getDay() == now.getDay());

        TemperatureEditor t = new TemperatureEditor();
        javax.swing.text.JTextComponent degrees = (javax.swing.text.JTextComponent)TestShots.field(t, "degreeField");
        degrees.getDocument().insertString(0, "6x8F", null);
        s.append(" typed=").append(degrees.getText()).append(" value=").append(t.getValue());
        try
        {
          t.setUnit(BUnit.getUnit("kilowatt hour"));
          s.append(" unit=accepted");
        }
        catch (IllegalArgumentException e)
        {
          s.append(" unit=").append(e.getMessage()).append(" still=").append(t.getUnit().getUnitName());
        }
      }
      catch (Exception e)
      {
        s.append(" failed ").append(e);
      }
    });
    return s.toString();
  }
}
