/*
 * A find and replace dialog that pairs a BFindPane with five command buttons, each of which calls
 * a method here by name through ReflectCommand. Every operation begins with save(), which copies
 * the pane's pattern and replacement text into fields and makes the pattern the current
 * FindPattern. The editor commands then search with the latest input. findNext records in found
 * whether a match exists, and replace does nothing until found is true.
 */
package com.tridium.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.FindPattern;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.commands.FindNext;
import javax.baja.ui.text.commands.InsertText;
import javax.baja.ui.text.commands.ReplaceAll;
import javax.baja.ui.util.UiLexicon;

/**
 * BReplaceDialog provides the functionality for find and replace.
 *
 */
public class BReplaceDialog extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReplaceDialog.class);
  
////////////////////////////////////////////////////////////////
// Operation
////////////////////////////////////////////////////////////////

  public boolean findNext()
  {
    // Saving first publishes the pattern through FindPattern.setCurrent before FindNext runs.
    save();
    FindNext cmd = new FindNext(editor);
    cmd.doInvoke();
    Position pos = cmd.getFoundPosition();
    boolean foundIt = false;
    if (pos != null) foundIt = true;
    // found is kept so that replace acts only after a successful search.
    found = foundIt;    
    return foundIt;
  }     
  
  public void replace()
  {
    save();
    if (!found) return;

    // The selection's anchor is captured before InsertText runs. Afterwards the selection is set
    // from that start to the caret, covering the inserted replacement.
    Position start = editor.getSelection().getAnchor();
    new InsertText(editor, replaceWith).invoke(); 
    Position end = editor.getCaretPosition();
    editor.getSelection().select(start, end);
  }  

  public void replaceNext()
  {
    save();
    // Replaces the current match and then searches again. findNext updates found for the next
    // replace.
    replace();
    findNext();
  }
  
  public void replaceAll()
  {
    save();
    // Moves the caret to the start of the document before ReplaceAll runs.
    Position start = editor.getModel().getStartPosition();
    editor.moveCaretPosition(start);

    ReplaceAll cmd = new ReplaceAll(editor, replaceWith);
    cmd.invoke();
    
    editor.getSelection().deselect();
    // The dialog closes, which saves again, before the status line shows how many replacements
    // ReplaceAll counted.
    close();    
    editor.getShell().showStatus( lex.getText("replace.replacedCount", new Object[] {Integer.valueOf(cmd.getCount())}));
  }
  
  public void windowClosing(BWindowEvent ev)
  {
    // Closing the window goes through close(), so the typed pattern is still saved.
    close();
  }   

////////////////////////////////////////////////////////////////
// Save/Close
////////////////////////////////////////////////////////////////

  public void save()
  {
    // The replacement text is read from the pane's replace field on every save, so edits take
    // effect on the next operation.
    pattern = finder.save();
    replaceWith = finder.replace.getText();    
    FindPattern.setCurrent(pattern);
  }

  /**
   * Saving before the superclass close keeps the last typed pattern as the current FindPattern
   * after the dialog is dismissed.
   */
  public void close()  { save();  super.close(); }


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BReplaceDialog() { initFields(); }

  public BReplaceDialog(BTextEditor editor)
  {
    super( editor, UiLexicon.bajaui().getText("replace.title"), true );

    initFields();

    this.editor = editor;
    
    finder = new BFindPane(editor, true);    

    // Each string passed to ReflectCommand must match one of the public method names above, or the
    // button has no method to call.
    findNext    = new BButton(new ReflectCommand(this, lex.getText("replace.findNext"), "findNext"));
    replaceNext = new BButton(new ReflectCommand(this, lex.getText("replace.replaceNext"), "replaceNext"));
    replace     = new BButton(new ReflectCommand(this, lex.getText("replace.replace"), "replace"));
    replaceAll  = new BButton(new ReflectCommand(this, lex.getText("replace.replaceAll"), "replaceAll"));
    close       = new BButton(new ReflectCommand(this, lex.getText("replace.close"), "close"));

    // A single column, filled so that all five buttons share one width.
    BGridPane buttons = new BGridPane(1);
    buttons.setColumnAlign(BHalign.fill);
    buttons.add(null, findNext);
    buttons.add(null, replaceNext);
    buttons.add(null, replace);
    buttons.add(null, replaceAll);
    buttons.add(null, close);


    // Two columns. The finder column stretches, and both columns align to the top.
    BGridPane grid = new BGridPane(2);
    grid.setValign(BValign.top);
    grid.setRowAlign(BValign.top);
    grid.setStretchColumn(0);
    grid.setColumnAlign(BHalign.fill);
    grid.add(null, new BBorderPane(finder, 0, 15, 0, 0));
    grid.add(null, buttons);

    setContent( new BBorderPane(grid));
    // replaceAll is the default button.
    setDefaultButton(replaceAll);
    
  }

  private final void initFields()
  {
    // Both constructors set the lexicon here, so it is never null in either case.
    lex = UiLexicon.bajaui();
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  UiLexicon    lex;
  BTextEditor  editor;

  BButton       findNext;
  BButton       replace;
  BButton       replaceNext;
  BButton       replaceAll;
  BButton       close;
  BFindPane     finder;

  FindPattern  pattern; 
 
  String replaceWith;
  
  /**
   * Set only by findNext, and read by replace.
   */
  boolean found;
}
