/*
 * Exception a step's cancel can throw; StepModel.cancel catches it, shows it through the view's
 * handleError and returns false.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.BajaException;

public final class CannotCancelException extends BajaException
{
    public CannotCancelException()
    {
    }

    public CannotCancelException(String msg)
    {
        super(msg);
    }

    public CannotCancelException(Throwable cause)
    {
        super(cause);
    }

    public CannotCancelException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
