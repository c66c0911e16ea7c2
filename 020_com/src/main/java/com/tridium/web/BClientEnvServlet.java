/*
 * Handles GET requests whose path names a client environment, stores that environment's web env in
 * the session under "webenv", then redirects to the home page. "default" and "desktop" use a new
 * BDefaultClientEnvironment, and any other name is looked up among the web service's client
 * environments. Unknown or disabled environments, a null web env, and a path with no name all get
 * 404.
 */
package com.tridium.web;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BClientEnvironment;
import javax.baja.web.BDefaultClientEnvironment;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletResponse;

public class BClientEnvServlet extends BWebServlet
{
    public String getServletName()
    {
        // Reads the read-only servletName property, whose default value is "webenv".
        return getString(servletName);
    }

    public void setServletName(String name)
    {
        setString(servletName, name, null);
    }

    public Type getType()
    {
        return TYPE;
    }

    public void doGet(WebOp op)
        throws Exception
    {
        String pathInfo = op.getPathInfo();
        // A pathInfo of "/" has length 1 and falls through to 404, while "/mobile" yields envName
        // "mobile".
        if (pathInfo.length() > 1)
        {
            String envName = pathInfo.substring(1);
            // Drop any stale profile config from the session before
            // switching to the selected client environment.
            IWebEnv webEnv = null;
            if (envName.equals("default") || envName.equals("desktop"))
            {
                op.getRequest().getSession(true).removeAttribute("profileConfig");
                webEnv = new BDefaultClientEnvironment().getWebEnv(op);
            }
            else
            {
                BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
                BClientEnvironment clientEnv = (BClientEnvironment)webService.getClientEnvironments().get(envName);
                // A disabled environment is answered the same way as one that does not exist.
                if (clientEnv == null || clientEnv.getStatus().isDisabled())
                {
                    op.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                // Profile config is cleared only after the lookup succeeds, so a 404 here leaves
                // the session unchanged.
                op.getRequest().getSession(true).removeAttribute("profileConfig");
                webEnv = clientEnv.getWebEnv(op);
                if (webEnv == null)
                {
                    op.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
            }
            // getSession(true) creates the session if the request has none, so the chosen env is
            // always stored.
            op.getRequest().getSession(true).setAttribute("webenv", webEnv);
            op.redirectToHome();
        }
        else
        {
            op.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

    public static final Property servletName = newProperty(Flags.READONLY, "webenv", null);
    
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BClientEnvServlet.class);


}
