package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;

/**
 * BToolTipTextField is a text field whose tool tip is its text (a long path shown in a short
 * field).
 */
public class BToolTipTextField
  extends BTextField
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolTipTextField.class);

  public BToolTipTextField() {}

  public BToolTipTextField(String text, int columns)
  {
    super(text, columns);
  }

  /**
   * The tool tip always follows the current text, so it changes as the text is edited.
   */
  public String getToolTip() { return getText(); }
}
