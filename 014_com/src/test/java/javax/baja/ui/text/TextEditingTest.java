package javax.baja.ui.text;

import static org.junit.Assert.*;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.commands.Backspace;
import javax.baja.ui.text.commands.InsertText;
import javax.baja.ui.text.commands.LineShiftArtifact;
import javax.baja.ui.text.commands.MoveCommand;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * Editing text: typing through the editor, the model's line edits, parsing and key bindings.
 */
@RunWith(InUi.class)
public class TextEditingTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    static void type(BTextEditor e, String s)
    {
      for (int i=0; i<s.length(); ++i)
        e.keyTyped(new BKeyEvent(BKeyEvent.KEY_TYPED, e, 0, 0, s.charAt(i)));
    }

    /** The job: keys typed into the editor edit its text, and the edit can be undone. */
    @Test public void typingEditsAndUndoes() throws Exception
    {
      BTextEditor e = new BTextEditor("", true);
      type(e, "set 5");
      assertEquals("set 5", e.getText());
      assertEquals(new Position(0, 5), e.getCaretPosition());
      CommandArtifact back = new Backspace(e).doInvoke();
      assertEquals("set ", e.getText());
      back.undo();
      assertEquals("set 5", e.getText());
    }

    @Test public void readOnlyEditorRefusesEdits()
    {
      BTextEditor e = new BTextEditor("fixed", false);
      type(e, "x");
      assertEquals("fixed", e.getText());
      assertNull(new InsertText(e, "y").doInvoke());
    }

    @Test public void insertAndRemoveAcrossLines() throws Exception
    {
      BTextEditor e = new BTextEditor("alpha\nbeta\ngamma", true);
      TextModel m = e.getModel();
      assertEquals(3, m.getLineCount());
      Position after = m.insert(new Position(1, 2), "X\nY");
      assertEquals("alpha\nbeX\nYta\ngamma", m.getText());
      assertEquals(new Position(2, 1), after);
      m.remove(new Position(0, 3), new Position(2, 0));  // inclusive: "ha\nbeX\nY"
      assertEquals("alpta\ngamma", m.getText());
      assertEquals(2, m.getLineCount());
      assertEquals("ta\ngam", m.getText(new Position(0, 3), new Position(1, 2)));

      // typing over a selection replaces it
      e.getSelection().select(new Position(1, 0), new Position(1, 5));
      type(e, "Z");
      assertEquals("alpta\nZ", e.getText());
    }

    @Test public void parserSplitsLinesAndSegments()
    {
      Line[] lines = new TextParser().parse("ab  cd\r\n\tx".toCharArray());
      assertEquals(2, lines.length);
      assertEquals("ab  cd\r\n", new String(lines[0].buffer));
      assertEquals(6, lines[0].getColumnCountWithoutNewline());
      Segment[] s = lines[0].segments;
      assertEquals(4, s.length);
      assertTrue(s[0].isWord());
      assertEquals(Segment.SPACES, s[1].type);
      assertEquals(4, s[2].offset);                    // offsets count from the line start
      assertEquals(Segment.NEWLINE, s[3].type);
      assertTrue(s[3].isNewlineRN());
      assertEquals(Segment.TAB, lines[1].segments[0].type);
      assertEquals(1, new TextParser().parse(new char[0]).length);
      assertEquals(1, new TextParser().parse("end\n".toCharArray()).length);
    }

    @Test public void lineShiftIndentsAndUndoes()
    {
      BTextEditor e = new BTextEditor("a\nb\nc", true);
      e.getOptions().setTabToSpaceConversion(2);
      e.getSelection().select(new Position(0, 0), new Position(1, 1));
      LineShiftArtifact right = new LineShiftArtifact(e, true);
      right.redo();
      assertEquals("  a\n  b\nc", e.getText());
      right.undo();
      assertEquals("a\nb\nc", e.getText());

      BTextEditor f = new BTextEditor("   x\n y", true);
      f.getOptions().setTabToSpaceConversion(2);
      f.getSelection().select(new Position(0, 0), new Position(1, 1));
      LineShiftArtifact left = new LineShiftArtifact(f, false);
      left.redo();                                     // removes at most 2 leading spaces a line
      assertEquals(" x\ny", f.getText());
      left.undo();
      assertEquals("   x\n y", f.getText());
    }

    @Test public void keyBindingsPickCommands()
    {
      BTextEditor e = new BTextEditor("one two", true);
      BKeyBindings keys = e.getOptions().getKeyBindings();
      Command all = keys.eventToCommand(e, new BKeyEvent(BKeyEvent.KEY_PRESSED, e, 2, 'A', 'a'));   // Ctrl+A
      assertEquals("SelectAll", all.getClass().getSimpleName());
      Command sel = keys.eventToCommand(e, new BKeyEvent(BKeyEvent.KEY_PRESSED, e, 1, 39, (char)0)); // Shift+Right
      assertTrue(sel instanceof MoveCommand);
      assertTrue(((MoveCommand)sel).isShiftDown());
      sel.invoke();
      assertEquals("o", e.getModel().getSelectedText());
      assertNull(keys.eventToCommand(e, new BKeyEvent(BKeyEvent.KEY_PRESSED, e, 2, 'Q', 'q')));   // unbound
    }
  }
}
