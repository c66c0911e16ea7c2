package com.tridium.videoDriver.ui.alarm;

import static org.junit.Assert.*;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The video alarm console's popup settings: the user's settings in the settings sheet, which the
 * console opens in a dialog, outside any workbench shell; an edit enables Save, and Save writes
 * the edit to the settings.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class VideoAlarmConsoleSettingsTest
{
  public static class Checks
  {
    @Test public void saveWithoutAWorkbenchShellWritesTheEdit()
      throws Exception
    {
      BVideoAlarmConsoleOptions options = new BVideoAlarmConsoleOptions();
      BVideoAlarmConsoleSettingPropertySheet sheet = new BVideoAlarmConsoleSettingPropertySheet();
      sheet.loadValue(options, null);
      assertNull(sheet.getWbShell());
      BButton save = saveButton(sheet);
      assertFalse(save.isEnabled());

      // the user sets "enabled" to false
      BWbEditor editor = (BWbEditor)((BComplex)entry(sheet, "e_enabled")).get("editor");
      editor.loadValue(BBoolean.FALSE);
      editor.setModified();
      assertTrue(save.isEnabled());

      save.getCommand().doInvoke();
      assertFalse(options.getEnabled());
      assertFalse(save.isEnabled());
      assertFalse(sheet.isModified());
    }

    /** The sheet's entry of the given name. */
    static Object entry(BWidget w, String name)
    {
      if (w.get(name) != null) return w.get(name);
      for (BWidget k : w.getChildWidgets()) { Object e = entry(k, name); if (e != null) return e; }
      return null;
    }

    static BButton saveButton(BWidget w)
    {
      if (w instanceof BButton && ((BButton)w).getCommand() != null && "Save".equals(((BButton)w).getCommand().getLabel()))
        return (BButton)w;
      for (BWidget k : w.getChildWidgets()) { BButton b = saveButton(k); if (b != null) return b; }
      return null;
    }
  }
}
