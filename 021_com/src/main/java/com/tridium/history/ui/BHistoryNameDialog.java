package com.tridium.history.ui;

import javax.baja.history.BHistoryId;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BHistoryNameDialog asks for a new name of a history of the given device.
 * OK takes the name only if it is a valid history name.
 */
public class BHistoryNameDialog
  extends BDialog
{
  /**
   * Both buttons are linked to this one action, and doButtonPressed tells them apart by the
   * event's widget.
   */
  public static final Action buttonPressed = newAction(0, new BWidgetEvent(), null);
  public void buttonPressed(BWidgetEvent e) { invoke(buttonPressed, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryNameDialog.class);

  public BHistoryNameDialog(BWidget owner, String historyName, String deviceName)
  {
    super(owner, lex.getText("history.rename"), true);
    nameField = new BTextField(historyName, 40);

    BGridPane fields = new BGridPane(2);
    fields.add(null, new BLabel(lex.getText("history.device")));
    fields.add(null, new BLabel(deviceName));
    fields.add(null, new BLabel(lex.getText("history.name")));
    fields.add(null, nameField);

    BGridPane buttons = new BGridPane(2);
    buttons.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    buttons.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));

    BEdgePane p = new BEdgePane();
    p.setCenter(new BBorderPane(fields));
    p.setBottom(new BBorderPane(buttons, 0, 10, 10, 10));
    setContent(p);

    linkTo("okLink", okButton, BButton.actionPerformed, buttonPressed);
    linkTo("cancelLink", cancelButton, BButton.actionPerformed, buttonPressed);
  }

  public void doButtonPressed(BWidgetEvent e)
  {
    if (e.getWidget() == okButton)
    {
      // Surrounding spaces are dropped before validation, so the kept name is the trimmed text.
      String name = nameField.getText().trim();
      try
      {
        // Any exception from validation shows its message, keeps the dialog open and leaves
        // cancelled true.
        BHistoryId.validateName(name);
      }
      catch (Exception ex)
      {
        BDialog.error(this, ex.getMessage());
        return;
      }
      historyName = name;
      cancelled = false;
    }
    // Cancel, and OK with a valid name, both close the dialog.
    close();
  }

  /** True unless OK closed the dialog with a valid name. */
  public boolean isCancelled() { return cancelled; }

  /** The name entered, once OK was pressed. */
  public String getHistoryName() { return historyName; }

  private static final Lexicon lex = Lexicon.make("history");

  private BTextField nameField;
  private BButton okButton;
  private BButton cancelButton;
  /**
   * This starts true, so any close other than OK with a valid name reads as cancelled.
   */
  private boolean cancelled = true;
  private String historyName;
}
