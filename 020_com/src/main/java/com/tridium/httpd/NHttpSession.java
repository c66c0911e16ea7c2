/*
 * Keeps one HTTP session's attributes, timestamps and inactivity limit, and hands eviction and
 * ntoken work to the NHttpSessionContext it belongs to. Setting or removing an attribute calls
 * valueBound or valueUnbound on values that implement HttpSessionBindingListener. isExpired
 * compares the last access time plus the limit with the clock. invalidate first unbinds every
 * attribute and then asks the context to evict this session.
 */
package com.tridium.httpd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class NHttpSession
  implements HttpSession
{

////////////////////////////////////////////////////////////////
// HttpSession
////////////////////////////////////////////////////////////////

  public String getId()
  {
    return id;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public synchronized long getLastAccessedTime()
  {
    return lastAccessed;
  }

  public synchronized void setLastAccessedTime(long lastAccessed)
  {
    this.lastAccessed = lastAccessed;
  }

  /**
   * @deprecated
   */
  public HttpSessionContext getSessionContext()
  {
    return context;
  }

  public ServletContext getServletContext()
  {
    // The servlet context is reached through the session context's httpd field; the result is null
    // if either of them is missing.
    return context != null && context.httpd != null ?
           context.httpd.getServletContext() :
           null;
  }

  public Enumeration getAttributeNames()
  {
    // The map is created on the first non-null putValue, so a null map means no attribute has been
    // stored yet.
    if (values == null)
    {
      return new Vector().elements();
    }
    return values.keys();
  }

  /**
   * @deprecated
   */
  public synchronized String[] getValueNames()
  {
    String[] names = null;

    if (values != null)
    {
      // The method holds the same lock as putValue and removeValue, so the array size and the walk
      // over the keys see the same set of keys.
      names = new String[values.size()];
      Enumeration e = values.keys();
      for (int i = 0; e.hasMoreElements(); ++i)
      {
        names[i] = (String)e.nextElement();
      }
    }
    else
    {
      names = new String[0];
    }

    return names;
  }

  public Object getAttribute(String a)
  {
    if (values == null)
    {
      return null;
    }
    return values.get(a);
  }

  /**
   * @deprecated
   */
  public synchronized Object getValue(String a)
  {
    if (values == null)
    {
      return null;
    }
    return values.get(a);
  }

  public void setAttribute(String a, Object b)
  {
    putValue(a, b);
  }

  /**
   * @deprecated
   */
  public synchronized void putValue(String a, Object b)
  {
    // Storing null works as a removal, so a listener that was bound gets valueUnbound.
    if (b == null)
    {
      removeValue(a);
      return;
    }

    if (values == null)
    {
      // ### heavyweight ###
      values = new Hashtable(3);
    }

    // valueBound runs before the put, so if it throws, the map is left unchanged.
    if (b instanceof HttpSessionBindingListener)
    {
      // Notify bound object.
      ((HttpSessionBindingListener)b).valueBound(
        new HttpSessionBindingEvent(this, a));
    }

    values.put(a, b);
  }

  public void removeAttribute(String a)
  {
    removeValue(a);
  }

  /**
   * @deprecated
   */
  public synchronized void removeValue(String a)
  {
    if (values == null)
    {
      return;
    }

    Object b = values.remove(a);

    // Removing an absent key gives null, which fails the instanceof test, so no event is sent.
    if (b instanceof HttpSessionBindingListener)
    {
      // Notify bound object.
      ((HttpSessionBindingListener)b).valueUnbound(
        new HttpSessionBindingEvent(this, a));
    }
  }

  public synchronized void invalidate()
  {
    // Remove all the values.
    if (values != null)
    {
      Enumeration names = values.keys();
      while (names.hasMoreElements())
      {
        removeValue((String)names.nextElement());
        // The keys are read again after each removal because the map has changed; the loop ends
        // when the map is empty.
        names = values.keys();
      }
    }

    // Ask the context to evict us.
    context.evict(this);
  }

  public boolean isNew()
  {
    boolean result = false;
    // Stays true until setLastAccessedTime stores a time that differs from the creation time.
    if (lastAccessed == creationTime)
    {
      result = true;
    }
    return result;
  }

  public int getMaxInactiveInterval()
  {
    // Stored in milliseconds and returned in seconds; for example, the default 600000 ms reads as
    // 600.
    return (int)(maxInactive / 1000);
  }

  public void setMaxInactiveInterval(int interval)
  {
    // The long multiplier keeps large intervals from overflowing an int; for example, 3000000
    // seconds becomes 3000000000 ms.
    maxInactive = interval * 1000L;
  }

////////////////////////////////////////////////////////////////
// NHttpSession
////////////////////////////////////////////////////////////////

  public boolean isExpired()
  {
    // a negative interval never expires
    if (maxInactive < 0) return false;

    boolean result = false;
    // For example, with lastAccessed 1000 and the default limit, the session expires once the
    // clock passes 601000.
    if (lastAccessed + maxInactive < System.currentTimeMillis())
    {
      result = true;
    }
    return result;
  }

  public String makeNtoken()
  {
    return context.makeNtoken(id);
  }

  public void invalidateNtokens()
  {
    context.invalidateNtokens(id);
  }

////////////////////////////////////////////////////////////////
// Transient Initializers
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    maxInactive = 10 * 60 * 1000; // 10 min
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public NHttpSession(String id, NHttpSessionContext context)
  {
    this.id = id;
    this.context = context;
    this.creationTime = System.currentTimeMillis();
    // Both times start equal, so a new session reports isNew as true.
    this.lastAccessed = creationTime;

    initFields();
  }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  private String id;
  private NHttpSessionContext context;
  private long creationTime;
  private long lastAccessed;
  private boolean isNew;
  private Hashtable values;
  /**
   * In milliseconds; a negative value means isExpired never returns true.
   */
  private long maxInactive;

  private Httpd httpd;

}
