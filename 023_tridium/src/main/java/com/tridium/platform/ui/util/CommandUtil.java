/*
 * Reports a failed command to the user by choosing a lexicon message from the error's type,
 * showing it in an error dialog titled from the "platform" lexicon, and printing the stack trace
 * whatever happens. The two-argument form uses the command's owner as the dialog's parent widget.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Localizable;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * CommandUtil provides static utility methods for handling Commands.
 *
 */
public class CommandUtil
{

  public static void error(Command command, Throwable error)
  {
    error(command, command.getOwner(), error);
  }

  public static void error(Command command, BWidget ui, Throwable error)
  {
    try
    {
      String msg = null;
      // The Localizable test runs first, so an error that is both Localizable and a
      // CannotSaveException gets the localized message. Only CannotSaveException adds
      // error.getMessage() to the text.
      if (error instanceof Localizable)
        msg = lex.getText("CommandUtil.error.dlgMessage.localized", new Object[] { command.getLabel() });
      else if (error instanceof CannotSaveException)
        msg = lex.getText("CommandUtil.error.dlgMessage.detailed", new Object[] { command.getLabel(), error.getMessage() });
      else
        msg = lex.getText("CommandUtil.error.dlgMessage.generic", new Object[] { command.getLabel() });

      // Because of the finally block, the stack trace is printed even if building or showing the
      // dialog throws.
      BDialog.error(ui, lex.getText("CommandUtil.error.dlgTitle"), msg, error);
    }
    finally
    {
      // as a convenience, always output stack trace
      error.printStackTrace();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Lexicon
  ////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("platform");

}
