package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextController;

/**
 * BStringPromptDialog asks for one line of text, whose typing a text controller may check.
 */
public class BStringPromptDialog
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPromptDialog.class);

  /**
   * The no-argument constructor gives an empty message, an empty field and no controller.
   */
  public BStringPromptDialog() { this("", "", null); }

  BStringPromptDialog(String message, String initial, TextController controller)
  {
    super(1);
    setColumnAlign(BHalign.fill);
    add(null, new BLabel(message, BHalign.left));
    // A null initial text starts the field empty.
    field = new BTextField(initial == null ? "" : initial, 40);
    // The controller, where given, is set on the field and so handles what is typed.
    if (controller != null) field.setController(controller);
    add(null, field);
  }

  /** The text typed, or null when canceled. */
  public static String getString(BWidget owner, BImage icon, String title, String message, TextController controller)
  {
    return getString(owner, icon, title, message, "", controller, false);
  }

  /** The text typed (starting from the initial text), or null when canceled (or empty unless allowed). */
  public static String getString(BWidget owner, BImage icon, String title, String message, String initial,
                                 TextController controller, boolean allowEmpty)
  {
    BStringPromptDialog pane = new BStringPromptDialog(message, initial, controller);
    // Anything but OK, including a closed window, gives null.
    if (BDialog.open(owner, title, pane, BDialog.OK_CANCEL, icon) != BDialog.OK) return null;
    String s = pane.field.getText().trim();
    // The text is trimmed first: "  " gives null unless empty text is allowed, then "".
    return s.length() == 0 && !allowEmpty ? null : s;
  }

  private final BTextField field;
}
