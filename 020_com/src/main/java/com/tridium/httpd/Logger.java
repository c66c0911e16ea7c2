package com.tridium.httpd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Httpd calls init in run or installLogger, and calls close in stop or when the logger is
 * replaced.
 */
public interface Logger
{

  /**
   * Allow the logger to initialize.
   *
   * @throws Exception
   */
  public void init()
    throws Exception;

  /**
   * Close the logger.
   */
  public void close();

  /**
   * Log the request and response.
   *
   * @param request the servlet request.
   * @param response the servlet response.
   * @param size the size of the <code>OutputStream</code> from
   *             the <code>response</code>.
   * @param duration the number of milliseconds from the time the
   *                 request was received to the end of the service.
   */
  public void log(HttpServletRequest request,
                  HttpServletResponse response,
                  int size,
                  int duration,
                  String httpVersion)
    throws IOException;

}
