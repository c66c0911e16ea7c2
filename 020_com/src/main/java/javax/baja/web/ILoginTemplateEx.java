package javax.baja.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Login template that processes login GET and POST requests itself.
 */
public interface ILoginTemplateEx
{
  /**
   * The template writes the GET response itself, using the service and the servlet request and
   * response directly.
   */
  public void processLoginGet(BWebService webService, HttpServletRequest req, HttpServletResponse resp)
    throws Exception;
    
  /**
   * The template handles the POST of the login form itself.
   */
  public void processLoginPost(BWebService webService, HttpServletRequest req, HttpServletResponse resp)
    throws Exception;
}
