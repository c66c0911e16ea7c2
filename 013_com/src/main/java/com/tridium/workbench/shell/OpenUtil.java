/*
 * Static helpers behind the workbench shell's open commands. Each one shows a prompt, chooser or
 * query builder, and navigates the shell with hyperlink only when the result is non-null, so
 * cancelling does nothing. Choosers and the query builder are created lazily and cached in the
 * shell's fields so later opens reuse them. The query path uses the active ord's station root as
 * the builder base, and on failure shows an error dialog that also drops the cached builder.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.builder.BBqlQueryBuilder;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

public class OpenUtil
{
  /**
   * Prefills a 70-column prompt with the active ord's text; a null reply means the user cancelled.
   */
  public static void openOrd(BNiagaraWbShell shell) throws Exception  
  {
    BOrd ord = shell.getActiveOrd();
    String orig = ord.toString();
    String now = BDialog.prompt(
      shell, 
      UiLexicon.bajaui().getText("commands.open.ord.label"),
      orig, 70);
    if(now == null) return;
    
    shell.hyperlink(BOrd.make(now));
  }

  /**
   * Open a file. 
   */
  public static void openFile(BNiagaraWbShell shell) throws Exception  
  {
    // Built once per shell and kept, so later opens reuse the same chooser.
    if (shell.fileChooser == null)
      shell.fileChooser = BFileChooser.makeOpen(shell); 
    BOrd ord = shell.fileChooser.show();

    if (ord == null)
      return;
    
    shell.hyperlink(ord);
  }                            

  /**
   * Open a directory. 
   */
  public static void openDir(BNiagaraWbShell shell) throws Exception  
  {
    if (shell.dirChooser == null)
      shell.dirChooser = BDirectoryChooser.make(shell); 
    BOrd ord = shell.dirChooser.show();
  
    if (ord == null)
      return;
    
    shell.hyperlink(ord);
  }                            

  /**
   * Open Query view on active nav node.
   * Shows an error dialog if no activeOrdTarget is selected or it cannot be resolved.
   */
  public static void openQuery(BNiagaraWbShell shell) throws Exception  
  {
    BObject obj = null;
    try
    {
      OrdTarget ot = shell.getActiveOrdTarget();
      if (ot == null)
      {
        makeErrorDisplay(shell);
        return;
      }
      obj = ot.get();
      // use the station root slot of the active ord as the query base
      obj = BOrd.make(shell.getActiveOrd(), "station:|slot:/").resolve().get(); 
    }
    catch(Exception e)
    {
      // InvalidOrdBaseException is an expected failure and gets no stack trace; every exception
      // ends in the error dialog.
      if (!(e instanceof InvalidOrdBaseException) )
        e.printStackTrace();
      makeErrorDisplay(shell);
      return;
    }

    // The base is fixed when the builder is first built; it changes only after makeErrorDisplay
    // clears the builder.
    if (shell.bqlBuilder == null)
      shell.bqlBuilder = new BBqlQueryBuilder(obj, BOrd.NULL);

    BOrd ord = shell.bqlBuilder.open(shell); 
    if (ord == null)
      return;

    shell.hyperlink(ord);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////////////////

  public static void makeErrorDisplay(BNiagaraWbShell shell)
  {
    // A one-column grid stacks the bold headline over the detail line, and a two-column grid puts
    // the error icon to their left.
    BGridPane pane = new BGridPane(1);
    pane.setRowGap(2);
    pane.add(null, new BLabel(lex.getText("open.query.line1"), Theme.widget().getBoldText()));
    pane.add(null, new BLabel(lex.getText("open.query.line2")));
    
    BGridPane pane2 = new BGridPane(2);
    pane2.setColumnGap(5);
    pane2.add(null, new BLabel(BImage.make("module://icons/x32/error.png")));
    pane2.add(null, pane);
    
    BDialog.open(shell, "Error", new BBorderPane(pane2), 1);
    // Clearing the cached builder makes the next openQuery build a new one from the current
    // station root.
    shell.bqlBuilder = null;    
  }

  static Lexicon lex = Lexicon.make("workbench");

}
