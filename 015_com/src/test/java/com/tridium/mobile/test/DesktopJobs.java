package com.tridium.mobile.test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.web.BServletView;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.station.Station;

/**
 * The mobile part's desktop view, run beneath its module's class loader (ModuleTestHome.run): a
 * station tree made here holds the mobile apps folder and a plant; a GET of the folder's desktop
 * view is answered with the page the default mobile profile merges from its Velocity templates.
 */
public class DesktopJobs
{
  /** "status type\nbody" of a GET of the mobile desktop view of station:|slot:/apps. */
  public static String desktopPage() throws Exception
  {
    // Boots the runtime before any type is loaded from the registry.
    ModuleTestHome.boot();
    BStation st = new BStation();
    st.setStationName("plant");
    // The apps folder the view lists; each of its apps becomes one link of the page.
    st.add("apps", (BComponent)Sys.getType("mobile:NiagaraMobileWebApps").getInstance());
    BFolder plant = new BFolder();
    BComponent boiler = new BComponent();
    boiler.add("setpoint", BDouble.make(71.5));
    plant.add("boiler", boiler);
    st.add("plant", plant);
    // A space of its own, mounted on the local host so that station: ords resolve into this tree.
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    // Set as the running station so lookups of the station and its space find this one.
    Station.space = space;
    space.setRootComponent(st);
    Station.station = st;

    OrdTarget target = BOrd.make("station:|slot:/apps").resolve();
    final StringWriter body = new StringWriter();
    final PrintWriter writer = new PrintWriter(body);
    final String[] type = new String[1];
    // Stays 200 unless the view calls setStatus or sendError.
    final int[] status = { 200 };
    // The request is a GET of /ord?station:|slot:/apps; any method not listed returns null.
    HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(DesktopJobs.class.getClassLoader(),
      new Class[] { HttpServletRequest.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getMethod": return "GET";
        case "getRequestURI": return "/ord";
        case "getQueryString": return "station:|slot:/apps";
        case "getParameterNames": return Collections.enumeration(Collections.emptyList());
        case "getContextPath": case "getServletPath": return "";
        case "getScheme": return "http";
        case "getServerName": return "127.0.0.1";
        case "getServerPort": return 80;
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        default: return null;
      }
    });
    // The response records the content type and the status and writes the body to the
    // StringWriter; encodeURL leaves links unchanged.
    HttpServletResponse res = (HttpServletResponse)Proxy.newProxyInstance(DesktopJobs.class.getClassLoader(),
      new Class[] { HttpServletResponse.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getWriter": return writer;
        case "setContentType": type[0] = (String)a[0]; return null;
        case "setStatus": case "sendError": status[0] = (Integer)a[0]; return null;
        case "encodeURL": return a[0];
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        default: return null;
      }
    });
    BServletView view = (BServletView)Sys.getType("mobile:MobileDesktopView").getInstance();
    try
    {
      view.service(new WebOp(target, new BWebService(), req, res));
    }
    finally
    {
      // the station's space leaves the host and its apps the services: the server-side call jobs
      // mount one of their own
      BLocalHost.INSTANCE.removeNavChild(space);
      st.remove("apps");
    }
    // Flushed before reading, since body holds only what the PrintWriter has passed on.
    writer.flush();
    return status[0] + " " + type[0] + "\n" + body;
  }

  /**
   * The property sheet app started as the station starts its services, in a home with no
   * licence: "fatal fault cause | operational".
   */
  public static String unlicensedApp() throws Exception
  {
    ModuleTestHome.boot();
    BComponent apps = (BComponent)Sys.getType("mobile:NiagaraMobileWebApps").getInstance();
    javax.baja.sys.BAbstractService app = (javax.baja.sys.BAbstractService)apps.get("propSheetApp");
    // Called directly, as the station would call it, so BApp's licence check runs.
    app.serviceStarted();
    // Expected as "true <cause> | false" in a home that has no licence for the app's feature.
    return app.isFatalFault() + " " + app.getFaultCause() + " | " + app.isOperational();
  }
}
