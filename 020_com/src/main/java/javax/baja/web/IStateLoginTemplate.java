package javax.baja.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a login template whose page depends on a LoginState passed in by the caller.
 */
public interface IStateLoginTemplate 
{
  /**
   * Writes a login page, rendered according to the supplied loginState.
   */
  public void write(BWebService webService, HttpServletRequest req, HttpServletResponse resp, LoginState loginState)
    throws Exception;
}
