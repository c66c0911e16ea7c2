/*
 * Keeps one fixed reference to a WbServlet, set at construction.
 */
package com.tridium.web;

final class WbServletClosure
{
  final WbServlet servlet;

  WbServletClosure(WbServlet servlet)
  {
    this.servlet = servlet;
  }
}
