package javax.baja.ui.text;

import javax.baja.ui.Command;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.commands.CutCommand;
import javax.baja.ui.commands.PasteCommand;
import javax.baja.ui.text.commands.*;

/**
 * TextCommandFactory makes the command of a text editor from its
 * name, the name of its key binding.
 */
public class TextCommandFactory
  extends BTextEditor.TextSupport
{
  /**
   * Make the named command for the editor, or return null if the name is unknown.
   */
  public Command make(String name)
  {
    // Names are matched exactly and are case sensitive. A null name throws NullPointerException at
    // the first equals.
    BTextEditor e = getEditor();
    if (name.equals("moveLeft"))         return new MoveLeft(e);
    if (name.equals("moveRight"))        return new MoveRight(e);
    if (name.equals("moveUp"))           return new MoveUp(e);
    if (name.equals("moveDown"))         return new MoveDown(e);
    if (name.equals("wordLeft"))         return new WordLeft(e);
    if (name.equals("wordRight"))        return new WordRight(e);
    if (name.equals("lineStart"))        return new LineStart(e);
    if (name.equals("lineEnd"))          return new LineEnd(e);
    if (name.equals("documentStart"))    return new DocumentStart(e);
    if (name.equals("documentEnd"))      return new DocumentEnd(e);
    if (name.equals("pageUp"))           return new PageUp(e);
    if (name.equals("pageDown"))         return new PageDown(e);
    if (name.equals("selectAll"))        return new SelectAll(e);
    // Cut, copy and paste are the shared commands from javax.baja.ui.commands, given the editor.
    if (name.equals("cut"))              return new CutCommand(e);
    if (name.equals("copy"))             return new CopyCommand(e);
    if (name.equals("paste"))            return new PasteCommand(e);
    if (name.equals("backspace"))        return new Backspace(e);
    if (name.equals("delete"))           return new Delete(e);
    if (name.equals("deleteWord"))       return new DeleteWord(e);
    if (name.equals("cutLine"))          return new CutLine(e);
    if (name.equals("tabForward"))       return new TabForward(e);
    if (name.equals("toggleSlashSlash")) return new ToggleSlashSlash(e);
    if (name.equals("wordWrap"))         return new WordWrap(e);
    if (name.equals("find"))             return new Find(e);
    // "replace" makes a Find command, the same as "find".
    if (name.equals("replace"))          return new Find(e);
    if (name.equals("findNext"))         return new FindNext(e);
    if (name.equals("findPrev"))         return new FindPrev(e);
    if (name.equals("goTo"))             return new Goto(e);
    // Callers must handle null for a name not listed here.
    return null;
  }
}
