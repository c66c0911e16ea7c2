/*
 * Asks the user for a list of system tags and whether to append them, replace the existing ones,
 * or cancel. Each of the three buttons is linked to an action whose handler records the choice,
 * saves the editor's value into systemTags when appending or replacing, and closes the dialog.
 * Callers read the outcome afterwards through isCancelled, isReplaceSystemTags and getSystemTags.
 * Opening the window clears those results first, so after a cancel getSystemTags returns
 * BNameList.NULL.
 */
package com.tridium.history.ui;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BNameList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BHistorySystemTagsDialog is a simple dialog which
 * displays an editor for the system tags and buttons for
 * appending or replacing the system tags, or cancelling
 *
 */
public class BHistorySystemTagsDialog
  extends BDialog
{
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void replace() { invoke(replace, null, null); }
  /**
   * The button links invoke these actions, which dispatch to doReplace, doAppend and doCancel.
   */
  public static final Action replace = newAction(0, null);
  
  public void append() { invoke(append, null, null); }
  public static final Action append = newAction(0, null);
  
  public void cancel() { invoke(cancel, null, null); }
  public static final Action cancel = newAction(0, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySystemTagsDialog.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

public BHistorySystemTagsDialog()
{
  // An owner widget is required; the no-argument constructor always fails.
  throw new UnsupportedOperationException();
}

public BHistorySystemTagsDialog(BWidget owner)
{
  this(owner, BNameList.NULL);
  
  setResizable(false);
}

public BHistorySystemTagsDialog(BWidget owner, BNameList systemTags)
{
  super(owner, lex.getText("historySystemTags.set.title"), true);
  
  setResizable(false);

  // Null tags become BNameList.NULL, so the editor is always made for, and loaded with, a name
  // list.
  this.systemTags = systemTags == null ? BNameList.NULL : systemTags;
  
  systemTagsEditor = BWbFieldEditor.makeFor(this.systemTags);

  systemTagsEditor.loadValue(this.systemTags);
  
  // The content is a question icon beside a one-column grid holding the prompt and the tag editor,
  // with a three-column row of buttons below.
  BLabel questionIcon = new BLabel(BImage.make(BOrd.make("module://icons/x32/question.png")));
  
  BGridPane gp = new BGridPane(1);
    
    gp.add("label", new BLabel(lex.getText("enter.systemTags")));
    
    gp.add("systemTagsEditor", systemTagsEditor);
  
  BFlowPane fp = new BFlowPane();
    
    fp.add("icon", questionIcon);
    
    fp.add("name", gp);
    
  BButton appendButton = new BButton(lex.getText("action.appendSystemTags"));
  BButton replaceButton = new BButton(lex.getText("action.replaceSystemTags"));
  BButton cancelButton = new BButton(bajauiLex.getText("action.cancel"));
  
  gp = new BGridPane(3);
    
    gp.add("append",  appendButton);
    
    gp.add("replace", replaceButton);
    
    gp.add("cancel",  cancelButton);

  BEdgePane ep = new BEdgePane();
  
  ep.setTop(new BBorderPane(fp, 5, 30, 5, 5));
  
  ep.setBottom(new BBorderPane(gp, 2, 0, 5, 5));
    
  setContent(ep);
  
  // Each link fires the matching action when its button's actionPerformed event fires, and that
  // action's handler then closes the dialog.
  add("appendLink", new BLink(appendButton, BButton.actionPerformed, append));
  
  add("replaceLink", new BLink(replaceButton, BButton.actionPerformed, replace));
    
  add("cancelLink", new BLink(cancelButton, BButton.actionPerformed, cancel));

  // Append is the shell's default button, so the default keystroke chooses append rather than
  // replace.
  getShell().setDefaultButton(appendButton);
}

////////////////////////////////////////////////////////////////
// BWidget overrides
////////////////////////////////////////////////////////////////

public void windowOpened(BWindowEvent event)
{
  // Results are reset on every open, so choices from an earlier use never carry into this one. The
  // editor still shows the tags it was loaded with in the constructor.
  systemTags = BNameList.NULL;
  
  cancelled = false;
  
  replaceTags = false;
}

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////
  
public boolean isCancelled()
{
  return cancelled;
}
 
public boolean isReplaceSystemTags()
{
  return replaceTags;
}
  
public BNameList getSystemTags()
{
  return systemTags;
}

public void doAppend()
  throws Exception
{
  replaceTags = false;
  
  // saveValue reads the edited names; if it throws, close is not reached and the dialog stays
  // open.
  systemTags = (BNameList)systemTagsEditor.saveValue();
  
  close();
}

public void doReplace()
  throws Exception
{
  // This matches doAppend except that replaceTags becomes true, which callers read through
  // isReplaceSystemTags.
  replaceTags = true;
  
  systemTags = (BNameList)systemTagsEditor.saveValue();
  
  close();
}

public void doCancel()
{
  // On cancel, systemTags stays at the value reset on open, BNameList.NULL.
  cancelled = true;
  
  close();
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

private static Lexicon lex     = Lexicon.make("history");
private static Lexicon bajauiLex = Lexicon.make("bajaui");

private BNameList systemTags = BNameList.NULL;

private BWbFieldEditor systemTagsEditor;

/**
 * When both flags are false after the dialog closes, append was chosen, and systemTags holds the
 * saved editor value.
 */
private boolean cancelled = false;

private boolean replaceTags = false;

}
