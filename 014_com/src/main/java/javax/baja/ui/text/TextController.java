package javax.baja.ui.text;

import com.tridium.ui.UiEnv;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.baja.nre.util.TextUtil;
import javax.baja.ui.Command;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BInputMethodEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.text.commands.ComposeText;
import javax.baja.ui.text.commands.InsertText;

/**
 * TextController controls the model of a {@link BTextEditor}.
 */
public class TextController extends BTextEditor.TextSupport
{
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private StringBuffer committedText = new StringBuffer();
  private AttributedCharacterIterator composedText;
  private Position composedOriginPos;
  private int composedStart = 0, composedEnd = 0;

  static final char BACKSPACE = (char)0x08;
  static final char TAB =       (char)0x09;
  static final char NEWLINE =   (char)0x0a;
  static final char ESCAPE =    (char)0x1b;
  static final char DELETE =    (char)0x7f;

  private Position mouseAnchor;
  protected final ITextControllerImpl impl;

  public TextController()
  {
    this.composedText = null;
    this.composedOriginPos = null;

    ITextControllerImpl tempImpl;
    // Probes for AWT. If the class exists, an AWT-backed implementation is loaded reflectively
    // with this controller as the constructor argument. Any failure, including a missing class,
    // falls back to TextControllerImpl.
    try { Class.forName("java.awt.Component"); // check if se
          tempImpl = (ITextControllerImpl)Class.forName
                              ("com.tridium.ui.awt.se.AwtTextControllerImpl")
                              .getConstructor(new Class[]{TextController.class})
                              .newInstance(new Object[]{this}); }
    catch (Throwable e) { tempImpl = new TextControllerImpl(this); }
    impl = tempImpl;
  }

  ////////////////////////////////////////////////////////////////
  // BTextEditor.TextSupport
  ////////////////////////////////////////////////////////////////

  public boolean isFocusTraversable() { return true; }

  public void focusGained(BFocusEvent event)
  {
    BTextEditor editor = getEditor();
    editor.setCaretBlinking(true);

    // select all in an editable single line editor
    if (editor.isSingleLine() && editor.isEditable())
    {
      getSelection().selectAll();
    }

  }

  public void focusLost(BFocusEvent event)
  {
    getEditor().setCaretBlinking(false);
    getSelection().deselect();
  }

////////////////////////////////////////////////////////////////
// KeyBoard Events
////////////////////////////////////////////////////////////////

  public void keyPressed(BKeyEvent event)
  {
    int key = event.getKeyCode();

    clearMatchHighlight();

    // if this is a single line editor, don't process
    // the TAB (9), or UpArrow (38) or Down Arrow (40) keys
    if (getEditor().isSingleLine())
      if (key == 9 ||
          key == 38 ||
          key == 40)
          {

            return;
          }

    // give virtual keys (copy, paste, etc...) first crack
    Command cmd = getOptions().getKeyBindings().eventToCommand(getEditor(), event);
    // A bound command consumes the event, but processing continues so the dump and Enter checks
    // still apply.
    if (cmd != null)
    {
      event.consume();
      cmd.invoke();
    }

    // context dump on Ctrl+Alt+F12 (123)
    if (event.isAltDown() && event.isControlDown() && event.getKeyCode() == 123)
      getEditor().getModel().dump();

    // in a multi-line editor consume the enter key (10) so
    // that the event doesn't propagate up the tree
    if (key == 10 && !getEditor().isSingleLine())
      event.consume();
  }

  public void keyReleased(BKeyEvent event)
  {

    // in a multi-line editor consume the enter key (10) so
    // that the event doesn't propagate up the tree
    if (event.getKeyCode() == 10 && !getEditor().isSingleLine())
      event.consume();

  }

