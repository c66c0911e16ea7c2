package com.tridium.web;

import javax.baja.agent.AgentList;
import javax.baja.naming.OrdTarget;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * NWebOp is used to perform the r-t web operations.
 *
 */
class NWebOp
  extends WebOp
{
////////////////////////////////////////////////////////////////
// Attributes 
////////////////////////////////////////////////////////////////

  /**
   * Get the target agent list.
   */
  public AgentList getViews() { return views; }

////////////////////////////////////////////////////////////////
// Fields 
////////////////////////////////////////////////////////////////

  AgentList views;

////////////////////////////////////////////////////////////////
// Construction 
////////////////////////////////////////////////////////////////

  /**
   * Construct a new WebOp.
   */
  NWebOp(OrdTarget target, BWebService webService, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // The views field is never set here, so getViews returns null unless assigned elsewhere.
    super(target, webService, request, response);
  }

}
