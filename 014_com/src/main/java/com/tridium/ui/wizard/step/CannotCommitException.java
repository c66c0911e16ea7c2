/*
 * Exception type for a failed commit; StepModel catches any exception from commit and passes it to
 * the view's handleError.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.BajaException;

public final class CannotCommitException extends BajaException
{
    public CannotCommitException()
    {
    }

    public CannotCommitException(String msg)
    {
        super(msg);
    }

    public CannotCommitException(Throwable cause)
    {
        super(cause);
    }

    public CannotCommitException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