  // Called for every non-virtual printable character pressed
  public void keyTyped(BKeyEvent event)
  {

    char c = event.getKeyChar();

    // Control or Alt alone, and Control+Alt with a control character, are left to keyPressed and
    // the key bindings. They are not consumed or inserted here. Control+Alt with a printable
    // character is AltGr input and is inserted.
    if ((event.isControlDown() != event.isAltDown()) ||
        (event.isControlDown() && Character.isISOControl(c)))
      return;

    event.consume();

    // ignore backspace & tab & escape & delete, and enter in a single line editor
    if ( (c == BACKSPACE) || (c == TAB) || (c == ESCAPE) || (c == DELETE) ||
         (c == NEWLINE && getEditor().isSingleLine()) )
      return;

    String newText = String.valueOf(c);

    // indent the new line with spaces
    if (c == NEWLINE)
    {
      int nspaces = columnForNewline();
      if (nspaces > 0)
        newText += TextUtil.getSpaces(nspaces);
    }

    // insert
    new InsertText(getEditor(), newText).invoke();

    // reset the composition state
    if (composedText != null)
    {
      composedText = null;
      committedText = new StringBuffer();
      setComposedPosition(null);
      setTextBeginIndex(0);
      setTextEndIndex(0);
    }

    BTextEditorOptions options = getEditor().getOptions();

    // match braces if configured
    if (c == '}' && options.getMatchBraces()) matchPrev('{', '}');

    // match parenthesis if configured
    if (c == ')' && options.getMatchParens()) matchPrev('(', ')');

    // match brackets if configured
    if (c == ']' && options.getMatchBrackets()) matchPrev('[', ']');

  }

  ////////////////////////////////////////////////////////////////
  // Very simple auto-indent
  ////////////////////////////////////////////////////////////////

  /**
   * Return the number of spaces to use for a new line.
   */
  protected int columnForNewline()
  {
    // on the first line, don't attempt to do anything
    Position pos = getEditor().getCaretPosition();
    // Line 0 gets no auto-indent.
    if (pos.line == 0) return 0;

    // derive indentation from the caret's line
    Line line = getModel().getLine(pos.line);

    // find first non-whitespace segment
    int firstNonSpaceSeg = -1;
    for (int i=0; i<line.segments.length; ++i)
    {
      if (!line.segments[i].isWhitespace())
      {
        firstNonSpaceSeg = i;
        break;
      }
    }

    // if we have a non-whitespace segment, then use that's offset
    // as the column for new lines
    if (firstNonSpaceSeg != -1)
      return line.segments[firstNonSpaceSeg].offset;

    // otherwise use caret position
    return pos.column;

  }

  ////////////////////////////////////////////////////////////////
  // InputMethodListener
  ////////////////////////////////////////////////////////////////

  public void caretPositionChanged(BInputMethodEvent event)
  {
    System.out.println("TextController - change the character at the current position");
  }  

  /** Handles committed and composed text from input methods */
  public void imTextChanged(BInputMethodEvent evt) {
    // Records whether a composition was already in progress before this event, so ComposeText can
    // tell a continuing composition from a new one.
    boolean composing = false;

    if (this.composedText != null) {
      composing = true;
    }

    int commitCount = evt.getCommittedCharacterCount();
    AttributedCharacterIterator acIter = evt.getText();

    // The previous composed text is discarded first. It is rebuilt only if this event still
    // carries uncommitted characters beyond the committed count.
    this.composedText = null;
    if (acIter != null) {
      int commitCharCount = commitCount;
      char charCount = acIter.first();
      // The first commitCount characters of the iterator are committed text. They accumulate in
      // committedText across events until an event commits nothing.
      while(commitCharCount-- > 0) {
        this.committedText.append(charCount);
        charCount = acIter.next();
      }
      // set up the abstract character iterator for composed text
      if ((acIter.getEndIndex() - (acIter.getBeginIndex() + commitCount)) > 0) {
        this.composedText = new AttributedString(acIter,
                                                 acIter.getBeginIndex() + commitCount,
                                                 acIter.getEndIndex(),
                                                 this.impl.getIMAtrributes()).getIterator();
      }
    }

    // consume the event
    evt.consume();

    // replace the input text
    String newText = getText(this.composedText);
    // With no composed text the region is empty (0,0). The iterator's indices are used only while
    // composing, which also guarantees acIter is non-null here.
    int senRegionStart = (this.composedText == null) ? 0 : acIter.getBeginIndex();
    int senRegionLimit = (this.composedText == null) ? 0 : acIter.getEndIndex();
    boolean committed = false;

    if (commitCount > 0) {
      committed = true;
    }

    new ComposeText(getEditor(), newText, this.committedText.toString(),
                    senRegionStart, senRegionLimit, 
                    evt.getCaret().getCharIndex(), committed, composing).invoke();

    // An event that commits nothing starts a fresh committed buffer for the next commit.
    if (commitCount == 0) {
      this.committedText = new StringBuffer();
    }
  }

