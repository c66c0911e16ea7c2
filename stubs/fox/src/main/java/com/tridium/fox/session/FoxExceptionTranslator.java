// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

import javax.baja.sys.BajaRuntimeException;

/**
 * FoxExceptionTranslator carries an exception across a fox connection: the
 * sending side puts its class and message in a message ("exception",
 * "message"), the receiving side makes an exception of that class again where
 * it is an Exception with a (String) constructor, else a BajaRuntimeException naming it.
 */
public class FoxExceptionTranslator
{
  public FoxMessage exceptionToMessage(Throwable e)
  {
    FoxMessage m = new FoxMessage();
    m.add("exception", e.getClass().getName());
    m.add("message", e.getMessage() == null ? "" : e.getMessage());
    return m;
  }

  public Exception messageToException(FoxMessage m)
  {
    String cls = m.getString("exception", "");
    String msg = m.getString("message", "");
    try
    {
      Class<?> c = Class.forName(cls);
      if (Exception.class.isAssignableFrom(c))
        return (Exception)c.getConstructor(String.class).newInstance(msg);
    }
    catch (Exception e)
    {
      // no such class or no (String) constructor here: fall through
    }
    return new BajaRuntimeException(cls + ": " + msg);
  }
}
