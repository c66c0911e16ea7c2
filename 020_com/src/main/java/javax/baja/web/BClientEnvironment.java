package javax.baja.web;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BClientEnvironment is one kind of web client (a desktop browser,
 * a phone, ...) the web service can serve: it gives the web
 * environment for the requests that come from such a client.
 */
public abstract class BClientEnvironment
  extends BComponent
{
  /**
   * Enabled by default; when false, BClientEnvironments skips this environment.
   */
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientEnvironment.class);

  /**
   * Disabled while the enabled property is false.
   */
  public BStatus getStatus()
  {
    // getStatus is derived from enabled alone and is never stored.
    return getEnabled() ? BStatus.ok : BStatus.disabled;
  }

  /**
   * Does a request come from a client of this environment?
   */
  public abstract boolean accepts(WebOp op);

  /**
   * The web environment for the request, or null if this
   * environment cannot serve it.
   */
  public abstract IWebEnv getWebEnv(WebOp op);
}
