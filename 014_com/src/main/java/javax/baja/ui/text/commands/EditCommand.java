/*
 * Performs the editor's text changes (inserting text, deleting a range, and input-method
 * composition) and wraps each one in an undoable artifact. Each edit method returns null when the
 * editor is not editable. Otherwise it removes any current selection through a RemoveArtifact
 * before making its own change, so new text replaces the selection. The artifacts are applied at
 * once by calling redo. Their undo and redo reverse or replay the change on the editor's
 * TextModel. They keep the caret, the anchor x and the TextController's cached composition state
 * (composed position plus text begin and end indexes) in step with the text.
 */
package javax.baja.ui.text.commands;

import javax.baja.log.Log;
import javax.baja.sys.Property;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CompoundCommand;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.TextController;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.text.TextSelection;

/**
 * EditCommand is the base class for editing commands.
 *
 */
public abstract class EditCommand
  extends TextEditorCommand
{
  ////////////////////////////////////////////////////////////////
  // Constructor/Initialization
  ////////////////////////////////////////////////////////////////

  EditCommand(BTextEditor editor, Property key)
  {
    super(editor, key);
  }

  EditCommand(BTextEditor editor, String ord)
  {
    super(editor, ord);
  }

  ////////////////////////////////////////////////////////////////
  // Edit Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Insert text at the caret, replacing selection if necessary.
   */
  CommandArtifact insert(char[] txt)
  {
    // A read-only editor yields null, so the caller gets no artifact and the model is untouched.
    if (!editor.isEditable()) return null;

    log.trace("-- insert: " + TextModel.toString(txt));
    // The selection is removed before the caret is read, because doRemove leaves the caret at the
    // selection start; the new text therefore lands where the selection began.
    RemoveArtifact remove = removeSelection();
    if (remove != null) remove.redo();
    Position pos = editor.getCaretPosition();
    InsertArtifact insert = new InsertArtifact(this, pos, txt);
    insert.redo();
    // The removal and the insert are returned as one compound artifact, so a single undo or redo
    // covers the whole replacement.
    return new CompoundCommand.Artifact(new CommandArtifact[] { remove, insert });
  }

  /**
   * Remove range of text, removing selection if necessary.
   */
  CommandArtifact remove(Position pos1, Position pos2)
  {
    if (!editor.isEditable()) return null;

    log.trace("-- remove");
    // An existing selection takes priority: when one exists it is removed and pos1 and pos2 are
    // ignored. With no selection, a null on either end returns null. Otherwise pos1 to pos2 is
    // removed, and RemoveArtifact turns pos2 into an inclusive end.
    RemoveArtifact remove = removeSelection();
    if (remove == null)
      if (pos1 == null || pos2 == null)
        return null;
      else
        remove = new RemoveArtifact(this, pos1, pos2);
    remove.redo();
    return remove;
  }

  /**
   * Builds, but does not apply, an artifact for the current selection, or returns null when the
   * selection is empty; callers must call redo themselves.
   */
  RemoveArtifact removeSelection()
  {
    TextSelection selection = editor.getSelection();
    if (!selection.isEmpty())
    {
      Position pos1 = selection.getStart();
      Position pos2 = selection.getEnd();
      RemoveArtifact remove = new RemoveArtifact(this, pos1, pos2);
      return remove;
    }
    return null;
  }

  /**
   * Compose method to support input method composing.
   */
  CommandArtifact compose(char[] composedText, String committedText,
                          int composedStart, int composedEnd,
                          int caretCharacterIndex, boolean commit,
                          boolean deleteComposed)
  {
    if (!editor.isEditable()) return null;
    log.trace("-- compose: ComposedText=" + getComposedTextString(composedText) +
              ", CommittedText=" + committedText +
              ", composedStart=" + composedStart +
              ", composedEnd=" + composedEnd +
              ", caretCharIndex=" + caretCharacterIndex +
              ", commit=" + commit +
              ", deleteComposed=" + deleteComposed
    );

    // Removing the selection also clears the controller's composition state inside doRemove, so
    // the compose artifact built next anchors at the caret.
    RemoveArtifact remove = removeSelection();
    if (remove != null) remove.redo();

    // The constructor snapshots the controller's previous composition state, so it must run after
    // the selection removal and before redo.
    ComposeArtifact compose = new ComposeArtifact(this,
                                                  composedText, composedStart, composedEnd,
                                                  committedText, caretCharacterIndex,
                                                  commit, deleteComposed);
    compose.redo();
    return new CompoundCommand.Artifact(new CommandArtifact[] { remove, compose });
  }

  /*
 *  Returns the composed text data as a string with all characters
 *  represented as Unicode code points, notice the "\\u" in the begining
 *  of hex digits.
 */
  private String getComposedTextString(char chars[]) 
  {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < chars.length; i++)
    {
      String hexString = Integer.toHexString(((int)chars[i])).toUpperCase();
      hexString = "0000" + hexString;
      hexString = hexString.substring(hexString.length() - 4);
      buf.append("\\u" + hexString);
    }
 
    return buf.toString();
  }

  ////////////////////////////////////////////////////////////////
  // EditArtifacts
  ////////////////////////////////////////////////////////////////

  static abstract class AbstractEditArtifact
    implements CommandArtifact
  {
    /**
     * Only the editor is kept, so undo and redo act on whatever model and controller the editor
     * holds when they run.
     */
    AbstractEditArtifact(EditCommand command)
    {
      this.editor = command.editor;
    }

    /**
     * Removes the inclusive range fromPos to toPos and leaves the caret at fromPos with no
     * selection. It re-reads the anchor x for later vertical moves and clears the controller's
     * composition state, so a following compose starts fresh at the caret.
     */
    protected void doRemove(Position fromPos, Position toPos)
    {
      log.trace("  doRemove: " + fromPos + " -> " + toPos);
      editor.getModel().remove(fromPos, toPos);
      editor.moveCaretPosition(fromPos);
      editor.updateAnchorX();
      editor.getSelection().deselect();

      TextController ctrl = editor.getController();
      ctrl.setComposedPosition(null);
      ctrl.setTextBeginIndex(0);
      ctrl.setTextEndIndex(0);
    }

    /**
     * Inserts the whole array at pos and moves the caret to the position the model returns for the
     * end of the new text; that same position is returned to the caller.
     */
    protected Position doInsert(Position pos, char[] txt)
    {
      log.trace("  doInsert: " + pos + " -> " + TextModel.toString(txt));
      Position newPos = editor.getModel().insert(pos, txt, 0, txt.length);
      editor.moveCaretPosition(newPos);
      editor.updateAnchorX();
      return newPos;
    }

    protected BTextEditor editor;
  }

