package com.tridium.workbench.colorchooser;

import javax.baja.gx.BColor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BColorChooser lets the user enter a colour (e.g. "#3366cc", "rgb(51,102,204)"
 * or "red"), shown beside the colour it starts from.
 */
public class BColorChooser
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColorChooser.class);

  public BColorChooser()
  {
    this(BColor.black);
  }

  public BColorChooser(BColor color)
  {
    // Three columns, so the swatch, label and field sit in one row.
    super(3);
    setColumnGap(6);
    // The swatch shows the starting colour only; it does not follow the text.
    add(null, new BBrushSwatch(color.toBrush()));
    add(null, new BLabel("Colour"));
    add(null, field = new BTextField(color.encodeToString(), 20));
  }

  /**
   * The colour entered.
   * @throws IllegalArgumentException if the text is no colour.
   */
  public BColor getColor()
  {
    // Spaces around the text are ignored.
    return BColor.make(field.getText().trim());
  }

  /**
   * Open a chooser starting from color in a dialog: returns the colour
   * chosen, or null if the user cancelled.  Text that is no colour is
   * reported and asked for again.
   */
  public static BColor openInDialog(BWidget owner, BColor color)
  {
    BColorChooser chooser = new BColorChooser(color);
    // OK with text that is no colour reports the error and opens the same chooser again, its text
    // kept. Cancel ends with null.
    while (BDialog.open(owner, "Choose Colour", chooser, BDialog.OK_CANCEL) == BDialog.OK)
    {
      try
      {
        return chooser.getColor();
      }
      catch (IllegalArgumentException e)
      {
        BDialog.error(owner, "Not a colour: " + chooser.field.getText());
      }
    }
    return null;
  }

  private BTextField field;
}
