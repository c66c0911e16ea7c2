package javax.baja.ui;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

import javax.baja.file.FilePath;

import com.tridium.ui.BOptionDialog;
import com.tridium.ui.test.InUi;
import com.tridium.ui.test.Robo;

/**
 * The job: a prompt dialog (BDialog.prompt: a text field with OK and Cancel), opened as the
 * desktop shell's "new folder" command opens it: that caller takes null as cancelled and
 * refuses an empty or invalid name with the error dialog "Illegal name.".  An empty field is
 * refused; a typed name comes back; Cancel gives null.  Needs a display.
 */
@RunWith(InUi.class)
public class PromptDialogJobTest
{
  /**
   * The checks, run inside the runtime by InUi.
   */
  public static class Checks
  {
    /** The caller: 013_com com.tridium.workbench.synthetic.SyntheticModuleFilesTab (new folder). */
    static String newFolderName(BWidget parent)
    {
      // The field opens holding "Folder", which the first check asserts before clearing it.
      String name = BDialog.prompt(parent, "New Folder Name", "Folder", 32);
      if (name == null) return null;
      else if ((name.length() == 0) || !FilePath.isValidName(name))
      {
        BDialog.error(parent, "Illegal name.");
        // A marker for the error path, so the test can tell a refusal apart from a cancel (null)
        // and from a typed name.
        return "refused";
      }
      return name;
    }

    @Test public void emptyNameIsRefusedTypedNameComesBackCancelGivesNull() throws Exception
    {
      final BFrame owner = new BFrame("Files", new BLabel("owner"));
      owner.setScreenBounds(50, 50, 300, 120);
      owner.open();
      Robo r = new Robo();
      try
      {
        // empty field -> refused with the error dialog
        Answer a = new Answer(owner);
        BOptionDialog prompt = r.waitForShell(BOptionDialog.class);
        BTextField field = (BTextField)prompt.getContent();
        assertEquals("Folder", field.getText());
        r.click(field);
        // Ctrl+A then Backspace clears the default "Folder" and leaves the field empty.
        r.key(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
        r.key(0, KeyEvent.VK_BACK_SPACE);
        assertEquals("", field.getText());
        r.click(prompt.getOkButton());
        // Waits for a dialog other than the prompt, since the prompt can still be found while it
        // closes.
        BOptionDialog error = waitForOther(r, prompt);
        assertEquals("Illegal name.", ((BLabel)error.getContent()).getText());
        // The error dialog offers OK only.
        assertTrue(error.getOkButton().isVisible());
        assertFalse(error.getCancelButton().isVisible());
        r.click(error.getOkButton());
        assertEquals("refused", a.get());

        // a typed name comes back
        a = new Answer(owner);
        prompt = r.waitForShell(BOptionDialog.class);
        field = (BTextField)prompt.getContent();
        r.click(field);
        r.key(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
        // Typing replaces the whole of "Folder", because Ctrl+A selected it.
        r.type("docs");
        r.click(prompt.getOkButton());
        assertEquals("docs", a.get());

        // Cancel gives null
        a = new Answer(owner);
        prompt = r.waitForShell(BOptionDialog.class);
        r.click(prompt.getCancelButton());
        assertNull(a.get());
      }
      finally
      {
        // Closed in finally so that a failed assertion does not leave the frame open for later
        // tests.
        owner.close();
      }
    }

    static BOptionDialog waitForOther(Robo r, BOptionDialog old) throws Exception
    {
      // Polls every 100 ms and gives up after 10 s.
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end)
      {
        BOptionDialog d = Robo.findShell(BOptionDialog.class);
        if (d != null && d != old) { r.idle(); return d; }
        Thread.sleep(100);
      }
      throw new AssertionError("no error dialog");
    }

    /** Runs the caller on a thread of its own, since the modal dialogs block it. */
    static class Answer extends Thread
    {
      Answer(BWidget owner) { this.owner = owner; start(); }
      public void run() { value = newFolderName(owner); }
      /**
       * Waits up to 10 s. A live thread means the caller is still blocked in a dialog, and the
       * test fails there rather than reading a value that was never set.
       */
      String get() throws Exception { join(10000); assertFalse("dialog still open", isAlive()); return value; }
      final BWidget owner;
      /**
       * Written on the caller's thread and read on the test thread.
       */
      volatile String value;
    }
  }
}
