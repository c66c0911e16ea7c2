package javax.baja.web;

import java.util.HashMap;

/**
 * WebDev is a developer switch of the web service, by name: a switch
 * "x" is on when the system property "webdev.x" is "true" (for
 * example "webdev.fileServlet" turns browser caching of files off),
 * or after setEnabled(true).
 */
public final class WebDev
{
  /**
   * The switch of the name, made on first use.
   */
  public static WebDev get(String name)
  {
    // HashMap is not thread safe, so lookups and inserts are locked together; each name gets
    // exactly one WebDev.
    synchronized (all)
    {
      WebDev d = (WebDev)all.get(name);
      if (d == null) all.put(name, d = new WebDev(name));
      return d;
    }
  }

  private WebDev(String name)
  {
    this.name = name;
    // The property is read once, when the switch is made; later changes to the property are not
    // seen.
    this.enabled = "true".equalsIgnoreCase(System.getProperty("webdev." + name));
  }

  public String getName() { return name; }

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public String toString() { return "webdev." + name + "=" + enabled; }

  private static final HashMap all = new HashMap();

  private final String name;
  /**
   * Volatile, so a setEnabled from one thread is seen by the others.
   */
  private volatile boolean enabled;
}
