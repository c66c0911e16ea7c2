package javax.baja.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIValidator checks a candidate value before it is used (for example
 * the value a field editor is about to save), throwing
 * CannotValidateException with the reason when it is not acceptable.
 */
public interface BIValidator
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIValidator.class);

  /**
   * Returning normally accepts the candidate. Throwing CannotValidateException is the only way to
   * reject it.
   */
  public void validate(BObject candidate, Context cx)
    throws CannotValidateException;
}
