// Stands in for a part this project does not ship (the box service, com.tridium.box).
package com.tridium.box;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.tridium.box.json.BsonEncoderPlugin;

/**
 * BBoxService is the station service that serves box (JSON) clients: the web service hands it
 * the requests posted to "/box/". The stand-in answers server-side calls, one a request:
 * {"handler":type spec, "method":name, "target":ord, "arg":value} (the target defaults to the
 * station, the argument is written as BsonEncoderPlugin writes values) is answered with
 * {"value":value} (null for a method of no value), or {"error":text} with status 400 for a call
 * that names no handler or method, 500 for a handler that failed. It keeps the listeners of the
 * frames it handles: record(...) tells every registered listener of one frame, in registration
 * order; each call is recorded as its request and its response or error.
 */
public class BBoxService
  extends BWebServlet
{
  /**
   * IBoxListener is told of each frame the service handles.
   */
  public interface IBoxListener
  {
    public void newRecord(BAbsTime timestamp, BBoxRecordType type, String user, String host, int port, String data);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxService.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public BBoxService()
  {
    setServletName("box");
  }

  public void registerListener(IBoxListener l)
  {
    synchronized (listeners)
    {
      if (!listeners.contains(l)) listeners.add(l);
    }
  }

  public void unregisterListener(IBoxListener l)
  {
    synchronized (listeners)
    {
      listeners.remove(l);
    }
  }

  /**
   * Report one frame to the listeners.
   */
  public void record(BAbsTime timestamp, BBoxRecordType type, String user, String host, int port, String data)
  {
    IBoxListener[] ls;
    synchronized (listeners)
    {
      ls = (IBoxListener[])listeners.toArray(new IBoxListener[listeners.size()]);
    }
    for (int i = 0; i < ls.length; ++i) ls[i].newRecord(timestamp, type, user, host, port, data);
  }

////////////////////////////////////////////////////////////////
// Server-side calls
////////////////////////////////////////////////////////////////

  /**
   * Answer a posted call (see the class comment).
   */
  public void doPost(WebOp op)
    throws Exception
  {
    HttpServletRequest req = op.getRequest();
    String user = op.getUser() == null ? null : op.getUser().getUsername();
    String request = read(req);
    record(BAbsTime.now(), BBoxRecordType.request, user, req.getRemoteAddr(), req.getRemotePort(), request);
    int status = HttpServletResponse.SC_OK;
    String answer;
    try
    {
      JSONObject call;
      String handler, method;
      BComponent target;
      BValue arg;
      try
      {
        call = new JSONObject(request);
        handler = call.getString("handler");
        method = call.getString("method");
        target = (BComponent)BOrd.make(call.optString("target", "station:|slot:/")).get(null, op);
        arg = call.has("arg") ? BsonEncoderPlugin.unmarshal(call.getJSONObject("arg").toString()) : null;
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException(e.toString());
      }
      BValue value = serverSideCall(handler, method, target, arg, op);
      answer = "{\"value\":" + (value == null ? "null" : BsonEncoderPlugin.marshal(value)) + "}";
    }
    catch (Exception e)
    {
      status = e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      answer = new JSONObject().put("error", e instanceof IllegalArgumentException ? e.getMessage() : e.toString()).toString();
    }
    record(BAbsTime.now(), status == HttpServletResponse.SC_OK ? BBoxRecordType.response : BBoxRecordType.error,
      user, req.getRemoteAddr(), req.getRemotePort(), answer);
    HttpServletResponse res = op.getResponse();
    res.setStatus(status);
    op.setContentType("application/json; charset=UTF-8");
    PrintWriter out = op.getWriter();
    out.write(answer);
    out.flush();
  }

  /**
   * Call the method of the server-side call handler of the type spec on the target:
   * method(target, cx), or method(target, arg, cx) when an argument is given. The value it
   * answers, null for none; what the method throws is thrown as it is.
   */
  public BValue serverSideCall(String handler, String method, BComponent target, BValue arg, Context cx)
    throws Exception
  {
    Type type = null;
    try { type = Sys.getType(handler); } catch (Exception e) {}
    if (type == null || !type.is(BIServerSideCallHandler.TYPE))
      throw new IllegalArgumentException("Not a server-side call handler: " + handler);
    BObject h = type.getInstance();
    Method m;
    try
    {
      m = arg == null ? h.getClass().getMethod(method, BComponent.class, Context.class)
                      : h.getClass().getMethod(method, BComponent.class, BValue.class, Context.class);
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalArgumentException("No call " + method + (arg == null ? "(target)" : "(target, argument)") + " of " + handler);
    }
    try
    {
      Object value = arg == null ? m.invoke(h, target, cx) : m.invoke(h, target, arg, cx);
      return (BValue)value;
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof Exception) throw (Exception)t;
      throw (Error)t;
    }
  }

  private static String read(HttpServletRequest req)
    throws Exception
  {
    InputStream in = req.getInputStream();
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
    return b.toString("UTF-8");
  }

  private final ArrayList listeners = new ArrayList();
}
