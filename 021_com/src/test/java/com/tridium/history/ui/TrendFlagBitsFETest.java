package com.tridium.history.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The trend flags field editor, as the runtime loads it.
 */
public class TrendFlagBitsFETest
{
  @Test public void anEditableLoadAfterAReadonlyChangeBuildsTheBoxesAgain() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.ui.TrendFlagBitsFETest$Body", "reloadAfterReadonly");
  }

  public static final class Body
  {
    /**
     * Loaded, made readonly and editable again, then loaded: the new boxes show and save the
     * value, and the editor keeps one link from each new box, none from the old ones.
     */
    public static void reloadAfterReadonly() throws Exception
    {
      javax.baja.history.BTrendFlags hidden = javax.baja.history.BTrendFlags.make(javax.baja.history.BTrendFlags.HIDDEN);
      BTrendFlagBitsFE fe = new BTrendFlagBitsFE();
      fe.loadValue(javax.baja.history.BTrendFlags.make(javax.baja.history.BTrendFlags.START));
      javax.baja.ui.BCheckBox oldStart = (javax.baja.ui.BCheckBox)((javax.baja.sys.BComponent)fe.getContent()).get("c0");
      fe.setReadonly(true);
      fe.setReadonly(false);
      fe.loadValue(hidden);
      assertEquals(hidden, fe.saveValue());
      assertEquals(4, fe.getLinks(BTrendFlagBitsFE.setModified).length);
      assertEquals(0, oldStart.getKnobCount());
    }
  }
}
