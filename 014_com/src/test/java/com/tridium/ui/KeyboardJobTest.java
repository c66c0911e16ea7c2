package com.tridium.ui;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BFrame;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BEdgePane;

import com.tridium.ui.test.InUi;
import com.tridium.ui.test.Robo;

/**
 * The job: BKeyboard's main opens the on-screen keyboard under a text field; clicking its keys
 * types into the field (Shift gives the shifted characters, Backspace deletes).  Needs a display.
 */
@RunWith(InUi.class)
public class KeyboardJobTest
{
  public static class Checks
  {
    @Test public void typingOnTheKeyboardFillsItsField() throws Exception
    {
      BKeyboard.main(new String[0]);
      Robo r = new Robo();
      BFrame frame = r.waitForShell(BFrame.class);
      try
      {
        BEdgePane pane = (BEdgePane)frame.getContent();
        // The field at the top and the keyboard in the center are how main lays out the frame; the
        // casts fail if that layout changes.
        BTextField field = (BTextField)pane.getTop();
        BKeyboard kb = (BKeyboard)pane.getCenter();
        assertEquals("", field.getText());

        press(r, kb, "h");
        press(r, kb, "i");
        press(r, kb, "Space");
        // Shift affects the keys that follow, which are then found by their shifted labels.
        press(r, kb, "Shift");
        press(r, kb, "A");      // the keys show their shifted characters now
        press(r, kb, "!");
        assertEquals("hi A!", field.getText());

        press(r, kb, "Backspace");
        assertEquals("hi A", field.getText());
      }
      finally
      {
        // Closed even on failure, so that later tests do not find this frame with waitForShell.
        frame.close();
      }
    }

    static void press(Robo r, BKeyboard kb, String label) throws Exception
    {
      BAbstractButton key = Robo.find(kb, BAbstractButton.class, label);
      assertNotNull("key " + label, key);
      r.click(key);
    }
  }
}
