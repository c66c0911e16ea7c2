package com.tridium.ui;

import javax.baja.naming.BOrd;

/**
 * A desktop shell which can navigate to an ord, for example to a
 * file dropped on it.
 */
public interface NiagaraWbShell
{
  /**
   * Navigates the shell to the given ord, for example a dropped file.
   */
  public void hyperlink(BOrd ord);
}