  /**
   * Get the String text of this Attributed Character Iterator
   */
  protected String getText(AttributedCharacterIterator aci) {

    if (aci == null) return "";


    // The buffer is pre-sized to the iterator's range. Characters are read until DONE.
    StringBuffer buf = new StringBuffer(aci.getEndIndex() - aci.getBeginIndex());
    char ch = aci.first();

    while (ch != AttributedCharacterIterator.DONE) {
      buf.append(ch);
      ch = aci.next();
    }

    return buf.toString();
  }

  /**
   * Match a previous character
   */
  private void matchPrev(char open, char close)
  {
    Position pos = getEditor().getCaretPosition();
    int openCount = 1;
    int i = pos.line;
    // Start two columns left of the caret: the caret sits just after the typed closer, so column-1
    // is the closer itself and column-2 is the first character to scan. A closer typed at column 0
    // or 1 makes c negative, so the scan begins at the end of the previous line.
    int c = pos.column-2;
    // A column of -1 marks "start from the last character of this line" and is resolved once the
    // line's buffer is loaded.
    if (c < 0) { i--; c=-1; }
    // Walks backwards through every earlier line. Each nested closer raises openCount and each
    // opener lowers it, so the loop stops on the opener that balances the typed closer. For
    // "(a(b))" typed up to the last ')', the inner pair cancels and the match is column 0.
    find: while (i >= 0)
    {
      char[] buf = getModel().getLine(i).buffer;
      if (c == -1) c = buf.length-1;
      while (c >= 0)
      {
        char cur = buf[c];
        if (cur == close) openCount++;
        if (cur == open) openCount--;
        if (openCount == 0) break find;
        c--;
      }
      i--;
    }
    // The scan ran past line 0 with no balancing opener, so nothing is highlighted.
    if (i == -1) return;
    // If the match is the character directly before the closer, the pair is adjacent and no
    // highlight is set.
    if (i == pos.line && c == pos.column-2) return;

    // match found
    TextRenderer r = getEditor().getRenderer();
    // The renderer draws these two positions. clearMatchHighlight resets them on the next key
    // press.
    r.matchOpenPos = new Position(i, c);
    r.matchClosePos = new Position(pos.line, pos.column-1);
  }

  public void clearMatchHighlight()
  {
    TextRenderer r = getEditor().getRenderer();
    if (r != null)
    {
      r.matchOpenPos = null;
      r.matchClosePos = null;
    }
  }

////////////////////////////////////////////////////////////////
// Mouse Events
////////////////////////////////////////////////////////////////

  public void mouseReleased(BMouseEvent event)
  {
    BTextEditor editor = getEditor();

    // without a keyboard, open the environment's input for an editable editor
    if (!UiEnv.get().hasKeyboard() && editor.isEditable())
    {
      UiEnv.get().input(editor);
      return;
    }
  }

  public void mousePressed(BMouseEvent event)
  {
    getEditor().requestFocus();

    // convert the event to a position
    Position pos =  mouseEventToPosition(event);

    // if shift down extend selection
    if (event.isShiftDown())
    {
      // Shift-click extends from the existing anchor, or from the caret when nothing is selected.
      // mouseAnchor is then used by mouseDragged.
      mouseAnchor = getSelection().getAnchor();
      if (mouseAnchor == null) mouseAnchor = getEditor().getCaretPosition();
      getSelection().select(mouseAnchor, pos);
    }

    // otherwise begin new selection
    else
    {
      mouseAnchor = pos;
      getSelection().deselect();
    }

    // move caret
    getEditor().moveCaretPosition(pos);

    // update anchor
    getEditor().updateAnchorX();

    // special clicks
    if (event.getClickCount() % 2 == 0) // double click
    {
      // get line
      Line line = getModel().getLine(pos.line);

      // get segment
      Segment seg = line.getSegmentAt(pos.column);
      // Past the end of the line there is no segment. The second-to-last segment is used when
      // there is more than one, otherwise the only one.
      if (seg == null)
      {
        int n = line.segments.length;
        if (n > 1) seg = line.segments[n - 2];
        else if (n > 0) seg = line.segments[n - 1];
      }

      // select segment
      if (seg != null)
      {
        Position start = new Position(pos.line, seg.offset);
        Position end = new Position(pos.line, seg.offset + seg.length);
        getSelection().select(start, end);
      }
    }
    else if (event.getClickCount() % 3 == 0) // triple click
    {
      // select line
      getModel().getLine(pos.line);
      Position start = new Position(pos.line, 0);
      // The selection runs to the start of the next line so the line break is included. It is
      // clamped to the document end on the last line.
      Position end = new Position(pos.line+1, 0);
      Position outOfRange = getModel().getEndPosition();
      if (end.compareTo(outOfRange) > 0) end = outOfRange;
      getSelection().select(start, end);

      // restore caret position
      getEditor().moveCaretPosition(pos);
    }

  }

