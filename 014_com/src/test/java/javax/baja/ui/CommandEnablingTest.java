package javax.baja.ui;

import static org.junit.Assert.*;

import javax.baja.ui.text.BTextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * The rules of commands: enabling follows to every widget showing the command, a disabled
 * command is not run, and toggle commands keep their buttons and groups in step.
 */
@RunWith(InUi.class)
public class CommandEnablingTest
{
  public static class Checks
  {
    /**
     * Counts its runs, so a test can tell whether an invocation reached doInvoke.
     */
    static class Count extends Command
    {
      Count(BWidget owner) { super(owner, "Count"); }
      public CommandArtifact doInvoke() { ++runs; return null; }
      int runs;
    }

    @Test public void enablingFollowsToEveryWidgetShowingTheCommand()
    {
      BLabel owner = new BLabel("owner");
      Count cmd = new Count(owner);
      BButton button = new BButton(cmd);
      BActionMenuItem item = new BActionMenuItem(cmd);
      assertEquals("Count", button.getText());
      assertEquals("Count", item.getText());
      // A new command starts enabled.
      assertTrue(button.isEnabled() && item.isEnabled());

      cmd.setEnabled(false);
      assertFalse(button.isEnabled());
      assertFalse(item.isEnabled());

      // a widget made for a disabled command starts disabled
      BButton later = new BButton(cmd);
      assertFalse(later.isEnabled());

      cmd.setEnabled(true);
      assertTrue(button.isEnabled() && item.isEnabled() && later.isEnabled());

      // a widget which shows another command no longer follows this one
      button.setCommand(new Count(owner), true, false);
      cmd.setEnabled(false);
      assertTrue(button.isEnabled());
      assertFalse(later.isEnabled());
    }

    @Test public void aDisabledCommandIsNotRun()
    {
      Count cmd = new Count(new BLabel());
      BButton button = new BButton(cmd);
      button.doInvokeAction();
      assertEquals(1, cmd.runs);
      cmd.setEnabled(false);
      // Invoking a disabled command returns null without running it.
      assertNull(cmd.invoke());
      button.doInvokeAction();
      assertEquals(1, cmd.runs);
      cmd.setEnabled(true);
      // A fresh menu item runs the re-enabled command, taking runs from 1 to 2.
      new BActionMenuItem(cmd).doInvokeAction();
      assertEquals(2, cmd.runs);
    }

    @Test public void toggleCommandsKeepButtonsAndGroupsInStep()
    {
      BLabel owner = new BLabel();
      ToggleCommand list = new ToggleCommand(owner, "List");
      ToggleCommand details = new ToggleCommand(owner, "Details");
      ToggleCommandGroup group = new ToggleCommandGroup();
      // Within a group, selecting one command unselects the others.
      group.add(list);
      group.add(details);
      BToggleButton listButton = new BToggleButton(list);
      BToggleButton detailsButton = new BToggleButton(details);

      // Selecting the command also selects its button.
      list.setSelected(true);
      assertTrue(listButton.getSelected());
      assertFalse(detailsButton.getSelected());

      // pressing the other button selects its command and unselects the first
      detailsButton.doInvokeAction();
      assertTrue(details.isSelected());
      assertFalse(list.isSelected());
      assertFalse(listButton.getSelected());
    }

    @Test public void aTextEditorMadeReadOnlyDisablesPasteAndCut()
    {
      BTextEditor e = new BTextEditor("text", true);
      assertTrue(e.isPasteEnabled());
      e.setEditable(false);
      assertFalse(e.isPasteEnabled());
      assertFalse(e.isCutEnabled());
      e.setEditable(true);
      assertTrue(e.isPasteEnabled());
    }

    @Test public void theEscapeAcceleratorHasAName()
    {
      // Key code 27 with no modifiers encodes as "Esc", and decoding that string gives 27 back.
      BAccelerator esc = BAccelerator.make(27, 0);
      assertEquals("Esc", esc.encodeToString());
      assertEquals(27, BAccelerator.make(esc.encodeToString()).getKeyCode());
    }
  }
}
