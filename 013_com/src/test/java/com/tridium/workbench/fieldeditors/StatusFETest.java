package com.tridium.workbench.fieldeditors;

import static org.junit.Assert.*;

import javax.baja.status.BStatus;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * The status field editor: its check boxes edit the status bits, also after a spell of read-only.
 */
@RunWith(ModuleTestHome.InModule.class)
public class StatusFETest
{
  public static class Checks
  {
    @Test public void checkBoxesEditAgainAfterReadonly()
      throws Exception
    {
      BStatusFE fe = new BStatusFE();
      fe.loadValue(BStatus.ok);
      fe.setReadonly(true);
      fe.setReadonly(false);

      BCheckBox box = (BCheckBox)((BGridPane)fe.getContent()).get("c0");
      box.setSelected(true);
      assertNotEquals(0, ((BStatus)fe.saveValue()).getBits());
    }
  }
}
