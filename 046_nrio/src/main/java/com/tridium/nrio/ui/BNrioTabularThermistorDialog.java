package com.tridium.nrio.ui;

import com.tridium.nrio.conv.BNrioTabularThermistorConversion;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;

/**
 * BNrioTabularThermistorDialog edits the table of a tabular thermistor
 * conversion: its description and one "ohms celsius" point a line. OK makes
 * the conversion of the table (two points at least, each of two numbers).
 */
public class BNrioTabularThermistorDialog
  extends BDialog
{
  public static final Action okPressed = newAction(0, null);
  public void okPressed() { invoke(okPressed, null, null); }

  public static final Action cancelPressed = newAction(0, null);
  public void cancelPressed() { invoke(cancelPressed, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioTabularThermistorDialog.class);

  /** The conversion edited, or null when cancelled. */
  public static BNrioTabularThermistorConversion show(BWidget owner, BNrioTabularThermistorConversion conv)
  {
    BNrioTabularThermistorDialog dlg = new BNrioTabularThermistorDialog(owner, conv);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    // Null unless OK accepted the table.
    return dlg.result;
  }

  /**
   * This constructor builds no content. Only show makes a dialog that can be used.
   */
  public BNrioTabularThermistorDialog()
  {
    super(null, "Thermistor Table", true);
  }

  private BNrioTabularThermistorDialog(BWidget owner, BNrioTabularThermistorConversion conv)
  {
    super(owner, "Thermistor Table", true);
    desc = new BTextField(conv.getDescription(), 30);
    StringBuilder s = new StringBuilder();
    double[] o = conv.getOhms(), c = conv.getCelsius();
    // Each point becomes one line of "ohms celsius", for example "10000.0 25.0". Celsius must have
    // at least as many values as ohms.
    for (int i = 0; i < o.length; ++i) s.append(o[i]).append(' ').append(c[i]).append('\n');
    table = new BTextEditorPane(s.toString(), 12, 30);
    BGridPane top = new BGridPane(2);
    top.add(null, new BLabel("Description"));
    top.add(null, desc);
    top.add(null, new BLabel("Ohms Celsius"));
    BButton ok = new BButton("OK"), cancel = new BButton("Cancel");
    BGridPane buttons = new BGridPane(2);
    buttons.add(null, ok);
    buttons.add(null, cancel);
    BEdgePane pane = new BEdgePane();
    pane.setTop(top);
    pane.setCenter(table);
    pane.setBottom(buttons);
    setContent(pane);
    linkTo("ok", ok, BButton.actionPerformed, okPressed);
    linkTo("cancel", cancel, BButton.actionPerformed, cancelPressed);
  }

  public void doOkPressed()
  {
    // Whitespace around each newline goes with the split, so blank lines collapse. An empty table
    // gives one empty line, which fails as a format error.
    String[] lines = table.getText().trim().split("\\s*\\n\\s*");
    double[] o = new double[lines.length], c = new double[lines.length];
    try
    {
      for (int i = 0; i < lines.length; ++i)
      {
        // Spaces or commas separate the values, so "10000, 25" is accepted.
        String[] v = lines[i].trim().split("[\\s,]+");
        // A line of one or three values is reported with the line's own text.
        if (v.length != 2) throw new NumberFormatException(lines[i]);
        o[i] = Double.parseDouble(v[0]);
        c[i] = Double.parseDouble(v[1]);
      }
    }
    catch (NumberFormatException e)
    {
      error(this, "Each line needs the ohms and the celsius of a point: " + e.getMessage());
      return;
    }
    // This is checked after parsing, so a single valid line gets this message.
    if (lines.length < 2) { error(this, "The table needs at least two points."); return; }
    // The points keep the order typed, and nothing here sorts them.
    result = BNrioTabularThermistorConversion.make(desc.getText(), o, c);
    close();
  }

  public void doCancelPressed() { close(); }

  private BTextField desc;
  private BTextEditorPane table;
  private BNrioTabularThermistorConversion result;
}
