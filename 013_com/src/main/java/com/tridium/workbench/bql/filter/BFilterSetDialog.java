/*
 * Shows a modal dialog for editing a filter set. All edits happen on a deep copy, so the caller's
 * set is left untouched until the user confirms. The OK, Cancel and Disable All buttons all feed
 * one action, which tells them apart by comparing the event's widget with each button. After the
 * dialog closes, the caller reads isCancelled, isModified and getResult to learn the outcome. OK
 * returns either the saved copy or the original. Cancel and closing the window both return the
 * original with modified set to false.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFilterSet;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

public class BFilterSetDialog extends BDialog 
{

  //region Action: buttonPressed
  public static final Action buttonPressed = newAction(0, new BWidgetEvent(), null);

  public void buttonPressed(BWidgetEvent parameter) { invoke(buttonPressed, parameter, null); }

  //endregion

  ////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFilterSetDialog.class);

  //region Type

  @Override
  public Type getType() { return TYPE; }

  //endregion

  //region Constructor

  public BFilterSetDialog()
  {
    // The dialog cannot exist without an owner and a set, so the no-argument form always throws.
    throw new IllegalStateException();
  }

  public BFilterSetDialog(BWidget owner, BFilterSet orig)
  {
    super(owner, lex.getText("filter.configFilters"), true, new BNullWidget());

    BEdgePane p = new BEdgePane();

    this.orig = orig;
    // Editing a copy means Cancel can hand back orig unchanged with nothing to undo.
    BFilterSet copy = (BFilterSet)orig.newCopy(true);
    editor = makeEditor(copy);
    p.setCenter(new BBorderPane(editor));

    // Three columns put the three buttons in a single row.
    BGridPane buttons = new BGridPane(3);
    buttons.add(null, okButton     = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    buttons.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    buttons.add(null, disableButton = new BButton(lex.getText("filter.disableAll")));
    p.setBottom(new BBorderPane(buttons, 0, 10, 10, 10));

    setContent(p);

    // Bind actions to all buttons
    linkTo("okLink",     okButton,     BButton.actionPerformed, buttonPressed);
    linkTo("cancelLink", cancelButton, BButton.actionPerformed, buttonPressed);
    linkTo("disableLink", disableButton, BButton.actionPerformed, buttonPressed);
  }

  private static BFilterSetEditor makeEditor(BFilterSet set)
  {
    BFilterSetEditor ed = new BFilterSetEditor();
    ed.loadValue(set);
    return ed;
  }

  //endregion

  //region Actions

  public void doButtonPressed(BWidgetEvent e)
  {
    BWidget w = e.getWidget();
    if (w == okButton)
    {
      // modified is recorded before saving. If the save throws, the error is shown and the method
      // returns without closing, so the user can correct the input or cancel.
      modified = editor.isModified();
      if (editor.isModified())
      {
        try
        {
          result = (BFilterSet)editor.saveValue();
        }
        catch (Exception ex)
        {
          BDialog.error(this, lex.getText("filter.configError"), ex);
          return;
        }
      }
      else
      {
        // When nothing was edited, the original instance is returned rather than the copy.
        result = orig;
      }
      close();
    }
    else
    if (w == cancelButton)
    {
      cancelled = true;
      modified  = false;
      result    = orig;
      close();
    }
    else
    if (w == disableButton)
    {
      // This only unchecks entries in the editor and leaves the dialog open, so OK or Cancel still
      // decides whether the change is kept.
      editor.disableAll();
    }
  }

  //endregion

  //region Access

  public boolean isCancelled() { return cancelled; }

  public boolean isModified() { return modified; }

  /**
   * Stays null until OK, Cancel or a window close has set it.
   */
  public BFilterSet getResult() { return result; }

  //endregion

  //region Close

  @Override
  public void windowClosing(BWindowEvent e)
  {
    // Closing the window is treated exactly like Cancel.
    cancelled = true;
    modified  = false;
    result    = orig;
    close();
  }

  //endregion

  ////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////

  private BFilterSetEditor editor;
  private BButton okButton;
  private BButton cancelButton;
  private BButton disableButton;
  private BFilterSet orig;
  private BFilterSet result;
  private boolean cancelled = false;
  private boolean modified = false;
  static Lexicon lex = Lexicon.make("workbench");

}
