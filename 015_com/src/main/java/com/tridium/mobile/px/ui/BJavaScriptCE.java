package com.tridium.mobile.px.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.parsers.JavaScriptParser;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BButtonCE;

/**
 * A modal JavaScript editor. Uses a standard JavaScript text parser.
 * 
 *
 */
public final class BJavaScriptCE extends BButtonCE
{
/*-
 class BJavaScriptCE
 {
 }
-*/

/*
 This comment signals to build scripts to generate code from below -- Please do not remove

 BEGIN TYPE */
public static final Type TYPE = Sys.loadType(BJavaScriptCE.class); /* END TYPE*/

  public Type getType() { return TYPE; }

  protected BObject dialog() throws Exception
  {
    // value is the current cell value; its string form is the script that is edited.
    String oldScript = value.toString();

    BTextEditor edit = new BTextEditor();
    edit.setEditable(!isReadonly());
    edit.setParser(new JavaScriptParser());
    edit.setText(oldScript);
    
    BTextEditorPane pane = new BTextEditorPane(edit, 40, 100); 

    // edit the script
    if (BDialog.open(this, lex.get("editJavaScript"), pane, 3) != 1 
        || edit.getText().equals(oldScript))
      return null;
    // A read-only editor still opens the dialog for viewing, but it never returns an edited value.
    if (!isReadonly())
      return BString.make(edit.getText());
    return null;
  }
  
  /**
   * The lexicon is taken from BJavaScriptFE, so both editors share one key set, including
   * "editJavaScript".
   */
  private static final Lexicon lex = Lexicon.make(BJavaScriptFE.class);

}
