/*
 * Edits a JavaScript string through an Edit button that opens a modal, JavaScript-parsing text
 * editor. Loading copies the value's text into js, editJavaScript may replace it, and saving
 * returns js as a BString.
 */
package com.tridium.mobile.px.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.parsers.JavaScriptParser;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * A field editor for JavaScript expressions.
 * 
 *
 */
public final class BJavaScriptFE
  extends BWbFieldEditor
{
/*-
 class BJavaScriptFE
 {
 }
-*/

/*
 This comment signals to build scripts to generate code from below -- Please do not remove

 BEGIN TYPE */
public static final Type TYPE = Sys.loadType(BJavaScriptFE.class); /* END TYPE*/
  public Type getType() { return TYPE; }

  public BJavaScriptFE()
  {
    super();
    init();
    // ReflectCommand calls editJavaScript by name, so renaming that method breaks the button.
    editButton = new BButton(new ReflectCommand(this, "Edit", "editJavaScript"));
    setContent(editButton);
  }

  protected void doLoadValue(BObject x, Context cx) throws Exception
  {
    js = x.toString();
  }

  protected BObject doSaveValue(BObject cur, Context cx) throws Exception
  {
    return BString.make(js);
  }

  public void editJavaScript()
  {
    BTextEditor edit = new BTextEditor();
    edit.setEditable(!isReadonly());
    edit.setParser(new JavaScriptParser());
    edit.setText(js);
    
    BTextEditorPane pane = new BTextEditorPane(edit, 40, 100); 

    // edit the script
    if (BDialog.open(this, lex.get("editJavaScript"), pane, 3) != 1 
        || edit.getText().equals(js))
      return;

    // A read-only editor never changes js, even when the text differs.
    if (!isReadonly())
    {
      js = edit.getText();
      // Marks the field changed so that the new js is later saved by doSaveValue.
      setModified();
    }
  }
  
  private void init()
  {
    // Before any load, a save returns an empty string.
    js = "";
  }
  
  private BButton editButton;
  private String js;

  private static final Lexicon lex = Lexicon.make(BJavaScriptFE.class);
}
