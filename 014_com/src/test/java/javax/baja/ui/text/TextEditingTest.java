package javax.baja.ui.text;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import javax.baja.ui.BDropDown;
import javax.baja.ui.BFrame;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.text.commands.Backspace;
import javax.baja.ui.text.commands.InsertText;
import javax.baja.ui.text.commands.LineShiftArtifact;
import javax.baja.ui.text.commands.MoveCommand;
import javax.baja.ui.text.commands.TabForward;
import javax.baja.ui.text.commands.WordWrap;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;
import com.tridium.ui.test.Robo;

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
    @Test public void wordAndDocumentMovesHaveKeys()
    {
      BTextEditor e = new BTextEditor("one two\nthree", true);
      BKeyBindings keys = e.getOptions().getKeyBindings();
      keys.eventToCommand(e, new BKeyEvent(BKeyEvent.KEY_PRESSED, e, 2, 39, (char)0)).invoke();   // Ctrl+Right
      assertEquals(new Position(0, 4), e.getCaretPosition());
      e.moveCaretPosition(new Position(1, 3));
      keys.eventToCommand(e, new BKeyEvent(BKeyEvent.KEY_PRESSED, e, 2, 36, (char)0)).invoke();   // Ctrl+Home
      assertEquals(new Position(0, 0), e.getCaretPosition());
    }

    @Test public void tabGoesToTheNextTabStop() throws Exception
    {
      BTextEditor e = new BTextEditor("abcde", true);
      e.getOptions().setTabToSpaceConversion(4);
      e.moveCaretPosition(new Position(0, 5));
      new TabForward(e).doInvoke();
      assertEquals("abcde   ", e.getText());
      assertEquals(new Position(0, 8), e.getCaretPosition());
    }

    @Test public void wordWrapJoinsLinesAndKeepsParagraphs()
    {
      assertEquals("one two three\n\nfour", WordWrap.wrap("one\ntwo three\n\nfour", 79));
      assertEquals("one two\nthree", WordWrap.wrap("one two three", 8));
    }

    @Test(timeout = 10000) public void findSearchesBackwardAndByWholeWords()
    {
      String text = "ab" + new String(new char[68]).replace('\0', 'x') + "a";
      assertEquals(0, new FindPattern("ab", true, false).findPrev(text, text.length() - 1));
      FindPattern word = new FindPattern("cat", true, true);
      assertEquals(-1, word.findNext("category", 0));
      assertEquals(4, word.findNext("the cat", 0));            // after a search of a longer text
      assertEquals("abc", new FindPattern("", true, false).replace("abc", "x"));
    }

    @Test public void aClickBelowTheTextGoesToTheLastLine()
    {
      BTextEditor e = new BTextEditor("one\ntwo", true);
      assertEquals(1, e.getPositionAt(1, 500).line);
    }

    @Test public void dropDownsPickByClickOrEnterNotByArrowKeys() throws Exception
    {
      BTextDropDown text = new BTextDropDown(new String[] { "low", "medium", "high" }, 10, true);
      BListDropDown list = new BListDropDown();
      list.getList().addItem("off");
      list.getList().addItem("on");
      list.getList().addItem("auto");
      list.setSelectedIndex(0);
      BFrame frame = open(text, list);
      Robo r = new Robo();
      try
      {
        r.idle();
        pick(r, text, text.getList());
        assertEquals("high", text.getText());
        assertEquals("medium", enter(r, text, text.getList()).getSelectedItem());
        assertEquals("medium", text.getText());
        pick(r, list, list.getList());
        assertEquals("auto", list.getSelectedItem());
        assertEquals("on", enter(r, list, list.getList()).getSelectedItem());
      }
      finally
      {
        frame.close();
      }
    }

    /** Tab selects all of the next field; the Enter typed after it leaves its text. */
    @Test public void enterInAFieldTabbedIntoKeepsItsText() throws Exception
    {
      BTextField first = new BTextField("first");
      BTextField second = new BTextField("second");
      BFrame frame = open(first, second);
      Robo r = new Robo();
      try
      {
        r.idle();
        r.click(first);
        r.key(0, KeyEvent.VK_TAB);
        assertTrue(second.hasFocus());
        r.key(0, KeyEvent.VK_ENTER);
        assertEquals("second", second.getText());
      }
      finally
      {
        frame.close();
      }
    }

    /** Opens a frame with top above bottom. */
    static BFrame open(BWidget top, BWidget bottom)
    {
      BEdgePane pane = new BEdgePane();
      pane.setTop(top);
      pane.setBottom(bottom);
      BFrame frame = new BFrame("test", pane);
      frame.setScreenBounds(50, 50, 300, 150);
      frame.open();
      return frame;
    }

    /** Opens the drop down, moves down with an arrow key, then clicks the third item. */
    static void pick(Robo r, BDropDown drop, BList items) throws Exception
    {
      r.click(drop, drop.getWidth() - 4, drop.getHeight() / 2, 1);   // the drop-down button
      assertTrue(drop.isDropDownOpen());
      r.key(0, KeyEvent.VK_DOWN);                                    // only moves the highlight
      assertTrue(drop.isDropDownOpen());
      r.click(items, items.getWidth() / 2, 2.5 * items.getRenderer().getItemHeight(), 1);
      assertFalse(drop.isDropDownOpen());
    }

    /** Opens the drop down, moves up with an arrow key and picks with Enter. */
    static BList enter(Robo r, BDropDown drop, BList items) throws Exception
    {
      r.click(drop, drop.getWidth() - 4, drop.getHeight() / 2, 1);
      r.key(0, KeyEvent.VK_UP);
      assertTrue(drop.isDropDownOpen());
      r.key(0, KeyEvent.VK_ENTER);
      assertFalse(drop.isDropDownOpen());
      return items;
    }

    /** In a check list the arrow, Home and End keys move without unchecking; Space checks where they moved. */
    @Test public void checkListKeysMoveWithoutChangingChecks() throws Exception
    {
      BCheckList list = new BCheckList();
      list.addItem("a"); list.addItem("b"); list.addItem("c"); list.addItem("d");
      BFrame frame = open(list, new BTextField("x"));
      Robo r = new Robo();
      try
      {
        r.idle();
        double h = list.getRenderer().getItemHeight();
        r.click(list, list.getWidth() / 2, 0.5 * h, 1);
        r.click(list, list.getWidth() / 2, 2.5 * h, 1);
        assertArrayEquals(new int[] { 0, 2 }, list.getSelection().getItems());
        r.key(0, KeyEvent.VK_UP);
        r.key(0, KeyEvent.VK_HOME);
        r.key(0, KeyEvent.VK_END);
        assertArrayEquals(new int[] { 0, 2 }, list.getSelection().getItems());
        r.key(0, KeyEvent.VK_SPACE);
        assertArrayEquals(new int[] { 0, 2, 3 }, list.getSelection().getItems());
      }
      finally
      {
        frame.close();
      }
    }

    @Test public void aListKeepsItsSelectionInRangeAndRangesReplaceUnlessAppended()
    {
      BList list = new BList();
      list.addItem("a"); list.addItem("b"); list.addItem("c"); list.addItem("d");
      list.setSelectedIndex(3);
      DefaultListModel two = new DefaultListModel();
      two.addItem("x"); two.addItem("y");
      list.setModel(two);
      assertNull(list.getSelectedItem());

      ListSelection sel = list.getSelection();
      sel.select(1, true);
      sel.select(0, 0, false);
      assertArrayEquals(new int[] { 0 }, sel.getItems());
      sel.select(1, 1);                                   // the two-argument form adds the range
      assertArrayEquals(new int[] { 0, 1 }, sel.getItems());
    }
  }
}