  public void mouseEntered(BMouseEvent event)
  {
    getEditor().setMouseCursor(MouseCursor.text);
  }

  public void mouseExited(BMouseEvent event)
  {
    getEditor().setMouseCursor(MouseCursor.normal);
  }

  public void mouseMoved(BMouseEvent event)
  {
  }

  public void mousePulsed(BMouseEvent event)
  {
  }

  public void mouseDragged(BMouseEvent event)
  {
    // if button1 is down then we update the selection extents
    if ( event.isButton1Down() )
    {
      // convert the event position in a model position
      Position pos = mouseEventToPosition(event);

      // if we haven't changed positions, then ignore
      if (pos.equals(getEditor().getCaretPosition()))
        return;

      // select
      getSelection().select(mouseAnchor, pos);
      getEditor().moveCaretPosition(pos);
    }
  }

  private Position mouseEventToPosition(BMouseEvent event)
  {
    // get the position in document space
    Position pos = getEditor().getPositionAt(event.getX(), event.getY());

    // trim within bounds
    Position outOfRange = getModel().getEndPosition();
    int line = pos.line;
    int column = pos.column;

    // Clamps the hit-tested position into the document. The column is capped only on the last
    // line; on other lines it is left as returned.
    if (line < 0)                   line = 0;
    else if (line > outOfRange.line) line = outOfRange.line;

    if (column < 0)                         column = 0;
    else if (line == outOfRange.line)
    {
      if (column > outOfRange.column)        column = outOfRange.column;
    }

    pos = new Position(line, column);

    return pos;
  }

////////////////////////////////////////////////////////////////
// InputMethodRequestor Methods
////////////////////////////////////////////////////////////////

  public AttributedCharacterIterator cancelLatestCommittedText(
  AttributedCharacterIterator.Attribute[] attributes)
  {
    return null;
  }  

  /**
   * Returns the requested range of this requestor's committed text
   */
  public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
  AttributedCharacterIterator.Attribute[] attributes)
  {
    // Indices refer to the committed text accumulated during the current input-method session.
    return (new AttributedString(this.committedText.toString())).getIterator(null,
                                                                             beginIndex,
                                                                             endIndex);
  }

  /**
   * Returns the length of this requestor's committed text
   */
  public int getCommittedTextLength()
  {
    return this.committedText.length();
  }

  public int getInsertPositionOffset()
  {
    return 0;
  }

  public Object getLocationOffset(int x, int y)
  {
    return this.impl.getLocationOffset(x, y);
  }

  public AttributedCharacterIterator getSelectedText(
  AttributedCharacterIterator.Attribute[] attributes)
  {
    return null;
  }  

  public Object getTextLocation(Object offset)
  {
    return this.impl.getTextLocation(offset);
  }  

  /**
   * Get the text begin index
   */
  public int getTextBeginIndex()
  {
    return this.composedStart;
  }

  /**
   * Get the text ending index
   */
  public int getTextEndIndex()
  {
    return this.composedEnd;
  }  

/**
 * Set the text begin index
 */
  public void setTextBeginIndex(int index)
  {
    this.composedStart = index;
  }

/**
 * Set the text ending index
 */
  public void setTextEndIndex(int index)
  {
    this.composedEnd = index;
  }  

/**
 * Get the editor's position associated with the start of the composed substring
 */
  public Position getComposedPosition()
  {
    return this.composedOriginPos;
  }

/**
 * Set the starting editor position associated with the start of the composed substring
 */
  public void setComposedPosition(Position newPos)
  {
    this.composedOriginPos = newPos;
  }

  public interface ITextControllerImpl
  {
    public Object getLocationOffset(int x, int y);
    public AttributedCharacterIterator.Attribute[] getIMAtrributes();
    public Object getTextLocation(Object offsets);
  }

  public class TextControllerImpl
    implements ITextControllerImpl
  {
    private TextController textController;

    public TextControllerImpl(TextController textController)
    {
      this.textController = textController;
    }

    public Object getLocationOffset(int x, int y)
    {
      return null;
    }

    public AttributedCharacterIterator.Attribute[] getIMAtrributes()
    {
      return new AttributedCharacterIterator.Attribute[0];
    }

    public Object getTextLocation(Object offsets)
    {
      return null;
    }
  }

}