////////////////////////////////////////////////////////////////
// ComposeArtifact
////////////////////////////////////////////////////////////////

  class ComposeArtifact
    extends AbstractEditArtifact
  {
    /**
     * One input-method event: it either replaces the previously composed text with new composed
     * text or commits final text, with all offsets measured from origPos.
     */
    ComposeArtifact(EditCommand command, char[] txt, int composedStart,
                    int composedEnd, String committedText,
                    int caretCharacterIndex, boolean commit, boolean deleteComposed)
    {
      super(command);
      this.text = txt;
      this.commit = commit;
      this.committedText = committedText;
      this.deleteComposed = deleteComposed;
      this.composedStart = composedStart;
      this.composedEnd = composedEnd;
      this.caretCharacterIndex = caretCharacterIndex;

      log.trace("  ComposeArtifact<init>: " + TextModel.toString(txt));
      TextController ctrl = editor.getController();
      // A composition already in progress keeps its cached origin; otherwise the caret becomes the
      // origin.
      this.origPos = ctrl.getComposedPosition();
      if (this.origPos == null)
      {
        this.origPos = editor.getCaretPosition();
        // The caret is cached as the origin only when there is composed text, so an event carrying
        // only committed text does not start a composition session.
        if (txt.length > 0)
        {
          log.trace("  Set the cached composedOriginPos = " + origPos.toString());
          ctrl.setComposedPosition(this.origPos);
        }
      }
      
      // The caret and the previous begin and end indexes are saved so that undo can restore them
      // and redo can find the text composed by the previous event.
      this.origCaretPos = editor.getCaretPosition();
      this.origComposedStart = ctrl.getTextBeginIndex();
      this.origComposedEnd = ctrl.getTextEndIndex();
    }

    public void redo()
    {
      log.trace("  doCompose: " + composedStart + " to " + composedEnd +
                " at " + origPos + " for " + TextModel.toString(text) +
                " deleteComposed: " + deleteComposed + " commit: " + commit);

      TextController ctrl = editor.getController();
      TextModel model = editor.getModel();
      // The previous event's composed text lies at origPos offset by the old begin and end
      // indexes. With origPos at column 10 and indexes 0 and 3, that is columns 10 to 13. The end
      // is stepped back one position because removal is inclusive, and the removed chars are kept
      // in origText for undo.
      if (deleteComposed)
      {
        //get the composed position
        Position fromPos = new Position(origPos.line, origPos.column + origComposedStart);
        Position toPos = new Position(origPos.line, origPos.column + origComposedEnd);
        if (!fromPos.equals(toPos))
          toPos = model.getPrevPosition(toPos);
        origText = model.getCharArray(fromPos, toPos);
        log.trace("  deleteComposed " + TextModel.toString(origText) +
                  " from " + fromPos + " to " + toPos);
        model.remove(fromPos, toPos);
      }

      // Committed text takes the place of composed text; committing "abc" at column 10 moves the
      // caret to column 13 on the same line.
      if (commit && committedText != null && committedText.length() > 0)
      {
        log.trace("  insertCommitted " + committedText + " at " + origPos);
        model.insert(origPos, committedText.toCharArray(), 0,
                     committedText.length());
        Position caretPos = new Position(origPos.line, origPos.column + committedText.length());
        log.trace("  move caret to " + caretPos);
        editor.moveCaretPosition(caretPos);
      }
      else  //insert temporary/composed text
      {
        if (text.length>0)
        {
          log.trace("  insertComposed " + TextModel.toString(text) + " at " + origPos);
          model.insert(origPos, text, 0, text.length);
          //move the caret
          if (caretCharacterIndex>0)
          {
            // The caret is moved only for a positive index; at 0 it stays where it was.
            Position caretPos = new Position(origPos.line, origPos.column + caretCharacterIndex);
            log.trace("  move caret to " + caretPos);
            editor.moveCaretPosition(caretPos);
          }
        }
      }

      // A commit ends the session by clearing the cached origin and indexes. Otherwise the new
      // indexes are stored so that the next event's deleteComposed removes exactly the text
      // inserted here.
      if (commit)
      {
        log.trace("  Reset the cached composedOriginPos = null");
        ctrl.setComposedPosition(null);
        ctrl.setTextBeginIndex(0);
        ctrl.setTextEndIndex(0);
      }
      else
      {
       //update the composed text begin and end indexes
        ctrl.setTextBeginIndex(composedStart);
        ctrl.setTextEndIndex(composedEnd);
      }

      editor.updateAnchorX();
    }

    /**
     * Removes what redo inserted, measured from origPos with the same inclusive-end step back. It
     * then puts back any composed text that redo deleted and restores the caret and the controller
     * state captured in the constructor.
     */
    public void undo()
    {
      log.trace("  undoCompose: " + composedStart + " to " + composedEnd +
                " at " + origPos + " for " + TextModel.toString(text) + 
                " deleteComposed: " + deleteComposed + " commit: " + commit);
    
      if (origPos == null) return;

      TextController ctrl = editor.getController();
      TextModel model = editor.getModel();
      if (commit && committedText != null && committedText.length() > 0)
      {
        log.trace("  removeCommitted " + committedText + " at " + origPos);

        Position toPos = new Position(origPos.line, origPos.column + committedText.length());
        if (!origPos.equals(toPos))
          toPos = model.getPrevPosition(toPos);
        model.remove(origPos, toPos);
      }
      else  //remove temporary/composed text
      {
        if (text.length > 0)
        {
          log.trace("  removeComposed " + TextModel.toString(text) + " at " + origPos);
          Position toPos = new Position(origPos.line, origPos.column + text.length);
          if (!origPos.equals(toPos))
            toPos = model.getPrevPosition(toPos);
          model.remove(origPos, toPos);
        }
      }

      // reinsert the removed composed text if any
      if (origText != null)
      {
        Position pos = new Position(origPos.line, origPos.column + origComposedStart);
        model.insert(pos, origText, 0, origText.length);
      }

      if (origCaretPos != null)
        editor.moveCaretPosition(origCaretPos);

      editor.updateAnchorX();
      editor.getSelection().deselect();
     
      //update the composed text information
      ctrl.setTextBeginIndex(origComposedStart);
      ctrl.setTextEndIndex(origComposedEnd);
      // Restoring origPos reopens the composition session even when redo had committed it.
      ctrl.setComposedPosition(origPos);
    }

    //////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////

    private Position origPos, origCaretPos;
    /**
     * origPos anchors every offset; origCaretPos, origComposedStart, origComposedEnd and origText
     * hold the state before this event for undo.
     */
    private char[] text;
    private String committedText = null;
    private int composedStart, composedEnd;
    private int origComposedStart, origComposedEnd, caretCharacterIndex;
    private boolean commit, deleteComposed;
    private char[] origText = null;
  }

  ////////////////////////////////////////////////////////////////
  // InsertArtifact
  ////////////////////////////////////////////////////////////////

  class InsertArtifact
    extends AbstractEditArtifact
  {
    /**
     * newPos is only known after redo has run, so undo relies on a prior redo.
     */
    InsertArtifact(EditCommand command, Position origPos, char[] txt)
    {
      super(command);
      this.origPos = origPos;
      this.text = txt;
      log.trace("  InsertArtifact<init>: " + this.origPos + " -> " + TextModel.toString(txt));
    }

    public void undo()
    {
      editor.getController().setComposedPosition(origPos);
      doRemove(origPos, newPos);
    }

    public void redo()
    {
      TextController ctrl = editor.getController();
      //reset the composed position and text indexes before the insert
      ctrl.setComposedPosition(origPos);
      ctrl.setComposedPosition(null);
      ctrl.setTextBeginIndex(0);
      ctrl.setTextEndIndex(0);

      newPos = doInsert(origPos, text);
      // The model returns the position just past the inserted text; stepping back one gives the
      // last inserted character, which is the inclusive end that doRemove needs in undo.
      newPos = editor.getModel().getPrevPosition(newPos);
    }

    private Position origPos, newPos;
    private char[] text;
  }

////////////////////////////////////////////////////////////////
// RemoveArtifact
////////////////////////////////////////////////////////////////

  class RemoveArtifact
    extends AbstractEditArtifact
  {
    RemoveArtifact(EditCommand command, Position fromPos, Position toPos)
    {
      super(command);
      // The end passed in is exclusive and is stepped back to an inclusive end unless the range is
      // empty.
      if (!fromPos.equals(toPos))
        toPos = command.editor.getModel().getPrevPosition(toPos);
      this.fromPos = fromPos;
      this.toPos = toPos;
      // The text is copied now, before redo removes it, so undo can put it back.
      this.text = command.editor.getModel().getCharArray(fromPos, toPos);
      log.trace("    RemoveArtifact<init>: " + fromPos + " -> " + toPos +
                " -> " + TextModel.toString(text));
    }

    /**
     * Reinserting at fromPos restores the text and leaves the caret after it.
     */
    public void undo()
    {
      doInsert(fromPos, text);
    }

    public void redo()
    {
      doRemove(fromPos, toPos);
    }

    private Position fromPos, toPos; // inclusive
    private char[] text;
  }

  //////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////

  private static Log log = Log.getLog("ui.command");
}
