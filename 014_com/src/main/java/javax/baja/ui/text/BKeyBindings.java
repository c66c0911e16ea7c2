package javax.baja.ui.text;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.Command;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.commands.MoveCommand;

/**
 * BKeyBindings maps each text editor command, by property name,
 * to the accelerator that invokes it.
 */
public class BKeyBindings
  extends BStruct
{
  /**
   * Each property name doubles as a command name. eventToCommand passes the name to the editor's
   * command factory, so renaming a property changes which command its key runs.
   */
  public static final Property moveLeft         = newProperty(0, BAccelerator.make("Left"), null);
  public static final Property moveRight        = newProperty(0, BAccelerator.make("Right"), null);
  public static final Property moveUp           = newProperty(0, BAccelerator.make("Up"), null);
  public static final Property moveDown         = newProperty(0, BAccelerator.make("Down"), null);
  public static final Property wordLeft         = newProperty(0, BAccelerator.make("Ctrl+Left"), null);
  public static final Property wordRight        = newProperty(0, BAccelerator.make("Ctrl+Right"), null);
  public static final Property lineStart        = newProperty(0, BAccelerator.make("Home"), null);
  public static final Property lineEnd          = newProperty(0, BAccelerator.make("End"), null);
  public static final Property documentStart    = newProperty(0, BAccelerator.make("Ctrl+Home"), null);
  public static final Property documentEnd      = newProperty(0, BAccelerator.make("Ctrl+End"), null);
  public static final Property pageUp           = newProperty(0, BAccelerator.make("PageUp"), null);
  public static final Property pageDown         = newProperty(0, BAccelerator.make("PageDown"), null);
  public static final Property selectAll        = newProperty(0, BAccelerator.make("Ctrl+A"), null);
  public static final Property cut              = newProperty(0, BAccelerator.make("Ctrl+X"), null);
  public static final Property copy             = newProperty(0, BAccelerator.make("Ctrl+C"), null);
  public static final Property paste            = newProperty(0, BAccelerator.make("Ctrl+V"), null);
  public static final Property backspace        = newProperty(0, BAccelerator.make("Backspace"), null);
  public static final Property delete           = newProperty(0, BAccelerator.make("Delete"), null);
  public static final Property deleteWord       = newProperty(0, BAccelerator.make("Ctrl+Delete"), null);
  public static final Property cutLine          = newProperty(0, BAccelerator.make("Ctrl+Y"), null);
  public static final Property tabForward       = newProperty(0, BAccelerator.make("Tab"), null);
  public static final Property toggleSlashSlash = newProperty(0, BAccelerator.make("Ctrl+/"), null);
  public static final Property wordWrap         = newProperty(0, BAccelerator.make("Ctrl+W"), null);
  public static final Property find             = newProperty(0, BAccelerator.make("Ctrl+F"), null);
  public static final Property findNext         = newProperty(0, BAccelerator.make("F3"), null);
  public static final Property findPrev         = newProperty(0, BAccelerator.make("Shift+F3"), null);
  public static final Property replace          = newProperty(0, BAccelerator.make("Ctrl+R"), null);
  public static final Property goTo             = newProperty(0, BAccelerator.make("Ctrl+G"), null);

  public BAccelerator getMoveLeft() { return (BAccelerator)get(moveLeft); }
  public void setMoveLeft(BAccelerator v) { set(moveLeft, v, null); }
  public BAccelerator getMoveRight() { return (BAccelerator)get(moveRight); }
  public void setMoveRight(BAccelerator v) { set(moveRight, v, null); }
  public BAccelerator getMoveUp() { return (BAccelerator)get(moveUp); }
  public void setMoveUp(BAccelerator v) { set(moveUp, v, null); }
  public BAccelerator getMoveDown() { return (BAccelerator)get(moveDown); }
  public void setMoveDown(BAccelerator v) { set(moveDown, v, null); }
  public BAccelerator getWordLeft() { return (BAccelerator)get(wordLeft); }
  public void setWordLeft(BAccelerator v) { set(wordLeft, v, null); }
  public BAccelerator getWordRight() { return (BAccelerator)get(wordRight); }
  public void setWordRight(BAccelerator v) { set(wordRight, v, null); }
  public BAccelerator getLineStart() { return (BAccelerator)get(lineStart); }
  public void setLineStart(BAccelerator v) { set(lineStart, v, null); }
  public BAccelerator getLineEnd() { return (BAccelerator)get(lineEnd); }
  public void setLineEnd(BAccelerator v) { set(lineEnd, v, null); }
  public BAccelerator getDocumentStart() { return (BAccelerator)get(documentStart); }
  public void setDocumentStart(BAccelerator v) { set(documentStart, v, null); }
  public BAccelerator getDocumentEnd() { return (BAccelerator)get(documentEnd); }
  public void setDocumentEnd(BAccelerator v) { set(documentEnd, v, null); }
  public BAccelerator getPageUp() { return (BAccelerator)get(pageUp); }
  public void setPageUp(BAccelerator v) { set(pageUp, v, null); }
  public BAccelerator getPageDown() { return (BAccelerator)get(pageDown); }
  public void setPageDown(BAccelerator v) { set(pageDown, v, null); }
  public BAccelerator getSelectAll() { return (BAccelerator)get(selectAll); }
  public void setSelectAll(BAccelerator v) { set(selectAll, v, null); }
  public BAccelerator getCut() { return (BAccelerator)get(cut); }
  public void setCut(BAccelerator v) { set(cut, v, null); }
  public BAccelerator getCopy() { return (BAccelerator)get(copy); }
  public void setCopy(BAccelerator v) { set(copy, v, null); }
  public BAccelerator getPaste() { return (BAccelerator)get(paste); }
  public void setPaste(BAccelerator v) { set(paste, v, null); }
  public BAccelerator getBackspace() { return (BAccelerator)get(backspace); }
  public void setBackspace(BAccelerator v) { set(backspace, v, null); }
  public BAccelerator getDelete() { return (BAccelerator)get(delete); }
  public void setDelete(BAccelerator v) { set(delete, v, null); }
  public BAccelerator getDeleteWord() { return (BAccelerator)get(deleteWord); }
  public void setDeleteWord(BAccelerator v) { set(deleteWord, v, null); }
  public BAccelerator getCutLine() { return (BAccelerator)get(cutLine); }
  public void setCutLine(BAccelerator v) { set(cutLine, v, null); }
  public BAccelerator getTabForward() { return (BAccelerator)get(tabForward); }
  public void setTabForward(BAccelerator v) { set(tabForward, v, null); }
  public BAccelerator getToggleSlashSlash() { return (BAccelerator)get(toggleSlashSlash); }
  public void setToggleSlashSlash(BAccelerator v) { set(toggleSlashSlash, v, null); }
  public BAccelerator getWordWrap() { return (BAccelerator)get(wordWrap); }
  public void setWordWrap(BAccelerator v) { set(wordWrap, v, null); }
  public BAccelerator getFind() { return (BAccelerator)get(find); }
  public void setFind(BAccelerator v) { set(find, v, null); }
  public BAccelerator getFindNext() { return (BAccelerator)get(findNext); }
  public void setFindNext(BAccelerator v) { set(findNext, v, null); }
  public BAccelerator getFindPrev() { return (BAccelerator)get(findPrev); }
  public void setFindPrev(BAccelerator v) { set(findPrev, v, null); }
  public BAccelerator getReplace() { return (BAccelerator)get(replace); }
  public void setReplace(BAccelerator v) { set(replace, v, null); }
  public BAccelerator getGoTo() { return (BAccelerator)get(goTo); }
  public void setGoTo(BAccelerator v) { set(goTo, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKeyBindings.class);

  public BKeyBindings() {}

  /**
   * Return the command whose accelerator matches the key event, made by the
   * editor's command factory, or null. A move command bound without Shift
   * also answers Shift plus its key, and then extends the selection.
   */
  public Command eventToCommand(BTextEditor editor, BKeyEvent event)
  {
    // Only key presses invoke commands; other key events never do.
    if (event.getId() != BKeyEvent.KEY_PRESSED) return null;
    // Properties are scanned in slot order, so when two share an accelerator the earlier one wins.
    Property[] props = getPropertiesArray();
    for (int i=0; i<props.length; ++i)
    {
      BAccelerator a = accelerator(props[i]);
      // The exact match over every property comes first. A binding that names Shift itself, such
      // as findPrev on Shift+F3, therefore wins over the Shift fallback for findNext on F3.
      if (a != null && a.isMatch(event))
        return editor.getCommandFactory().make(props[i].getName());
    }
    // The second pass runs only when nothing matched exactly and Shift is held.
    if (event.isShiftDown())
    {
      // Removes the Shift bit so that the rest of the modifiers can be compared. Shift+Ctrl+Right
      // then matches wordRight's Ctrl+Right.
      int mods = event.getModifiers() & ~SHIFT;
      for (int i=0; i<props.length; ++i)
      {
        BAccelerator a = accelerator(props[i]);
        // The key code must match and the remaining modifiers must be exactly equal.
        if (a == null || a.getKeyCode() != event.getKeyCode() || a.getModifiers() != mods) continue;
        Command cmd = editor.getCommandFactory().make(props[i].getName());
        // Only move commands answer to the added Shift. Shift+Ctrl+C does not run copy, and the
        // scan goes on to later properties.
        if (cmd instanceof MoveCommand)
        {
          ((MoveCommand)cmd).setShiftDown(true);
          return cmd;
        }
      }
    }
    return null;
  }

  private BAccelerator accelerator(Property p)
  {
    // A slot that does not hold a BAccelerator is skipped rather than cast.
    Object v = get(p);
    if (!(v instanceof BAccelerator)) return null;
    BAccelerator a = (BAccelerator)v;
    // A null accelerator means the command is unbound, and it never matches.
    return a.isNull() ? null : a;
  }

  /**
   * This must be the bit the key event uses for Shift in getModifiers.
   */
  static final int SHIFT = 1;
}
