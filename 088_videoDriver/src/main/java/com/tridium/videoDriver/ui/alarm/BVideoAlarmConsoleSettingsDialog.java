/*
 * Wraps BDialog as its own Baja type, whose full constructor passes owner, title, modality and
 * content unchanged to BDialog.
 */
package com.tridium.videoDriver.ui.alarm;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BVideoAlarmConsoleSettingsDialog extends BDialog
{

  public BVideoAlarmConsoleSettingsDialog() {}

  public BVideoAlarmConsoleSettingsDialog(BWidget owner, String title, boolean modal, BWidget content)
  {
    super(owner, title, modal, content);
    
  }
  
  public Type getType() { return TYPE; }
  /**
   * getType returns this loaded Type, so the type system sees this subclass rather than plain
   * BDialog.
   */
  public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleSettingsDialog.class);
}
